package fr.dorranix.rythme

internal fun ecoulee(depuis: Long, jusque: Long): Long {
    // A clock going backwards counts as no time elapsed; a negative gap means the subtraction
    // overflowed.
    if (jusque < depuis) return 0L
    val ecart = jusque - depuis
    return if (ecart < 0) Long.MAX_VALUE else ecart
}
