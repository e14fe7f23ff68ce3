package fr.dorranix.safedelete.verdicts

/** État d'une source de sauvegarde, identifiée par crawler + backend. */
internal data class EtatDeSource(val crawler: String, val backend: String, val etat: String) {

    /** Nom lisible de la source. */
    fun getLibelle(): String = "$crawler/$backend"

    /**
     * etat is left out, so the same source has the same identity whatever its state.
     */
    fun getIdentite(): Pair<String, String> = crawler to backend
}
