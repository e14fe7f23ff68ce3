package fr.dorranix.safedelete.travaux

import android.util.Log
import fr.dorranix.reservations.RegistreDeReservations
import fr.dorranix.reservations.TentativeDeReservation
import fr.dorranix.reservations.TenueDeReservations

/**
 * Les réservations de ressources de l'application.
 *
 * Le registre, générique, empêche deux tenants de tenir la même ressource en
 * même temps.
 */
object Reservations {
    /**
     * The second lambda only logs a release listener's failure under the "safedelete" tag.
     */
    private val registre =
        RegistreDeReservations<Ressource, Tenant>(
            { it.libelle },
            { Log.e("safedelete", "abonné en échec sur une libération", it) },
        )

    /** Appelé quand une ressource se libère. */
    var quandCaSeLibere: (() -> Unit)?
        get() = registre.quandCaSeLibere
        set(valeur) {
            // There is no storage here: reads and writes go straight to the registry's callback.
            registre.quandCaSeLibere = valeur
        }

    /** Verrou durable : la tenue reste prise jusqu'à [Tenue.rendre]. */
    fun demander(
        besoin: Besoin,
        par: Tenant,
    ): Tentative<Tenue> =
        when (val reservation = registre.demander(besoin.ressources, par)) {
            is TentativeDeReservation.Refusee -> Tentative.PasMaintenant(reservation.manquants)
            is TentativeDeReservation.Faite -> Tentative.Fait(Tenue(reservation.valeur, besoin, par))
        }

    /** Tient les ressources le temps de [bloc], puis les rend. */
    @Throws(InterruptedException::class)
    fun <T> tenir(
        besoin: Besoin,
        par: Tenant,
        bloc: () -> T,
    ): Tentative<T> =
        when (val reservation = registre.tenir(besoin.ressources, par, bloc)) {
            is TentativeDeReservation.Refusee -> Tentative.PasMaintenant(reservation.manquants)
            is TentativeDeReservation.Faite -> Tentative.Fait(reservation.valeur)
        }

    /** Vrai si toutes les ressources du besoin sont libres. */
    fun libres(besoin: Besoin): Boolean = registre.libres(besoin.ressources)

    /** Qui tient la ressource à l'instant, ou `null`. */
    fun detenteur(ressource: Ressource): String? = registre.detenteur(ressource)?.libelle

    /** Tout ce qui est tenu à l'instant, et par qui. */
    fun tout(): Map<Ressource, String> = registre.tout().mapValues { (_, t) -> t.libelle }

    /** Rend toutes les tenues d'un coup. */
    fun oublier() {
        // Releases every hold at once, including those whose Tenue is still reachable.
        registre.oublier()
    }

    /**
     * Wraps the registry hold together with the need and the holder, so toString can name both.
     */
    class Tenue(
        private val tenue: TenueDeReservations<Tenant>,
        private val besoin: Besoin,
        val par: Tenant,
    ) {
        /**
         * This is the only release for a hold from demander. Without it, the resources stay taken
         * until oublier.
         */
        fun rendre() {
            tenue.rendre()
        }

        /**
         * This reads as "<holder label> tient <besoin>", using the need's own toString.
         */
        override fun toString() = "${par.libelle} tient ${besoin}"
    }
}

/** La ressource réservée sur [axe], pour la raison donnée. */
fun Ressource.reserve(
    axe: Axe,
    pourquoi: String,
): Pair<Ressource, Position> = this to Position.Reserve(axe, pourquoi)

/** La ressource tenue ailleurs, par [par]. */
fun Ressource.tenuAilleurs(
    axe: Axe,
    par: String,
    eprouvePar: String,
): Pair<Ressource, Position> = this to Position.TenuAilleurs(axe, par, eprouvePar)

/** La ressource hors de portée, pour la raison donnée. */
fun Ressource.horsDePortee(pourquoi: String): Pair<Ressource, Position> = this to Position.HorsDePortee(pourquoi)
