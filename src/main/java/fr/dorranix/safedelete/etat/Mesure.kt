package fr.dorranix.safedelete.etat

/**
 * Une ligne de vérification.
 *
 * @param cle le nom du contrôle.
 * @param valeur ce que l'application en a appris.
 * @param sante la couleur de l'avis.
 * @param precision le « pourquoi » en clair. Vide par défaut.
 */
class Mesure(
    val cle: String,
    val valeur: String,
    val sante: Sante = Sante.NEUTRE,
    val precision: String = "",
)
