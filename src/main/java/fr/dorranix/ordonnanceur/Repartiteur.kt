/*
 * Dispatches the tasks of a FileDeTaches to processors, and turns what processors report back into
 * state transitions of that queue. tourner runs one round at a time: it applies queued reports in
 * order, offers each candidate task to free processors whose affinity accepts its genre, then
 * passes the next wake-up time to planifier. A processor reports through a callback that queues a
 * Rapport and calls tourner again. A call made while a round is running only flags another pass,
 * so the owning thread loops and two rounds never overlap. Callback exceptions go to signaler;
 * interruption and cancellation are rethrown after the interrupt flag is restored.
 */
package fr.dorranix.ordonnanceur

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/** Toute exception ordinaire devient un échec ; l'interruption et l'annulation repartent telles quelles. */
private inline fun <T> capturerExceptionOrdinaire(bloc: () -> T): Result<T> = try {
    Result.success(bloc())
} catch (interrompu: InterruptedException) {
    Thread.currentThread().interrupt()
    throw interrompu
} catch (annulation: CancellationException) {
    throw annulation
} catch (ordinaire: Exception) {
    Result.failure(ordinaire)
}

/**
 * Dit si cette erreur est ordinaire : une exception qui n'est ni une interruption ni une annulation.
 */
internal fun Throwable.estOrdinaire(): Boolean =
    this is Exception && this !is InterruptedException && this !is CancellationException

/**
 * Répartiteur des tâches d'une [FileDeTaches] entre plusieurs processeurs.
 *
 * Propose les tâches candidates aux processeurs libres qui les acceptent ; un processeur qui refuse
 * la prise laisse la tâche au suivant. Certaines tâches ne vont pas sur certains processeurs. La
 * tâche remise à un processeur y reste jusqu'à ce qu'il en rende le sort.
 *
 * Tout le suivi vit dans la [FileDeTaches] : ce qui se répartit, ce qui a déjà échoué, combien de
 * fois, et quand le prochain essai est permis. Le répartiteur ne retient en mémoire que les rapports
 * pas encore appliqués.
 */
class Repartiteur(
    private val file: FileDeTaches,
    processeurs: List<Processeur>,
    private val maintenant: () -> Long,
    private val planifier: (Long?) -> Unit = {},
    private val signaler: (Throwable) -> Unit = {},
    private val temoin: (String) -> Unit = {},
) {
    // Copy taken once, so later changes to the caller's list cannot alter the order in which
    // processors are tried.
    private val processeurs = processeurs.toList()
    private val verrou = Any()
    // Outcomes not yet applied, in arrival order; verrou guards this queue and the four round
    // flags below.
    private val rapports = ArrayDeque<Rapport>()
    // Owner of the current round, used to tell a reentrant call from the owning thread apart from
    // a call made by another thread.
    private var proprietaireDuTour: Thread? = null
    private var tourEnCours = false
    private var tourRedemande = false
    // Set only by a call from another thread that returned 0, trusting the running round to do its
    // work.
    private var redemandeExterieure = false

    init {
        require(processeurs.isNotEmpty()) { "un répartiteur sans processeur n'ordonnance rien" }

        for (processeur in processeurs) {
            require(processeur.nom.isNotBlank()) { "un processeur doit porter un nom lisible" }
        }
        // With names "a", "b", "a" the key set is {a}, and construction fails.
        val doublons = processeurs.groupBy { it.nom }.filterValues { it.size > 1 }.keys
        require(doublons.isEmpty()) { "deux processeurs portent le même nom : $doublons" }
    }

    // Returns the number of tasks handed to processors across all passes of this round; a call
    // that only flagged a pass returns 0.
    fun tourner(): Int {
        synchronized(verrou) {
            if (tourEnCours) {
                tourRedemande = true
                if (proprietaireDuTour != Thread.currentThread()) redemandeExterieure = true
                return 0
            }
            tourEnCours = true
            proprietaireDuTour = Thread.currentThread()
        }

        var lancees = 0
        while (true) {
            var arretErreur = false
            var redemandeAvantTour = false

            synchronized(verrou) {
                // Captured before the flags are cleared, so a failed pass still knows another
                // thread was waiting on it.
                redemandeAvantTour = redemandeExterieure
                tourRedemande = false
                redemandeExterieure = false
            }
            try {
                val rapportsAppliques = appliquerLesRapports()
                if (rapportsAppliques) {
                    lancees += repartir()
                } else {
                    // The head report could not be applied, so distribution is skipped and the
                    // report stays queued for a later round.
                    arretErreur = true
                }
                planifierLeProchainReveil()
            } catch (erreur: Throwable) {
                var responsabiliteTransferee = false
                synchronized(verrou) {
                    // Work is handed on when someone is still relying on this round: another
                    // thread's request, queued reports, or a self-request under an ordinary error.
                    // Without this hand-off that work would wait for an unrelated call.
                    responsabiliteTransferee = redemandeExterieure || redemandeAvantTour || rapports
                        .isNotEmpty() || (erreur.estOrdinaire() && tourRedemande)
                    tourEnCours = false
                    proprietaireDuTour = null
                    if (responsabiliteTransferee) {
                        tourRedemande = false
                        redemandeExterieure = false
                    }
                }
                if (responsabiliteTransferee) {
                    // The new round runs on another thread, so the current thread can still
                    // rethrow the original error.
                    relayerHorsDuFil(erreur)
                }
                throw erreur
            }

            synchronized(verrou) {
                // Loop again on a new request, or on reports queued during the pass. After a
                // failed application the loop stops instead of spinning on the same head report,
                // and the wake-up planned one second ahead retries it.
                if (tourRedemande || (!arretErreur && rapports.isNotEmpty())) {
                    return@synchronized
                }

                tourEnCours = false
                proprietaireDuTour = null
                return lancees
            }
        }
    }

    // The relay thread runs a fresh round. If that round also fails ordinarily, it signals the
    // error and asks planifier for a retry, because nothing else would restart the dispatcher.
    private fun relayerHorsDuFil(erreur: Throwable) {
        lancerUnFilDeRelais(Runnable {
            val erreurDuRelais = try {
                tourner()
                null
            } catch (interruption: InterruptedException) {
                Thread.currentThread().interrupt()
                throw interruption
            } catch (annulation: CancellationException) {
                throw annulation
            } catch (exception: Exception) {
                exception
            }
            if (erreurDuRelais != null) {
                signalerSansRompre(erreurDuRelais)
                planifierUneReprise()
            }
        }, erreur)
    }

    private fun lancerUnFilDeRelais(commande: Runnable, erreur: Throwable) {
        try {
            Thread(commande, "relais-du-repartiteur").apply { isDaemon = true }.start()
        } catch (erreurDuFil: Throwable) {
            // addSuppressed rejects the throwable itself. A failure to start the thread therefore
            // travels with the error that is being rethrown.
            if (erreurDuFil !== erreur) erreur.addSuppressed(erreurDuFil)
        }
    }

    private fun planifierUneReprise() {
        val maintenantAvantRecul = lireMaintenant()
        // Saturating addition: now = 5 000 gives 6 000, and a now within 1 000 of Long.MAX_VALUE
        // gives Long.MAX_VALUE instead of overflowing.
        val marge = if (maintenantAvantRecul > Long.MAX_VALUE - REPRISE_D_UN_RAPPORT_MS) {
            Long.MAX_VALUE
        } else {
            maintenantAvantRecul + REPRISE_D_UN_RAPPORT_MS
        }
        // The earliest retry among tasks in backoff wins when it is sooner. With now = 5 000 and a
        // retry at 5 500, planifier receives 5 500.
        val enRecul = file.enRecul().minOfOrNull(Tache::prochainEssaiA)
        val reveil = minOf(marge, enRecul ?: Long.MAX_VALUE)
        try {
            planifier(reveil)
        } catch (interruption: InterruptedException) {
            Thread.currentThread().interrupt()
            throw interruption
        } catch (annulation: CancellationException) {
            throw annulation
        } catch (erreur: Exception) {
            signalerSansRompre(erreur)
        }
    }

    private fun repartir(): Int {
        val maintenant = lireMaintenant()
        var lancees = 0

        // candidates also moves tasks whose backoff has expired back to waiting, so they are
        // offered in this same pass.
        for (tache in file.candidates(maintenant)) {
            for (processeur in processeurs) {
                if (!processeur.affinite.accepte(tache.genre) || !estLibre(processeur)) continue

                // null means the task is no longer attributable, for example because it changed
                // state after the list was read, so the search moves to the next task.
                val attribution = file.attribuer(tache.id, maintenant) ?: break
                val sortRemis = AtomicBoolean(false)
                var pris = false
                val erreur = try {
                    try {
                        // The callback may run synchronously inside prendre or later on another
                        // thread. sortRemis records whether it ran at all.
                        pris = processeur.prendre(attribution.tache) { sort ->
                            sortRemis.set(true)
                            rapporter(attribution.tentative, sort)
                        }
                        null
                    } catch (interruption: InterruptedException) {
                        Thread.currentThread().interrupt()
                        throw interruption
                    } catch (annulation: CancellationException) {
                        throw annulation
                    } catch (erreurSaine: Exception) {
                        erreurSaine
                    }
                } catch (erreurGrave: Throwable) {
                    if (!sortRemis.get()) {
                        val rapport = Rapport(attribution.tentative, IssueDeTentative.PriseRefusee)
                        try {
                            appliquer(rapport)
                        } catch (defaillance: Throwable) {
                            retenir(rapport)
                            erreurGrave.addSuppressed(defaillance)
                        }
                    }
                    throw erreurGrave
                }

                if (erreur != null) {
                    // A null message falls back to the exception's simple class name as the
                    // failure motive.
                    val motif = erreur.message ?: erreur::class.java.simpleName
                    // On the owning thread this queues the failure and only flags another pass of
                    // the current round.
                    rapporter(attribution.tentative, Sort.Rompue(motif))
                    dire("« ${tache.libelle} » : ${processeur.nom} a levé en la prenant")
                    break
                }

                if (!pris) {
                    // Un sort rendu par un processeur qui a refusé la prise rompt son contrat.
                    if (sortRemis.get()) {
                        signalerSansRompre(
                            IllegalStateException(
                                "${processeur.nom} a rendu un résultat après avoir refusé la " +
                                    "tâche « ${tache.libelle} »",
                            ),
                        )
                        // The outcome the processor already gave stays queued, so no refusal is
                        // recorded on top of it.
                        break
                    }

                    // The refusal is applied at once rather than queued: it takes the task from
                    // EN_COURS back to EN_ATTENTE, so the next processor's attribuer can succeed.
                    // From EN_COURS, ATTRIBUTION is illegal and would return null.
                    val rapport = Rapport(attribution.tentative, IssueDeTentative.PriseRefusee)
                    val refusEnregistre = try {
                        try {
                            appliquer(rapport)
                            null
                        } catch (interruption: InterruptedException) {
                            Thread.currentThread().interrupt()
                            throw interruption
                        } catch (annulation: CancellationException) {
                            throw annulation
                        } catch (erreurSaine: Exception) {
                            erreurSaine
                        }
                    } catch (erreurGrave: Throwable) {
                        retenir(rapport)
                        throw erreurGrave
                    }
                    // The task stays EN_COURS until the queued refusal is applied, so no other
                    // processor can take it in this pass.
                    if (refusEnregistre != null) {
                        retenir(rapport)
                        signalerSansRompre(refusEnregistre)
                        break
                    }

                    dire("« ${tache.libelle} » : ${processeur.nom} n'a pas pu la prendre")
                    continue
                }

                dire("« ${tache.libelle} » part sur ${processeur.nom}")
                lancees++
                break
            }
        }

        return lancees
    }

    // The report is queued before tourner runs, so a round already running on another thread picks
    // it up through the flag that retenir sets. Ordinary failures are signalled and never reach
    // the processor.
    private fun rapporter(tentative: TentativeDeTache, sort: Sort) {
        retenir(Rapport(tentative, IssueDeTentative.Rendue(sort)))

        // Peut être appelé depuis le fil du processeur : si un tour est déjà en cours, il verra ce
        // rapport ; sinon ce rendu lance lui-même le tour.
        try {
            tourner()
        } catch (interruption: InterruptedException) {
            Thread.currentThread().interrupt()
            throw interruption
        } catch (annulation: CancellationException) {
            throw annulation
        } catch (erreur: Exception) {
            signalerSansRompre(erreur)
        }
    }

    private fun retenir(rapport: Rapport) {
        synchronized(verrou) {
            rapports.addLast(rapport)
            tourRedemande = true
        }
    }

    private fun appliquerLesRapports(): Boolean {
        while (true) {
            // The head is read but not removed. A report whose application fails ordinarily
            // therefore stays first and is retried in order.
            val rapport = synchronized(verrou) { rapports.firstOrNull() } ?: return true

            val erreur = try {
                appliquer(rapport)
                null
            } catch (interruption: InterruptedException) {
                Thread.currentThread().interrupt()
                throw interruption
            } catch (annulation: CancellationException) {
                throw annulation
            } catch (erreurSaine: Exception) {
                erreurSaine
            }

            if (erreur != null) {
                signalerSansRompre(erreur)
                return false
            }

            synchronized(verrou) {
                // Only the owner of the round removes reports, so the head must still be the same
                // object that was just applied.
                if (rapports.firstOrNull() !== rapport) {
                    throw IllegalStateException("l'ordre des résultats a changé pendant leur application")
                }
                rapports.removeFirst()
            }
        }
    }

    private fun appliquer(rapport: Rapport) {
        val tentative = rapport.tentative
        val maintenant = lireMaintenant()
        when (val issue = rapport.issue) {
            // A refused take is treated as a dead worker, which moves the task from EN_COURS back
            // to EN_ATTENTE. conclure ignores a superseded attempt.
            IssueDeTentative.PriseRefusee -> file.conclure(tentative, EvenementDeTache.REPRISE_APRES_MORT, maintenant)
            is IssueDeTentative.Rendue -> when (val sort = issue.sort) {
                is Sort.Aboutie -> file.conclure(tentative, EvenementDeTache.SUCCES, maintenant)
                is Sort.Rompue -> {
                    val echecEnregistre = file.conclure(tentative, EvenementDeTache.ECHEC, maintenant, sort.motif)
                    if (echecEnregistre) {
                        val enRecul = file.de(tentative.id)
                        if (enRecul != null) {
                            // Whole seconds by integer division: 2 500 ms remaining prints 2 s.
                            dire(
                                "« ${enRecul.libelle} » a échoué (${sort.motif}) — ${enRecul.echecsConsecutifs} " +
                                    "d'affilée, nouvel essai dans ${enRecul.attenteRestanteMs(maintenant) / 1000} s",
                            )
                        }
                    }
                }
                is Sort.Abandonnee -> file.conclure(tentative, EvenementDeTache.ABANDON, maintenant, sort.motif)
            }
        }
    }

    private fun dire(message: String) {
        try {
            temoin(message)
        } catch (interruption: InterruptedException) {
            Thread.currentThread().interrupt()
            throw interruption
        } catch (annulation: CancellationException) {
            throw annulation
        } catch (erreur: Exception) {
            signalerSansRompre(erreur)
        }
    }

    // Interruption and cancellation still propagate; any other failure of signaler is dropped, so
    // reporting an error cannot break a round.
    private fun signalerSansRompre(erreur: Throwable) {
        try {
            signaler(erreur)
        } catch (interruption: InterruptedException) {
            Thread.currentThread().interrupt()
            throw interruption
        } catch (annulation: CancellationException) {
            throw annulation
        } catch (exception: Exception) {
            // Une défaillance du signalement est ignorée.
        }
    }

    // Earliest backoff deadline, and also now + 1 s while reports remain queued. With neither,
    // planifier receives null; with a backoff at 9 000 and now = 5 000 plus pending reports, it
    // receives 6 000.
    private fun planifierLeProchainReveil() {
        val echeanceReelle = file.enRecul().minOfOrNull(Tache::prochainEssaiA)
        val rapportsVides = synchronized(verrou) { rapports.isEmpty() }
        val reprise = if (rapportsVides) {
            null
        } else {
            val maintenant = lireMaintenant()
            if (maintenant > Long.MAX_VALUE - REPRISE_D_UN_RAPPORT_MS) {
                Long.MAX_VALUE
            } else {
                maintenant + REPRISE_D_UN_RAPPORT_MS
            }
        }
        try {
            planifier(listOfNotNull(echeanceReelle, reprise).minOrNull())
        } catch (interruption: InterruptedException) {
            Thread.currentThread().interrupt()
            throw interruption
        } catch (annulation: CancellationException) {
            throw annulation
        } catch (erreur: Exception) {
            signalerSansRompre(erreur)
        }
    }

    /** Pourquoi ce qui attend n'avance pas — pour mieux le dire à qui le demande. */
    fun pourquoiCaNAvancePas(): List<String> {
        val maintenant = lireMaintenant()
        val raisons = mutableListOf<String>()

        // Tasks in backoff are listed even when their deadline has passed, since nothing here
        // promotes them.
        for (tache in file.enRecul()) {
            val dernier = tache.dernierEchec?.let { " ($it)" }.orEmpty()
            raisons +=
                "« ${tache.libelle} » : ${tache.echecsConsecutifs} échec(s) " +
                "d'affilée$dernier, nouvel essai dans ${tache.attenteRestanteMs(maintenant) / 1000} s"
        }
        // enAttente has no side effects, unlike candidates, so this diagnostic never changes the
        // queue.
        for (tache in file.enAttente()) {
            val accepte = processeurs.any { it.affinite.accepte(tache.genre) }
            if (!accepte) {
                raisons += "« ${tache.libelle} » : aucun processeur ne sait prendre un « ${tache.genre} »"
            } else if (processeurs.none { it.affinite.accepte(tache.genre) && estLibre(it) }) {
                raisons += "« ${tache.libelle} » attend qu'un processeur se libère"
            }
        }
        return raisons
    }

    // Restores the interrupt flag before rethrowing, as the other callback wrappers do.
    private fun lireMaintenant(): Long =
        try {
            maintenant()
        } catch (erreur: InterruptedException) {
            Thread.currentThread().interrupt()
            throw erreur
        }

    private fun estLibre(processeur: Processeur): Boolean =
        try {
            processeur.estLibre()
        } catch (erreur: InterruptedException) {
            Thread.currentThread().interrupt()
            throw erreur
        }

    // A refused take carries no outcome; Rendue carries the outcome the processor gave.
    private sealed interface IssueDeTentative {
        data object PriseRefusee : IssueDeTentative
        data class Rendue(val sort: Sort) : IssueDeTentative
    }

    private data class Rapport(val tentative: TentativeDeTache, val issue: IssueDeTentative)

    companion object {
        /**
         * Delay in the clock's units before queued reports are retried, and the backoff margin for
         * a retry scheduled after a relay failure.
         */
        private const val REPRISE_D_UN_RAPPORT_MS = 1_000L
    }
}
