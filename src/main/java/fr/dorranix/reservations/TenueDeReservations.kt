package fr.dorranix.reservations

/**
 * Des ressources prises ensemble par [tenant], jusqu'à [rendre].
 */
class TenueDeReservations<T> internal constructor(
    val tenant: T,
    private val registre: RegistreDeReservations<*, T>,
) {
    /** Rend les ressources encore tenues par cette tenue, puis prévient qui attend une libération. */
    fun rendre() {
        registre.rendre(this)
    }
}
