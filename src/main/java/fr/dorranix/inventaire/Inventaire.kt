package fr.dorranix.inventaire

import java.util.concurrent.CancellationException

import org.json.JSONException

/**
 * Un inventaire d'entités persistées : un couple identité → charge et le [Rangement] derrière.
 * Chaque mutation est rangée avant d'être appliquée en mémoire, puis son changement attend [publier].
 */
class Inventaire<T : Any>
    internal constructor(
        private val rangement: Rangement<T>,
        private val copier: (T) -> T,
    ) {
        /** Appelé pour chaque changement publié. */
        @Volatile
        var quandCaChange: ((Changement<T>) -> Unit)? = null

        /** L'instant de la dernière reconstruction, rangé avec les entrées. */
        var reconstruitA: Long = 0L
            private set

        val combien: Int
            get() = parId.size

        /** La vérité mémoire. */
        private val parId = mutableMapOf<String, T>()

        /* Les changements attendent ici d'être publiés, dans l'ordre. La garde des changements protège la file ;
         * la garde de publication protège son lecteur. La garde de réentrance interdit seulement un second rendu
         * par le même fil. */
        private val changementsAPublier = ArrayDeque<Changement<T>>()

        /**
         * Guards only changementsAPublier; parId and reconstruitA are not under this lock.
         */
        private val gardeDesChangements = Any()

        private val gardeDePublication = Any()

        /**
         * Set only while publier runs its loop; a nested call on the same thread sees it and
         * returns at once.
         */
        private var publicationEnCours = false

        /** Toutes les charges mémoire, recopiées. */
        fun charges(): List<T> = parId.values.map(copier)

        /** Les entrées mémoire, charge recopiée. */
        fun tous(): List<Entree<T>> = parId.map { (id, charge) -> Entree(id, copier(charge)) }

        fun de(id: String): T? = parId[id]?.let(copier)

        /** Les identités tenues en mémoire. */
        fun connus(): Set<String> = parId.keys.toSet()

        /** Met le changement en file de publication ; [combien] compte les identités touchées. */
        private fun appliquer(
            changement: Changement<T>,
            combien: Int,
        ): Mutation.Appliquee<T> {
            synchronized(gardeDesChangements) { changementsAPublier.addLast(changement) }
            return Mutation.Appliquee(changement, combien)
        }

        @Throws(JSONException::class)
        private fun ranger(
            candidat: Map<String, T>,
            instant: Long,
        ): Boolean = rangement.ranger(entreesDe(candidat), instant)

        private fun entreesDe(source: Map<String, T>): List<Entree<T>> =
            source.map { (id, charge) -> Entree(id, copier(charge)) }

        @Throws(JSONException::class)
        fun poser(
            id: String,
            charge: T,
        ): Mutation<T> = poserTous(listOf(Entree(id, charge)))

        @Throws(JSONException::class)
        fun poserTous(entrees: List<Entree<T>>): Mutation<T> {
            if (entrees.isEmpty()) {
                return Mutation.SansChangement
            }
            // Duplicate ids keep the last one: [a→1, a→2] becomes {a→2}.
            val recues = entrees.associate { it.id to copier(it.charge) }
            // Drops ids whose stored charge is equal by equals. With {a→1} in memory, putting
            // [a→1, b→2] leaves only b.
            val ajoutees =
                recues.filterNot { (id, charge) ->
                    parId.containsKey(id) && parId[id] == charge
                }
            if (ajoutees.isEmpty()) {
                return Mutation.SansChangement
            }
            // The candidate is stored before memory is touched. If the store refuses, parId is
            // unchanged.
            val candidat = parId + recues
            val contribution = entreesDe(ajoutees)
            // Plain mutations store the current reconstruitA unchanged.
            if (!ranger(candidat, reconstruitA)) return Mutation.PersistanceRefusee
            parId.clear()
            parId.putAll(candidat)
            // Counts only new or changed ids. In the a/b example combien is 1, even though both
            // entries are stored.
            return appliquer(Changement.Ajout(contribution, copier), ajoutees.size)
        }

        @Throws(JSONException::class)
        fun retirer(ids: Set<String>): Mutation<T> {
            // Ids that are not in memory are ignored, so asking to remove only unknown ids gives
            // SansChangement.
            val retires = ids.filter(parId::containsKey).toSet()
            if (retires.isEmpty()) {
                return Mutation.SansChangement
            }
            val candidat = parId - retires
            if (!ranger(candidat, reconstruitA)) return Mutation.PersistanceRefusee
            parId.clear()
            parId.putAll(candidat)
            return appliquer(Changement.Retrait(retires), retires.size)
        }

        /**
         * Never adds anything: ids absent from memory are ignored, and if every key is kept the
         * result is SansChangement.
         */
        @Throws(JSONException::class)
        fun neGarderQue(ids: Set<String>): Mutation<T> = retirer(parId.keys - ids)

        /** Retire toutes les entrées, à condition que le rangement accepte l'inventaire vide. */
        @Throws(JSONException::class)
        fun vider(): Mutation<T> {
            if (parId.isEmpty()) {
                return Mutation.SansChangement
            }
            val retires = parId.keys.toSet()
            val candidat = emptyMap<String, T>()
            if (!ranger(candidat, reconstruitA)) return Mutation.PersistanceRefusee
            parId.clear()
            return appliquer(Changement.Retrait(retires), retires.size)
        }

        /** Réécrit tout l'inventaire avec [entrees], puis met en file une reconstruction. Candidat persisté avant l'échange. */
        @Throws(JSONException::class)
        fun reconstruire(
            entrees: List<Entree<T>>,
            instant: Long,
        ): Mutation<T> {
            val candidat = entrees.associate { it.id to copier(it.charge) }
            // The same content with a new instant still stores and publishes a rebuild.
            if (candidat == parId && instant == reconstruitA) {
                return Mutation.SansChangement
            }
            if (!ranger(candidat, instant)) return Mutation.PersistanceRefusee
            parId.clear()
            parId.putAll(candidat)
            reconstruitA = instant
            // combien can be 0 when rebuilding to empty; Mutation.Appliquee allows that only for
            // Reconstruit.
            return appliquer(Changement.Reconstruit(candidat.keys), candidat.size)
        }

        /** Relit la collection depuis le rangement. Une reprise identique ne publie rien. */
        fun reprendre(): Int {
            // Nothing is written back through ranger. Memory is replaced even when unchanged, but
            // a change is queued only if content or instant differ.
            val reprise = rangement.relire()
            val candidat = reprise.entrees.associate { it.id to copier(it.charge) }
            val changee = candidat != parId || reprise.reconstruitA != reconstruitA
            parId.clear()
            parId.putAll(candidat)
            reconstruitA = reprise.reconstruitA
            if (changee) appliquer(Changement.Reconstruit(candidat.keys), candidat.size)
            return parId.size
        }

    /** Publie les changements dans l'ordre. Une panne laisse le changement fautif en tête de file. */
    fun publier(): Result<Unit> {
        synchronized(gardeDePublication) {
            // A listener that calls publier gets success here, and the outer loop still delivers
            // whatever it queued. Other threads wait on the lock.
            if (publicationEnCours) return Result.success(Unit)
            publicationEnCours = true
            try {
                // Peeks instead of removing, so a failing listener leaves the change at the head
                // and the next publier retries it first.
                var changement = synchronized(gardeDesChangements) { changementsAPublier.firstOrNull() }
                while (changement != null) {
                    // With no listener, queued changes are simply dropped in order.
                    quandCaChange?.let { abonne ->
                        try {
                            abonne(changement)
                        } catch (annulation: InterruptedException) {
                            // Restores the interrupt flag before rethrowing. Both cancellations
                            // leave the change queued.
                            Thread.currentThread().interrupt()
                            throw annulation
                        } catch (annulation: CancellationException) {
                            throw annulation
                        } catch (erreur: Exception) {
                            return Result.failure(erreur)
                        }
                    }
                    // Removed only after the listener returned normally.
                    synchronized(gardeDesChangements) { changementsAPublier.removeFirst() }
                    changement = synchronized(gardeDesChangements) { changementsAPublier.firstOrNull() }
                }
            } finally {
                // Cleared on the failure return and on rethrown cancellations too.
                publicationEnCours = false
            }
            return Result.success(Unit)
        }
    }
}
