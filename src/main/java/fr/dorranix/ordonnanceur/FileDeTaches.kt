package fr.dorranix.ordonnanceur

import java.util.Collections

/**
 * La file partagée de tâches, rangée dans son [archive].
 *
 * LES RÈGLES :
 *
 * 1. **L'ordre, c'est l'ajout.** Une tâche entre en fin de file et attend.
 *
 * 2. **Ce qui s'y passe, c'est une machine à états, rien d'autre** (la table est dans [CycleDeTache]).
 *
 * 3. **L'unicité par identifiant est garantie ici, dans ce qui est ajouté.**
 *
 * 4. **Tout se fait sous verrou. Tout.**
 *
 * 5. **Chaque changement visible est rangé (copie intégrale) avant d'être publié en mémoire.** Si [archive].ranger échoue,
 *    la file en mémoire reste telle qu'elle était.
 *
 * 6. **L'archive n'est relue qu'une fois**, et elle ne peut pas muter la file pendant qu'on la range.
 *
 * @param archive l'archive où la file est rangée ; avec [ArchiveDesTaches.AUCUNE], la file est perdue au redémarrage.
 */
class FileDeTaches(
    private val archive: ArchiveDesTaches = ArchiveDesTaches.AUCUNE,
) {
    /** Vrai une fois l'archive relue et sa liste publiée. */
    private var archiveRelue = false

    /** Empêche une archive de muter la file depuis son propre rangement. */
    private var rangementEnCours = false

    /** Nombre de tâches reprises de l'archive ; consultable sans la relire. */
    private var reprisesInitiales = 0

    /** L'état en mémoire et ses mutations (relecture comprise) avancent ensemble sous ce verrou. */
    private val verrou = Object()
    private val taches = mutableListOf<Tache>()

    /** Les tentatives encore valables, indexées par id de tâche. */
    private val tentatives = HashMap<String, TentativeDeTache>()

    /**
     * Building the file reads the archive, so an archive that fails or carries duplicate ids makes
     * the constructor throw.
     */
    init { reprendre() }

    /**
     * Toutes les tâches de la file, dans l'ordre, en copie non modifiable.
     */
    fun toutes(): List<Tache> = synchronized(verrou) { instantane(taches) }

    /** Combien de tâches sont dans la file. */
    val combien: Int get() = synchronized(verrou) { taches.size }

    /** La tâche de cet identifiant, ou `null` si elle n'est pas en file. */
    fun de(id: String): Tache? = synchronized(verrou) { taches.find { it.id == id } }

    /** Ajoute une tâche en fin de file ; `false` si son identifiant y est déjà. */
    fun ajouter(tache: Tache): Boolean {
        synchronized(verrou) {
            if (taches.none { it.id == tache.id }) {
                // Saved before the add: if the archive throws, the task is not in memory and the
                // exception propagates.
                ranger(taches + tache)
                taches.add(tache)
                return true
            } else return false
        }
    }

    /**
     * Fait avancer l'état d'une tâche déjà en file, selon la table. Une tâche arrivée à une fin
     * définitive sort de la file.
     *
     * @return `true` si la tâche existe et a vraiment bougé ; `false` si elle est absente ou si
     *  l'événement est illégal depuis son état actuel.
     */
    internal fun avancer(id: String, par: EvenementDeTache, maintenant: Long, motif: String? = null): Boolean {
        synchronized(verrou) {
            val index = taches.indexOfFirst { it.id == id }
            if (index < 0) return false
            val suite = taches[index].apres(par, maintenant, motif)
                ?: return false
            // All changes go into a copy that is saved first and published second, so a failed
            // save leaves taches untouched.
            val snapshot = taches.toMutableList()
            if (CycleDeTache.estUneFin(suite.etat)) snapshot.removeAt(index) else snapshot[index] = suite
            ranger(snapshot)
            remplacerPar(snapshot)
            // A non-final move keeps the current attempt registered.
            if (CycleDeTache.estUneFin(suite.etat)) tentatives.remove(id)
            return true
        }
    }

    /**
     * `EN_ATTENTE -> EN_COURS`, **et rien d'autre**. Une nouvelle tentative est créée et remplace
     * celle que la tâche avait pu avoir.
     *
     * @return l'attribution, ou `null` si la tâche est absente ou illégalement avancée depuis son état.
     */
    internal fun attribuer(id: String, maintenant: Long): Attribution? {
        synchronized(verrou) {
            val index = taches.indexOfFirst { it.id == id }
            if (index < 0) return null
            val suite = taches[index].apres(EvenementDeTache.ATTRIBUTION, maintenant)
                ?: return null
            // A fresh object each time: conclure compares attempts by identity, so any earlier
            // attempt for this id becomes stale.
            val tentative = TentativeDeTache(id = id)
            val snapshot = taches.toMutableList()
            snapshot[index] = suite
            ranger(snapshot)
            remplacerPar(snapshot)
            // Recorded only after a successful save; if saving throws, the previous attempt stays
            // in place.
            tentatives[id] = tentative
            return Attribution(suite, tentative)
        }
    }

    /**
     * Fait avancer l'état d'une tâche selon la table, à condition que [tentative] soit toujours la
     * sienne. Une tentative dépassée ne change rien.
     *
     * @return `true` si la tâche a vraiment bougé ; `false` si la tentative est dépassée,
     *  si la tâche est absente ou si l'événement est illégal depuis son état actuel.
     */
    internal fun conclure(
        tentative: TentativeDeTache,
        par: EvenementDeTache,
        maintenant: Long,
        motif: String? = null,
    ): Boolean {
        synchronized(verrou) {
            // Identity, not equality: an attempt from an earlier attribution, or one dropped by
            // retirer, vider or a final move, is refused.
            if (tentatives[tentative.id] !== tentative) return false
            val index = taches.indexOfFirst { it.id == tentative.id }
            if (index < 0) return false
            val suite = taches[index].apres(par, maintenant, motif)
                ?: return false
            val snapshot = taches.toMutableList()
            if (CycleDeTache.estUneFin(suite.etat)) snapshot.removeAt(index) else snapshot[index] = suite
            ranger(snapshot)
            remplacerPar(snapshot)
            // Any legal conclusion uses up the attempt, even ECHEC, so a second call with it
            // returns false.
            tentatives.remove(tentative.id)
            return true
        }
    }

    /**
     * Sort la tâche de la file, quel que soit son état, sans la faire passer par une fin.
     *
     * @return `true` si la tâche était en file, `false` sinon.
     */
    fun retirer(id: String): Boolean {
        // Unlike avancer, this skips the state table, so even a task in EN_COURS can be removed.
        synchronized(verrou) {
            val index = taches.indexOfFirst { it.id == id }
            if (index < 0) return false
            val snapshot = taches.toMutableList()
            snapshot.removeAt(index)
            ranger(snapshot)
            remplacerPar(snapshot)
            tentatives.remove(id)
            return true
        }
    }

    /**
     * Les tâches en [EtatDeTache.EN_ATTENTE], dans l'ordre d'arrivée : les candidates à la
     * répartition.
     *
     * Au passage, les [EtatDeTache.EN_RECUL] dont le temps de reculer a passé redeviennent
     * EN_ATTENTE ici même, **et sont du même coup parmi les candidates**.
     */
    fun candidates(maintenant: Long): List<Tache> = synchronized(verrou) {
        var aRanger = false
        val mises = taches.map { tache ->
            if (tache.etat == EtatDeTache.EN_RECUL && tache.reculEcoule(maintenant)) {
                aRanger = true
                // Relies on RECUL_ECOULE being legal from EN_RECUL in the table.
                tache.apres(EvenementDeTache.RECUL_ECOULE, maintenant)!!
            } else {
                tache
            }
        }
        // The archive is written only when some task actually left EN_RECUL; otherwise this is a
        // pure read.
        if (aRanger) {
            ranger(mises)
            remplacerPar(mises)
        }
        // Filters the updated list, so a task whose delay just ran out is already a candidate.
        mises.filter { it.etat == EtatDeTache.EN_ATTENTE }
    }

    /**
     * Les tâches en EN_RECUL, en copie non modifiable.
     */
    fun enRecul(): List<Tache> = synchronized(verrou) {
        instantane(taches.filter { it.etat == EtatDeTache.EN_RECUL })
    }

    /**
     * Une lecture, sans effet sur la file, de toutes les tâches en EN_ATTENTE.
     */
    internal fun enAttente(): List<Tache> = synchronized(verrou) {
        // filter already builds a new list, detached from taches.
        taches.filter { it.etat == EtatDeTache.EN_ATTENTE }
    }

    /**
     * Les tâches en EN_COURS, en copie non modifiable.
     */
    fun enCours(): List<Tache> = synchronized(verrou) {
        instantane(taches.filter { it.etat == EtatDeTache.EN_COURS })
    }

    /**
     * Vide la file de toutes ses tâches et de leurs tentatives.
     *
     * @return le nombre de tâches retirées.
     */
    fun vider(): Int {
        synchronized(verrou) {
            val nombre = taches.size
            // An empty file is not rewritten to the archive.
            if (nombre != 0) {
                ranger(emptyList())
                remplacerPar(emptyList())
                tentatives.clear()
                return nombre
            } else return 0
        }
    }

    /**
     * Reprend l'état de l'archive.
     * Ne s'exécute qu'une fois ; les appels suivants rendent
     * le nombre de tâches reprises la première fois.
     *
     * @return le nombre de tâches reprises.
     */
    fun reprendre(): Int {
        synchronized(verrou) {
            if (!archiveRelue) {
                // If reading fails, archiveRelue stays false, so a later call tries again.
                val recu = appelerArchive { archive.relire() }

                // Une archive ne doit pas porter deux fois le même identifiant.
                val doublons = recu
                    .groupBy { it.id }
                    .filterValues { it.size > 1 }
                    .keys
                // Checked before publishing: on duplicates nothing changes and the read can be
                // retried.
                require(doublons.isEmpty()) {
                    "une archive porte plusieurs fois la même tâche : $doublons"
                }

                remplacerPar(recu)
                tentatives.clear()
                archiveRelue = true
                reprisesInitiales = taches.size
            }
            // Later calls return the first count, even if the file has changed since.
            return reprisesInitiales
        }
    }

    /** Publie la nouvelle liste en mémoire, une fois rangée. */
    private fun remplacerPar(apres: List<Tache>) {
        // Clear and refill happen under the lock, so no reader sees the empty list in between.
        taches.clear()
        taches.addAll(apres)
    }

    /** Appelle l'archive ; si elle est interrompue, rétablit le drapeau d'interruption avant de relancer. */
    private inline fun <T> appelerArchive(bloc: () -> T): T = try {
        bloc()
    } catch (interrompu: InterruptedException) {
        // Catching InterruptedException clears the thread's flag; setting it again lets callers
        // higher up see the interruption.
        Thread.currentThread().interrupt()
        throw interrompu
    }

    /**
     * Range une copie de [apres] dans l'archive, en refusant qu'elle rappelle une mutation de la file pendant ce temps.
     */
    private fun ranger(apres: List<Tache>) {
        // JVM monitors are reentrant, so an archive calling ajouter from its own thread would get
        // the lock; only this flag stops it.
        check(!rangementEnCours) {
            "une archive ne peut pas rappeler une mutation de sa file"
        }
        rangementEnCours = true
        try {
            // The archive gets an unmodifiable copy, so it cannot alter the list that is then
            // published.
            appelerArchive { archive.ranger(instantane(apres)) }
        } finally {
            // Reset even when saving throws, so one failed save does not block every later
            // mutation.
            rangementEnCours = false
        }
    }

    /** Une copie non modifiable de [source]. */
    private fun instantane(source: Collection<Tache>): List<Tache> =
        Collections.unmodifiableList(ArrayList(source))
}
