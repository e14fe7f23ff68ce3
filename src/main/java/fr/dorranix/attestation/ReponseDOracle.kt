package fr.dorranix.attestation

import java.util.Collections

/**
 * Ce que l'oracle a rapporte : un verdict par cle connue. Une cle absente de la table est une
 * cle qui n'a pas ete repondue — traitee INCONNU par [de], sans connotation de rejet.
 */
class ReponseDOracle(parCle: Map<String, Attestation>) {

    /**
     * The copy means later changes to the caller's map cannot alter the verdicts.
     */
    private val parCle: Map<String, Attestation> = Collections.unmodifiableMap(LinkedHashMap(parCle))

    /** Verdict pour cette cle ; INCONNU pour toute cle non repondue. */
    fun de(cle: String): Attestation = parCle[cle] ?: Attestation.INCONNU

    /** Combien de cles l'oracle a reellement repondues. */
    val combien: Int get() = parCle.size

    /** Les cles repondues par l'oracle. */
    fun clesConnues(): Set<String> = Collections.unmodifiableSet(parCle.keys)

    /**
     * This single instance is shared. Its map is empty and unmodifiable, so every key reads
     * INCONNU.
     */
    companion object {
        /** L'oracle n'a rien repondu : tout sera INCONNU. */
        val MUET = ReponseDOracle(emptyMap())
    }
}
