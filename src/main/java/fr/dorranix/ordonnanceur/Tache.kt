package fr.dorranix.ordonnanceur

import java.util.Collections
import java.util.HashMap

/**
 * Carnet de bord d'une tâche : son identifiant, son genre, sa charge, son état
 * [EtatDeTache], plus le rythme des tentatives (nombre d'échecs consécutifs et
 * recul avant la prochaine).
 *
 * Une [Tache] est un instantané : chaque [apres] rend un nouvel instantané et ne
 * touche pas à l'original. L'horloge n'est jamais lue ici : tout instant est un
 * argument donné par l'appelant.
 *
 * Les transitions d'état passent toutes par [CycleDeTache]. Pour le réveil, on
 * compare l'instant présenté à l'échéance [prochainEssaiA], atteinte dès qu'il
 * lui est égal.
 */
public class Tache private constructor(
    /** Identifiant de la tâche. */
    public val id: String,
    /** Le genre d'ouvrage de cette tâche. */
    public val genre: Genre,
    /** Intitulé humain, pour les rapports. */
    public val libelle: String,
    /** Charge opaque : ce que la tâche demande à son exécutant. */
    charge: Map<String, String>,
    /** L'état de la tâche dans cet instantané. */
    public val etat: EtatDeTache,
    /** Nombre d'échecs consécutifs (réinitialisé au succès). */
    public val echecsConsecutifs: Int,
    /** Premier instant où une nouvelle tentative est permise. */
    public val prochainEssaiA: Long,
    /** Description du dernier échec, s'il y en a un. */
    public val dernierEchec: String?,
) {
    /** Charge opaque de la tâche, sanctuarisée par une copie défensive. */
    public val charge: Map<String, String> = Collections.unmodifiableMap(HashMap(charge))

    /** Nouvelle tâche en attente, sans échec ni échéance. */
    public constructor(
        id: String,
        genre: Genre,
        libelle: String,
        charge: Map<String, String> = emptyMap(),
    ) : this(id, genre, libelle, charge, EtatDeTache.EN_ATTENTE, 0, 0L, null)

    /**
     * Applique [par] à la tâche et rend le nouvel instantané, ou `null` si
     * [CycleDeTache] refuse la transition.
     *
     * Politique des compteurs (pure, sans horloge) :
     *  - [EvenementDeTache.ECHEC] incrémente [echecsConsecutifs] (plafonné à
     *    [Int.MAX_VALUE]), consigne [motif] dans [dernierEchec] et fixe
     *    [prochainEssaiA] à [maintenant] plus le recul, exponentiel et plafonné ;
     *    la somme est saturée à [Long.MAX_VALUE].
     *  - [EvenementDeTache.SUCCES] remet le compteur, le motif et l'échéance à
     *    zéro : un succès efface le passé.
     *  - [EvenementDeTache.REPRISE_APRES_MORT] efface l'échéance de recul.
     *  - Les autres événements ne touchent pas aux compteurs.
     */
    internal fun apres(
        par: EvenementDeTache,
        maintenant: Long,
        motif: String? = null,
    ): Tache? {
        // A refused transition returns null before any counter is read, so the caller keeps the
        // old snapshot whole.
        val suivant = CycleDeTache.avancer(etat, par) ?: return null
        var echecs = echecsConsecutifs
        var echeance = prochainEssaiA
        var dernier = dernierEchec
        when (par) {
            EvenementDeTache.ECHEC -> {
                // The count is raised in Long and capped, so at Int.MAX_VALUE it stays there
                // instead of wrapping to a negative count.
                echecs = (echecs.toLong() + 1).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                val recul = reculMs(echecs)
                dernier = motif
                // Written as a subtraction so the test cannot overflow; recul is never negative.
                // Example: maintenant 10_000 at the second failure gives 10_000 + 2_000 = 12_000.
                echeance = if (maintenant <= Long.MAX_VALUE - recul) {
                    maintenant + recul
                } else {
                    Long.MAX_VALUE
                }
            }
            EvenementDeTache.SUCCES -> {
                echecs = 0
                dernier = null
                echeance = 0L
            }
            // Only the deadline is cleared; the failure count and last reason are kept, so the
            // next failure continues the backoff progression.
            EvenementDeTache.REPRISE_APRES_MORT -> echeance = 0L
            EvenementDeTache.RECUL_ECOULE,
            EvenementDeTache.ATTRIBUTION,
            EvenementDeTache.ABANDON -> Unit
        }
        return Tache(
            id = id,
            genre = genre,
            libelle = libelle,
            charge = charge,
            etat = suivant,
            echecsConsecutifs = echecs,
            prochainEssaiA = echeance,
            dernierEchec = dernier,
        )
    }

    /** `true` si l'instant [maintenant] a atteint l'échéance [prochainEssaiA]. */
    public fun reculEcoule(maintenant: Long): Boolean = maintenant >= prochainEssaiA

    /**
     * Temps restant avant le prochain essai légitime, jamais négatif : zéro si
     * l'échéance est atteinte, saturé à [Long.MAX_VALUE] si l'écart dépasse la
     * durée représentable.
     */
    public fun attenteRestanteMs(maintenant: Long): Long {
        if (reculEcoule(maintenant)) return 0L
        val restant = prochainEssaiA - maintenant
        // A negative difference can only come from overflow, as when prochainEssaiA is near
        // Long.MAX_VALUE and maintenant is very negative.
        return if (restant < 0L) Long.MAX_VALUE else restant
    }

    override fun toString(): String {
        val echecs = if (echecsConsecutifs > 0) ", $echecsConsecutifs échec(s)" else ""
        return "$id ($genre, $etat$echecs)"
    }

    public companion object {
        /** Recul du premier échec. */
        public const val RECUL_PREMIER_MS: Long = 1_000L
        /** Butée au-delà de laquelle le recul ne progresse plus. */
        public const val RECUL_MAX_MS: Long = 30_000L

        /** Durée du recul attribué après [echecs] échecs consécutifs (0 si aucun). */
        public fun reculMs(echecs: Int): Long {
            if (echecs <= 0) return 0L
            // Kotlin's Long shl uses only the low 6 bits of the shift, so without this cap large
            // counts would wrap to wrong values. 1_000 shl 20 still fits easily.
            val puissance = (echecs - 1).coerceAtMost(20)
            // 1 failure gives 1_000, 2 gives 2_000, 3 gives 4_000, 5 gives 16_000, and 6 would
            // give 32_000, which is capped to 30_000.
            return (RECUL_PREMIER_MS shl puissance).coerceAtMost(RECUL_MAX_MS)
        }

        /**
         * Carnet d'une tâche relue depuis un état enregistré, sans échéance de
         * recul. Une tâche dans un état de fin repart "en attente" ; une tâche en
         * vol ("en cours", "en recul") reçoit l'événement
         * [EvenementDeTache.REPRISE_APRES_MORT].
         */
        public fun reprise(
            id: String,
            genre: Genre,
            libelle: String,
            charge: Map<String, String>,
            etat: EtatDeTache,
            echecs: Int,
            dernier: String?,
        ): Tache {
            require(echecs >= 0) { "un nombre d'échecs ne peut pas être négatif" }
            // A finished task restarts as waiting but keeps its failure count and last reason.
            val etatRelu = if (CycleDeTache.estUneFin(etat)) EtatDeTache.EN_ATTENTE else etat
            val carnet = Tache(
                id = id,
                genre = genre,
                libelle = libelle,
                charge = charge,
                etat = etatRelu,
                echecsConsecutifs = echecs,
                prochainEssaiA = 0L,
                dernierEchec = dernier,
            )
            return if (etatRelu == EtatDeTache.EN_COURS || etatRelu == EtatDeTache.EN_RECUL) {
                // The !! throws if CycleDeTache refuses this event from the state. The instant 0L
                // is never read, since this event only clears the deadline.
                carnet.apres(EvenementDeTache.REPRISE_APRES_MORT, 0L)!!
            } else {
                carnet
            }
        }
    }
}
