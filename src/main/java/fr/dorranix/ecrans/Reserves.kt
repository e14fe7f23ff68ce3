package fr.dorranix.ecrans

/** La place que le chapeau d'une page réserve à son entête et à ses faits. */
internal object Reserves {
    /** Les lignes de l'entête : au moins celles réservées (une au minimum), sans plafond. */
    fun bornes(lignes: Int): IntRange = lignes.coerceAtLeast(1)..Int.MAX_VALUE

    /** Une rangée par fait, et au moins autant que de faits réservés. */
    fun rangees(faits: Int, reserves: Int): Int = maxOf(faits, reserves)
}
