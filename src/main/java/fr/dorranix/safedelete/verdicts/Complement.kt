package fr.dorranix.safedelete.verdicts

import fr.dorranix.safedelete.modele.Media

/** Les médias en magasin qui ne sont ni dans [effacees] ni dans [couverts]. */
internal fun aFaireVerifier(enMagasin: List<Media>, effacees: Set<Long>, couverts: Set<Long>): List<Media> =
    enMagasin.filter { it.id !in effacees && it.id !in couverts }

/** Les ids des médias en magasin, ou `null` pendant un scan ou sans magasin. */
internal fun aElaguer(enMagasin: List<Media>?, scanEnCours: Boolean): Set<Long>? {
    // A scan gives null even when a store exists, while an empty store gives an empty set.
    if (scanEnCours) return null
    return enMagasin?.map { it.id }?.toSet()
}
