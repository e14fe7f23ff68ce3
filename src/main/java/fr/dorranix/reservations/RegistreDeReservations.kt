package fr.dorranix.reservations

/**
 * Qui tient quelle ressource. Une demande prend toutes ses ressources ou aucune, et ne bloque
 * jamais : ce qui est déjà tenu est refusé sur-le-champ, avec le nom de qui le tient.
 *
 * @param libelle le nom d'un tenant, tel qu'un refus le montre.
 * @param surPanne reçoit l'erreur d'un abonné à [quandCaSeLibere].
 */
class RegistreDeReservations<R, T>(
    private val libelle: (T) -> String,
    private val surPanne: (Throwable) -> Unit,
) {
    /** Appelé après chaque libération, hors du verrou du registre. */
    @Volatile
    var quandCaSeLibere: (() -> Unit)? = null

    /** Chaque ressource tenue, et la tenue qui la tient. */
    private val tenues = HashMap<R, TenueDeReservations<T>>()

    /** Prend toutes les [ressources] pour [par], ou aucune. La tenue dure jusqu'à son `rendre`. */
    fun demander(ressources: Set<R>, par: T): TentativeDeReservation<R, TenueDeReservations<T>> =
        synchronized(tenues) {
            val manquants = ressources.mapNotNull { r -> tenues[r]?.let { r to libelle(it.tenant) } }.toMap()
            if (manquants.isNotEmpty()) return TentativeDeReservation.Refusee(manquants)
            val tenue = TenueDeReservations(par, this)
            ressources.forEach { tenues[it] = tenue }
            TentativeDeReservation.Faite(tenue)
        }

    /** Tient les [ressources] le temps de [bloc], puis les rend, même si [bloc] lève. */
    @Throws(InterruptedException::class)
    fun <V> tenir(ressources: Set<R>, par: T, bloc: () -> V): TentativeDeReservation<R, V> =
        when (val demande = demander(ressources, par)) {
            is TentativeDeReservation.Refusee -> demande
            is TentativeDeReservation.Faite -> try {
                TentativeDeReservation.Faite(bloc())
            } finally {
                demande.valeur.rendre()
            }
        }

    /** Vrai si aucune des [ressources] n'est tenue. */
    fun libres(ressources: Set<R>): Boolean = synchronized(tenues) { ressources.none { it in tenues } }

    /** Qui tient [ressource], ou `null`. */
    fun detenteur(ressource: R): T? = synchronized(tenues) { tenues[ressource]?.tenant }

    /** Tout ce qui est tenu, et par qui. */
    fun tout(): Map<R, T> = synchronized(tenues) { tenues.mapValues { it.value.tenant } }

    /** Rend toutes les tenues d'un coup. */
    fun oublier() {
        val liberees = synchronized(tenues) { tenues.isNotEmpty().also { tenues.clear() } }
        if (liberees) prevenir()
    }

    internal fun rendre(tenue: TenueDeReservations<T>) {
        // Only the entries of this very hold are dropped: after oublier, its resources may
        // already belong to another holder.
        val liberees = synchronized(tenues) { tenues.values.removeIf { it === tenue } }
        if (liberees) prevenir()
    }

    private fun prevenir() {
        try {
            quandCaSeLibere?.invoke()
        } catch (panne: Throwable) {
            surPanne(panne)
        }
    }
}
