/*
 * Two outcomes only: erase through an order, or keep the media with a stated reason.
 */
package fr.dorranix.safedelete.suppression

import fr.dorranix.safedelete.modele.Media

/** Le sort revalidé d'un fichier. */
sealed interface Sort {
    data class Effacer(val ordre: OrdreDEffacement) : Sort
    data class Conserver(val media: Media, val motif: String) : Sort
}
