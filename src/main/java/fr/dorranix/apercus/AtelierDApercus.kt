package fr.dorranix.apercus

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Orchestre le cache d'aperçus et leur chargement en arrière-plan.
 *
 * - La lecture d'un aperçu déjà prêt est synchrone et ne lance aucun travail.
 * - Le chargement tourne sur une file bornée de fils dédiés.
 * - Un délai de grâce précède chaque chargement : une demande annulée pendant
 *   ce délai ne déclenche aucun travail.
 * - Une génération par clé garantit qu'un résultat obsolète ne remplace
 *   jamais une demande plus récente.
 * - L'annulation par l'appelant n'interrompt pas un travail déjà lancé : elle
 *   est transmise à la source sur un fil d'annulation dédié. Si la production
 *   ne se termine jamais, son fil de chargement reste occupé.
 *
 * @param capacite capacité du cache, exprimée dans l'unité de [poidsDe]
 * @param poidsDe évaluation du poids d'un aperçu
 * @param parallelisme nombre de chargements simultanés
 * @param capaciteDeFile nombre de demandes attendant une exécution
 * @param delaiAvantChargementMs délai de stabilisation avant le décodage
 */
public class AtelierDApercus<Cle : Any, Valeur : Any>(
    capacite: Long,
    poidsDe: (Valeur) -> Long,
    parallelisme: Int = 3,
    capaciteDeFile: Int = 64,
    private val delaiAvantChargementMs: Long = 150,
) : AutoCloseable {
    private val cache = CachePondere<Cle, Valeur>(capacite, poidsDe)
    private val ferme = AtomicBoolean()
    private val travaux = ConcurrentHashMap.newKeySet<Travail>()
    private val gardeDesGenerations = Any()
    private val derniereGeneration = HashMap<Cle, Long>()
    private var prochaineGeneration = 0L
    private val chargeurs: ThreadPoolExecutor
    private val annulations: ThreadPoolExecutor

    init {
        require(parallelisme > 0) { "le parallélisme doit être strictement positif" }
        require(capaciteDeFile > 0) { "la capacité de file doit être strictement positive" }
        require(delaiAvantChargementMs >= 0) { "le délai ne peut pas être négatif" }

        chargeurs = ThreadPoolExecutor(
            parallelisme,
            parallelisme,
            0,
            TimeUnit.MILLISECONDS,
            ArrayBlockingQueue(capaciteDeFile),
            ThreadFactory { runnable: Runnable ->
                Thread(runnable, "apercus-chargement-${numeroDeFil.incrementAndGet()}").apply {
                    // Daemon threads, so a producer that never returns does not keep the JVM
                    // alive.
                    isDaemon = true
                }
            },
            ThreadPoolExecutor.AbortPolicy(),
        )
        // Each job asks for cancellation at most once, and only while active, so the queue is
        // sized by parallelisme.
        annulations = ThreadPoolExecutor(
            1,
            1,
            0,
            TimeUnit.MILLISECONDS,
            ArrayBlockingQueue(parallelisme),
            ThreadFactory { runnable: Runnable ->
                Thread(runnable, "apercus-annulation-${numeroDeFil.incrementAndGet()}").apply {
                    isDaemon = true
                }
            },
            ThreadPoolExecutor.AbortPolicy(),
        )
    }

    /** Lit un aperçu déjà prêt sans lancer de travail. */
    public fun lire(cle: Cle): Valeur? = cache.lire(cle)

    /**
     * Charge puis dépose un aperçu en arrière-plan.
     *
     * En cas d'annulation, le travail déjà lancé reste marqué actif jusqu'à sa
     * fin réelle ; la source reçoit seulement la demande d'annulation par
     * [annuler]. Renvoie null si aucun aperçu n'a pu être produit.
     */
    public suspend fun charger(
        cle: Cle,
        annuler: () -> Unit,
        produire: () -> Valeur,
    ): Valeur? {
        check(!ferme.get()) { "l'atelier d'aperçus est fermé" }

        // The counter is shared by all keys. If one request on a key gets 5 and a later one gets
        // 6, the first still returns its result but does not cache it.
        val generation = synchronized(gardeDesGenerations) {
            (++prochaineGeneration).also { derniereGeneration[cle] = it }
        }
        try {
            if (delaiAvantChargementMs > 0) delay(delaiAvantChargementMs)
            // Checked again because close() may have run during the delay.
            check(!ferme.get()) { "l'atelier d'aperçus est fermé" }

            val resultat = suspendCancellableCoroutine<Valeur?> { suite ->
                val travail = Travail(suite, annuler, produire)
                // Registered before execute() so close() can reach a job as soon as it is queued.
                travaux += travail
                // Installed before execute(), so a cancellation during the handoff is not missed.
                suite.invokeOnCancellation { travail.annulerParAppelant() }
                try {
                    chargeurs.execute(travail)
                    // A cancellation before execute() removed nothing from the queue. This drops
                    // the job, and run() would refuse it anyway.
                    travail.retirerSilEstDejaFini()
                } catch (_: RejectedExecutionException) {
                    // Une fermeture peut survenir entre le test initial et l'envoi :
                    // elle fait échouer le travail au lieu de produire une absence d'aperçu.
                    if (ferme.get()) {
                        travail.fermer()
                    } else {
                        travail.refuser()
                    }
                }
            }

            // Check and deposit share the lock, so a newer request cannot register between them.
            synchronized(gardeDesGenerations) {
                if (derniereGeneration[cle] == generation) {
                    if (resultat != null) cache.deposer(cle, resultat)
                    derniereGeneration.remove(cle)
                }
            }
            return resultat
        } finally {
            // On cancellation or failure the key is still removed, unless a newer request now owns
            // it.
            synchronized(gardeDesGenerations) {
                if (derniereGeneration[cle] == generation) derniereGeneration.remove(cle)
            }
        }
    }

    /** Ferme l'atelier : les travaux en cours échouent et les travaux actifs demandent l'annulation de leur source. */
    public override fun close() {
        // Only the first call proceeds, so a second close() returns at once without repeating any
        // of the steps below.
        if (!ferme.compareAndSet(false, true)) return

        // The first pass fails waiting callers before shutdownNow() interrupts running threads and
        // drops queued jobs that would never run.
        travaux.forEach { it.fermer() }
        chargeurs.shutdownNow()
        // The second pass catches jobs registered while the first pass ran, whose queued runnable
        // shutdownNow() has just discarded.
        travaux.forEach { it.fermer() }
        // shutdown() rather than shutdownNow(), so cancellation requests already queued still
        // reach their sources.
        annulations.shutdown()
    }

    private inner class Travail(
        private val suite: CancellableContinuation<Valeur?>,
        private val annuler: () -> Unit,
        private val produire: () -> Valeur,
    ) : Runnable {
        private val etat = AtomicReference(EtatDuTravail.EN_FILE)
        private val annulationDemandee = AtomicBoolean()
        private val conclu = AtomicBoolean()

        override fun run() {
            // A job that was cancelled or closed while queued must not run.
            if (!etat.compareAndSet(EtatDuTravail.EN_FILE, EtatDuTravail.ACTIF)) return
            if (!suite.isActive) {
                finir()
                return
            }

            try {
                // Une exception ordinaire de la production n'est pas une erreur : c'est une absence d'aperçu.
                // Seules les interruptions, les annulations et les erreurs de la JVM font échouer le travail.
                val resultat = produire()
                conclure(resultat)
            } catch (cause: Throwable) {
                when (cause) {
                    is InterruptedException -> {
                        // Restores the interrupt flag that catching the exception cleared.
                        Thread.currentThread().interrupt()
                        echouer(cause)
                    }

                    is CancellationException -> echouer(cause)
                    is Exception -> conclure(null)
                    else -> echouer(cause)
                }
            } finally {
                finir()
            }
        }

        fun annulerParAppelant() {
            // Set first, so the running job can no longer resume a caller who has left.
            conclu.set(true)
            // Un travail encore en file en est retiré ; un travail déjà lancé
            // n'est pas interrompu et reçoit la demande d'annulation.
            if (etat.compareAndSet(EtatDuTravail.EN_FILE, EtatDuTravail.FINI)) {
                chargeurs.remove(this)
                travaux.remove(this)
            } else if (etat.get() == EtatDuTravail.ACTIF) {
                demanderLAnnulation()
            }
        }

        fun retirerSilEstDejaFini() {
            if (etat.get() == EtatDuTravail.FINI) chargeurs.remove(this)
        }

        fun refuser() {
            if (!etat.compareAndSet(EtatDuTravail.EN_FILE, EtatDuTravail.FINI)) return
            conclure(null)
            travaux.remove(this)
        }

        fun fermer() {
            // getAndSet makes FINI final. If run() concludes later, conclu silently drops its
            // result.
            val precedent = etat.getAndSet(EtatDuTravail.FINI)
            if (precedent == EtatDuTravail.FINI) return
            if (precedent == EtatDuTravail.ACTIF) demanderLAnnulation()
            echouer(IllegalStateException("l'atelier d'aperçus est fermé"))
            travaux.remove(this)
        }

        private fun demanderLAnnulation() {
            if (!annulationDemandee.compareAndSet(false, true)) return
            try {
                annulations.execute { annuler() }
            } catch (_: RejectedExecutionException) {
                // Un refus du répartiteur est attendu une fois l'atelier fermé.
                if (!ferme.get()) {
                    // This is thrown to the caller of fermer() or annulerParAppelant().
                    throw IllegalStateException("le répartiteur d'annulation a refusé un travail")
                }
            }
        }

        private fun conclure(resultat: Valeur?) {
            // conclu guarantees at most one resume, whoever concludes or fails first.
            if (conclu.compareAndSet(false, true)) suite.resume(resultat)
        }

        private fun echouer(cause: Throwable) {
            if (conclu.compareAndSet(false, true)) suite.resumeWithException(cause)
        }

        private fun finir() {
            etat.set(EtatDuTravail.FINI)
            travaux.remove(this)
        }
    }

    private enum class EtatDuTravail {
        EN_FILE,
        ACTIF,
        FINI,
    }
}

/**
 * Shared at top level, so thread numbers stay unique across every instance.
 */
private val numeroDeFil = AtomicLong()
