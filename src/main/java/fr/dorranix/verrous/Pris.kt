package fr.dorranix.verrous

import java.util.concurrent.CancellationException

/**
 * Preuve que le fil appelant tient `verrou`, remise à chaque méthode d’un composant placé dessous.
 *
 * Une instance naît par [sous], dans le corps d’un `synchronized(verrou)` ; la construction
 * directe est interdite. La compilation ne vérifie pas l’appel lui‑même : elle force un
 * composant de niveau inférieur à accepter une preuve. L’appel se contrôle par lecture,
 * commandée par le `synchronized` qui l’encadre.
 *
 * Ne la porte pas hors du bloc : une preuve qui survit à la sortie ment sur ce que le fil fait
 * à cet instant. [exige] refuse cette preuve périmée, mais elle ne voit rien d’autre.
 */
class Pris<M> private constructor(
    private val verrou: Verrou<M>,
) {
    /**
     * Faux dès que le bloc qui a créé l’instance s’est terminé.
     */
    @Volatile
    private var vivante: Boolean = true

    /**
     * Confirme que l’appelant tient encore `verrou` et que l’instance est encore vivante, un contrôle de lecture à appeler dans la méthode
     * d’un composant de niveau inférieur.
     *
     * Un contrôle par fil regarde le bon verrou mais pas le bon instant : il laisse passer une
     * preuve qu’un corps a lâchée puis reprise. Ici l’instance meurt à la sortie du corps, et
     * la nouvelle preuve en naît distincte ; l’écart se voit et se refuse.
     *
     * À l’échec, réagit selon la [Conduite] du verrou : lève une [IllegalStateException] si
     * [Conduite.severe], sinon appelle [Conduite.alerte] et poursuit.
     *
     * @return un `Result.success(Unit)` si l’instance est encore vivante et que l’appelant tient encore `verrou`,
     *   ou après l’alerte quand [Conduite.severe] est faux ; un `Result.failure` portant l’exception
     *   levée par [Conduite.alerte].
     * @throws IllegalStateException la preuve ne tient plus sur ce fil, quand [Conduite.severe]
     *   est vrai.
     */
    fun exige(): Result<Unit> {

        if (tientEncore()) {
            return Result.success(Unit)
        }
        val tientVerrou = Thread.holdsLock(verrou)
        // vivante is tested first: a dead proof while the lock is held means the lock is held
        // through some other acquisition, not that this proof is still valid.
        val raison = if (!vivante && tientVerrou) {
            "preuve périmée sur ${verrou.nom} : le verrou est tenu par une autre acquisition"
        } else if (!vivante) {
            "preuve périmée sur ${verrou.nom} : son acquisition est terminée"
        } else {
            "preuve de ${verrou.nom} utilisée hors du fil qui tient le verrou"
        }
        val defaut = IllegalStateException(raison)
        // In severe mode, alerte is never called.
        if (verrou.conduite.severe) {
            throw defaut
        }
        return try {
            verrou.conduite.alerte(raison, defaut)
            Result.success(Unit)
        } catch (e: InterruptedException) {
            // Restores the interrupt status before rethrowing, so code further up still sees the
            // interruption even if it catches the exception itself.
            Thread.currentThread().interrupt()
            throw e
        } catch (e: CancellationException) {
            // CancellationException is an IllegalStateException, so without this clause the catch
            // below would turn a cancellation into a failure Result.
            throw e
        } catch (e: Exception) {
            // Other exceptions from alerte come back as a failure instead of escaping. Errors
            // still propagate.
            Result.failure(e)
        }
    }

    /**
     * `true` tant que l’instance est encore vivante et que l’appelant tient `verrou`.
     * @return une valeur booléenne. **`true`** si l’instance est encore vivante et que l’appelant tient `verrou`
     */
    fun tientEncore(): Boolean = vivante && Thread.holdsLock(verrou)

    companion object {
        /**
         * Acquiert `verrou` et exécute `bloc` avec la preuve prise en valeur ; la preuve est
         * invalidée à la sortie du bloc.
         *
         * @return valeur du bloc.
         */
        inline fun <M, T> sous(verrou: Verrou<M>, bloc: (Pris<M>) -> T): T=
            synchronized(verrou) {
                // A public inline function cannot reach the private constructor, which is why
                // creer is public.
                val preuve = creer(verrou)
                try {
                    bloc(preuve)
                } finally {
                    // Runs even when bloc throws, and still inside synchronized, so the proof dies
                    // before the lock is released.
                    preuve.invalider()
                }
            }

        /**
         * Construit une instance.
         */
        fun <M> creer(verrou: Verrou<M>): Pris<M> = Pris(verrou)
    }

    /**
     * Invalidation à la sortie du bloc, même sur une exception : une preuve conservée ensuite ment sur l’instant.
     */
    fun invalider() {
        // The volatile write lets a thread that kept this proof see the change.
        vivante = false
    }
}
