package fr.dorranix.safedelete.suppression

import fr.dorranix.safedelete.modele.Media

/**
 * Bilan de la revalidation d'un lot de médias auprès du serveur.
 *
 * [empreinteServeur] est l'empreinte de la politique sous laquelle le serveur
 * a rendu son verdict.
 */
class Revalidation(
    val gardees: List<Media>,
    val modifiees: List<Media>,
    val introuvables: List<Media>,
    val refusees: List<Pair<Media, String>>,
    val panne: String?,
    val empreinteServeur: String,
)
