package fr.dorranix.safedelete.verdicts

/** État d'une source de sauvegarde, identifiée par crawler + backend. */
data class EtatDeSource(val crawler: String, val backend: String, val etat: String) {

    /** Nom lisible de la source. */
    val libelle: String get() = "$crawler/$backend"

    /**
     * etat is left out, so the same source has the same identity whatever its state.
     */
    val identite: Pair<String, String> get() = crawler to backend
}
