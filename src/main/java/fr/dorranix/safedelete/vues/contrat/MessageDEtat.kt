package fr.dorranix.safedelete.vues.contrat

import java.util.concurrent.atomic.AtomicLong

/** Un message de la machine : sa nature décide de sa durée. */
class MessageDEtat(
    val texte: String = "",
    val nature: Nature = Nature.NARRATION,
) {
    /** [NARRATION] est éphémère ; [REPONSE] reste plus longtemps. */
    enum class Nature { NARRATION, REPONSE }

    /** Durée de vie du message, selon sa nature. */
    val duree: Long
        get() = when (nature) {
            Nature.NARRATION -> DUREE_NARRATION_MS
            Nature.REPONSE -> DUREE_REPONSE_MS
        }

    /** Identité d'émission, croissante d'un message à l'autre. */
    val identiteDEmission: Long = identifiants.incrementAndGet()

    /** Instant d'émission, figé à la création. */
    val emisAMs: Long = System.currentTimeMillis()

    companion object {
        const val DUREE_NARRATION_MS = 4000L
        const val DUREE_REPONSE_MS = 10_000L
        const val FONDU_MS = 600
        // Shared by all messages, so identities keep rising across the process even when two
        // messages share the same emisAMs millisecond.
        private val identifiants = AtomicLong()
    }
}
