package fr.dorranix.safedelete.etat

/**
 * Every flag defaults to true and every count to 0. A default Etat raises no settings, media or
 * policy obstacle, so only the counts, such as empreintes or supprimables at 0, can block.
 */
data class Etat(
    /** La voie longue : libre, ou prise par un travail long. */
    val voieLongue: VoieLongue = VoieLongue.LIBRE,
    /** Le compte rendu du scan, ajouté aux motifs qui en parlent. */
    val avancementScan: String = "",
    /** La tâche, dans son détail — pour dire POURQUOI la voie est prise. */
    val tache: Tache = Tache.AUCUNE,
    /** Le relevé : empreintes déjà passées et total. */
    val verdictsFaits: Int = 0,
    val verdictsTotal: Int = 0,

    val reglagesComplets: Boolean = true,
    /** Le droit aux MÉDIAS (images et vidéos). */
    val accesMedias: Boolean = true,
    val localisationLisible: Boolean = true,
    val redemanderPossible: Boolean = true,
    val permissionsDejaDemandees: Boolean = true,

    /**
     * L'état de la politique a-t-il été LU ?
     * Faux tant que « Rafraîchir la liste » ne l'a pas interrogé.
     */
    val politiqueLue: Boolean = true,
    val politiqueApprouvee: Boolean = true,

    val empreintes: Int = 0,
    /** La liste est-elle COMPLÈTE ? */
    val listesCompletes: Boolean = true,
    val supprimables: Int = 0,
    val enAttente: Int = 0,
)
