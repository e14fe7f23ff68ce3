package fr.dorranix.safedelete.etat

/**
 * Une ligne de vérification.
 *
 * @param cle le nom du contrôle.
 * @param valeur ce que l'application en a appris.
 * @param sante la couleur de l'avis.
 * @param remede le « pourquoi » en clair, lu comme [precision]. Vide par défaut.
 */
class Mesure(
    val cle: String,
    val valeur: String,
    val sante: Sante = Sante.NEUTRE,
    remede: String = "",
) {
    val precision: String = remede
}
