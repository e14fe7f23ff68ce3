package fr.dorranix.safedelete.verdicts

import fr.dorranix.safedelete.modele.Media

/**
 * Verdict du serveur pour un média : s'il est [satisfaite], son [motif] et les [etats] des
 * sources.
 */
class Verdict(
    val media: Media,
    val satisfaite: Boolean,
    val motif: String,
    val etats: List<EtatDeSource>?,
    /** Instant où ce verdict a été obtenu. */
    val obtenuA: Long = System.currentTimeMillis(),
)
