package fr.dorranix.safedelete.verdicts

/** Instant de réception en ms ; [JAMAIS] vaut 0. */
@JvmInline
value class InstantDeReception(val ms: Long) {
    companion object {
        /**
         * Equality goes by ms, so JAMAIS equals any instant built from 0.
         */
        internal val JAMAIS = InstantDeReception(0L)
    }
}
