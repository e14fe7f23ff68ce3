package fr.dorranix.safedelete.constantes

/**
 * These values apply when a policy omits the field. Names ending in _S are seconds, so 3 600 is
 * one hour.
 */
object DefautsDePolitique {
    /**
     * Nombre de scans exigés par défaut par média, quand la politique ne le précise pas.
     */
    const val SCANS_EXIGES = 1

    /**
     * Fraîcheur du scan local par défaut si la politique ne dit rien : 1 h.
     */
    const val FRAICHEUR_SCAN_LOCAL_S = 3_600

    /**
     * Grâce après téléversement par défaut si la politique ne dit rien : 0.
     */
    const val GRACE_TELEVERSEMENT_S = 0L
}
