package fr.dorranix.safedelete.suppression

/**
 * File des gestes à faire sur les médias du téléphone, tenus dans l'ordre.
 *
 * Les écrans posent une question, la file répond.
 */
class FileDeGestes {
    private val entrees = ArrayList<Enfile>()

    /**
     * Enfile. Faux si ce média est déjà dans la file.
     */
    fun enfiler(e: Enfile): Boolean {
        // Media ids stay unique in the queue, so every lookup by id below finds at most one entry.
        if (entrees.any { it.media.id == e.media.id }) return false
        entrees += e
        return true
    }

    /**
     * Le prochain geste encore en attente, DANS L'ORDRE de la file.
     */
    fun prochaineAPartir(): Enfile? = entrees.firstOrNull { it.etat == EtatDEntree.EN_ATTENTE }

    /** Le média dont un geste est en route, s'il y en a un. */
    val enVol: Long?
        get() = entrees.firstOrNull { it.etat == EtatDEntree.EN_VOL }?.media?.id

    /**
     * Accorde le départ de la tête de la file, si aucun geste n'est déjà en
     * route et que son état le permet.
     */
    fun prendre(): Enfile? {
        // While any entry is EN_VOL, no other departure is granted.
        if (enVol != null) return null
        // Only the head is tried, not the first waiting entry; if the head's state refuses PRISE,
        // nothing departs.
        val premiere = entrees.firstOrNull() ?: return null
        return if (premiere.avancer(EvenementDEntree.PRISE)) premiere else null
    }

    /**
     * Le départ n'est accordé que si le prochain geste en attente porte
     * l'empreinte [jugee].
     */
    fun prendreSiJugee(jugee: String): Enfile? {
        // With nothing waiting, null never equals jugee, so no departure is granted.
        if (prochaineAPartir()?.empreinteApprouvee?.valeur != jugee) return null
        return prendre()
    }

    /**
     * Le départ du geste de ce média a été refusé.
     */
    fun departRefuse(id: Long) {
        // An unknown id is ignored, and the entry stays queued whatever the transition gives.
        entrees.firstOrNull { it.media.id == id }?.avancer(EvenementDEntree.DEPART_REFUSE)
    }

    /**
     * Geste acquis : l'entrée quitte la file. Faux si le média n'y est pas,
     * ou si son état refuse la fin de travail.
     */
    fun terminer(id: Long): Boolean {
        val e = entrees.firstOrNull { it.media.id == id } ?: return false
        // The entry leaves only once its state accepts the end of work; otherwise it stays queued
        // unchanged.
        if (!e.avancer(EvenementDEntree.FIN_DE_TRAVAIL)) return false
        entrees.remove(e)
        return true
    }

    /**
     * Annule tout ce qui peut l'être, et dit le nombre annulé.
     */
    fun vider(): Int = annuler { true }

    /**
     * Annule les gestes liés à l'empreinte [contrat], et dit le nombre annulé.
     */
    fun retirerLiees(contrat: String): Int = annuler { it.empreinteApprouvee.valeur == contrat }

    /**
     * Retire un média de la file, s'il y est. Faux s'il n'y est pas, ou s'il
     * est en route.
     */
    fun retirer(id: Long): Boolean = renoncer(id) == Renoncement.RETIREE

    /**
     * Renonce au geste d'un média, et dit ce qu'il en est advenu.
     */
    fun renoncer(id: Long): Renoncement =
        if (entrees.none { it.media.id == id }) {
            Renoncement.INTROUVABLE
        } else if (annuler { it.media.id == id } == 1) {
            Renoncement.RETIREE
        } else {
            Renoncement.EN_VOL
        }

    /** Issue d'un renoncement. */
    enum class Renoncement {
        RETIREE,
        EN_VOL,
        INTROUVABLE,
    }

    private fun annuler(concernee: (Enfile) -> Boolean): Int {
        // Because of the short-circuit &&, avancer runs only on matching entries, so others keep
        // their state; entries refusing ANNULATION stay queued and are not counted.
        val annulees = entrees.filter { concernee(it) && it.avancer(EvenementDEntree.ANNULATION) }
        entrees.removeAll(annulees)
        return annulees.size
    }

    /** Nombre de gestes liés à l'empreinte [contrat]. */
    fun liees(contrat: String): Int = entrees.count { it.empreinteApprouvee.valeur == contrat }

    /**
     * Nombre de gestes liés à l'empreinte [contrat] qui peuvent encore être
     * annulés.
     */
    fun annulables(contrat: String): Int = entrees.count { it.empreinteApprouvee.valeur == contrat && it.annulable }

    /**
     * Les identifiants des médias en file, dans l'ordre de la file.
     */
    fun identifiants(): Set<Long> = entrees.mapTo(mutableSetOf()) { it.media.id }

    /** Le nom d'un média en file, pour le dire dans l'écran. */
    fun nomDe(id: Long): String? = entrees.firstOrNull { it.media.id == id }?.media?.nom

    /** Avenir proche : jusqu'à [max] gestes ENCORE EN ATTENTE, du prochain à
     *  partir (le geste en vol lui-même n'y figure pas). */
    fun nomsEnAttente(max: Int): List<String> =
        entrees.asSequence()
            .filter { it.etat == EtatDEntree.EN_ATTENTE }
            .take(max)
            .map { it.media.nom }
            .toList()

    val taille: Int
        get() = entrees.size

    /**
     * La file, rangée par geste dans l'ordre d'apparition : pour chaque
     * geste, son libellé et les identifiants de ses médias.
     */
    fun parGeste(): Map<String, Pair<String, List<Long>>> {
        // The LinkedHashMap keeps first-appearance order and groups a gesture's entries even when
        // they are not adjacent in the queue.
        val groupes = LinkedHashMap<String, Pair<String, MutableList<Long>>>()
        entrees.forEach { e ->
            groupes.getOrPut(e.geste) { e.libelleDuGeste to mutableListOf() }.second += e.media.id
        }
        return groupes
    }
}
