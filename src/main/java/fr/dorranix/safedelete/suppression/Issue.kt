package fr.dorranix.safedelete.suppression

import fr.dorranix.safedelete.modele.Media

/**
 * Issue d'une étape du fil pour UN média. Une clause `when` écrite sans
 * `else` doit couvrir chaque issue.
 */
sealed interface Issue {
    /**
     * Every outcome carries its media, so results can be matched back one media at a time.
     */
    val media: Media

    data class Effacee(override val media: Media) : Issue

    data class Conservee(override val media: Media, val motif: String) : Issue

    /** Un média dont l'effacement attend une confirmation. */
    data class ConfirmationRequise(override val media: Media, val ordre: OrdreDEffacement) : Issue
}
