/*
 * Holds the service's blocking state as an immutable Instantane, swapped under a shared lock by a
 * root instance and by client branches made with isoler. Each branch shares the root's lock and
 * pushes every change back into the root, but only while the root still holds that branch's
 * identity. Any change on the root, a new isoler call or invaliderLesClients replaces that
 * identity, so older branches from then on change only their own copy. siDisponible works only on
 * the root.
 */
package fr.dorranix.api

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * État du service : requis par une version nouvelle, en maintenance jusqu'à
 * une date, ou banni.
 */
public class EtatDuService private constructor(
    initiale: Instantane,
    private val arbitre: Any,
    private val publier: ((Instantane) -> Unit)?,
) {
    /**
     * Root instance: it has its own lock and no publisher, so its changes cut off branches instead
     * of publishing anywhere.
     */
    public constructor() : this(Instantane(), Any(), null)

    /**
     * Immutable snapshot, replaced through copy on each change; generationDeBlocage counts the
     * revisions that set a version requirement or a maintenance date.
     */
    public data class Instantane(
        public val banni: String? = null,
        public val miseAJour: String? = null,
        public val maintenanceJusqua: Long? = null,
        public val maintenanceMotif: String = "",
        public val generationDeBlocage: Long = 0,
    ) {
        // A required update wins over maintenance, and banni is not considered. Maintenance blocks
        // only strictly before its end: with maintenanceJusqua 1000, a time of 999 gives
        // MAINTENANCE and 1000 gives AUCUN.
        public fun blocage(maintenant: Long = System.currentTimeMillis() / 1000): Blocage = when {
            miseAJour != null -> Blocage.MISE_A_JOUR
            maintenanceJusqua != null && maintenant < maintenanceJusqua -> Blocage.MAINTENANCE
            else -> Blocage.AUCUN
        }

        public fun repriseLisible(): String = if (maintenanceMotif.isBlank()) {
            "non communiquée"
        } else {
            // The motif is read as an ISO-8601 offset date-time and shown in the system zone; any
            // text that fails to parse is returned unchanged.
            runCatching {
                OffsetDateTime.parse(maintenanceMotif)
                    .atZoneSameInstant(ZoneId.systemDefault())
                    .format(
                        DateTimeFormatter.ofPattern(
                            "d MMMM 'à' HH'h'mm",
                            Locale.FRANCE,
                        ),
                    )
            }.getOrDefault(maintenanceMotif)
        }
    }

    public enum class Blocage { AUCUN, MAINTENANCE, MISE_A_JOUR }

    /**
     * Volatile so that the getters and instantane read the latest snapshot without taking the
     * lock.
     */
    @Volatile
    private var courant = initiale
    /**
     * Identity of the only branch allowed to publish; it is read and replaced only while holding
     * arbitre.
     */
    private var clientCourant = Any()

    public val banni: String?
        get() = courant.banni
    public val miseAJour: String?
        get() = courant.miseAJour
    public val maintenanceJusqua: Long?
        get() = courant.maintenanceJusqua
    public val maintenanceMotif: String
        get() = courant.maintenanceMotif

    public fun instantane(): Instantane = courant

    /**
     * ouvrir runs while holding the shared lock, so no modifier on the root or on its branches can
     * change the state between the check and the opening.
     */
    public fun siDisponible(ouvrir: () -> Unit): Boolean = synchronized(arbitre) {
        check(publier == null) { "une branche cliente ne peut pas arbitrer une ouverture" }
        if (courant.blocage() != Blocage.AUCUN) return@synchronized false
        ouvrir()
        true
    }

    /**
     * The new branch starts from the current snapshot and becomes the sole publisher, which cuts
     * off any earlier branch.
     */
    public fun isoler(): EtatDuService {
        synchronized(arbitre) {
            val identite = Any()
            clientCourant = identite
            return EtatDuService(courant, arbitre) { nouveau -> publier(identite, nouveau) }
        }
    }

    public fun invaliderLesClients() {
        synchronized(arbitre) {
            clientCourant = Any()
        }
    }

    private fun publier(identite: Any, nouveau: Instantane) {
        // A branch superseded since its creation is ignored without error, although its own
        // snapshot has already changed.
        if (clientCourant !== identite) return
        courant = nouveau
    }

    private fun modifier(changement: (Instantane) -> Instantane) = synchronized(arbitre) {
        courant = changement(courant)
        // On a branch the new snapshot is pushed to the root; on the root, where publier is null,
        // every branch loses the right to publish.
        publier?.invoke(courant) ?: run { clientCourant = Any() }
    }

    /** Cette version de l'app est trop ancienne pour parler au serveur. */
    public fun miseAJourRequise(motif: String) {
        modifier {
            it.copy(
                miseAJour = motif.ifBlank { "cette version ne sait plus parler au serveur" },
                generationDeBlocage = prochaineGenerationDeBlocage(it),
            )
        }
    }

    /** Le serveur est en maintenance jusqu'à [jusqua] (epoch seconds). */
    public fun enMaintenance(jusqua: Long, motif: String) {
        modifier {
            it.copy(
                maintenanceJusqua = jusqua,
                maintenanceMotif = motif,
                generationDeBlocage = prochaineGenerationDeBlocage(it),
            )
        }
    }

    /** Applique l'ensemble des champs d'une réponse dans une seule révision. */
    internal fun reponseDuServeur(
        refusDeContrat: String?,
        maintenanceTraitee: Boolean,
        maintenanceJusqua: Long?,
        maintenanceMotif: String,
        miseAJourForcee: String? = null,
        bannissementTraite: Boolean = false,
        bannissement: String? = null,
    ) {
        // miseAJour is always replaced: the forced value wins over the contract refusal, and both
        // being null clears it. Ban and maintenance fields change only when their flag is set.
        modifier { instantane ->
            val miseAJour = miseAJourForcee ?: refusDeContrat
            instantane.copy(
                banni = if (bannissementTraite) bannissement else instantane.banni,
                miseAJour = miseAJour,
                maintenanceJusqua = if (maintenanceTraitee) {
                    maintenanceJusqua
                } else {
                    instantane.maintenanceJusqua
                },
                maintenanceMotif =
                if (maintenanceTraitee) maintenanceMotif else instantane.maintenanceMotif,
                generationDeBlocage =
                when {
                    // The generation advances only when this response sets an update requirement
                    // or a maintenance date.
                    miseAJour != null -> prochaineGenerationDeBlocage(instantane)
                    maintenanceTraitee && maintenanceJusqua != null ->
                        prochaineGenerationDeBlocage(instantane)
                    else -> instantane.generationDeBlocage
                },
            )
        }
    }

    /** Le serveur refuse cette version de l'app. */
    public fun versionBannie(motif: String) {
        modifier { it.copy(banni = motif.ifBlank { "version bannie par le serveur" }) }
    }

    /** Une version jugée bannie ne l'est plus. */
    public fun versionAcceptee() {
        modifier { it.copy(banni = null) }
    }

    /** Quand on pourra retenter, lu dans le motif de maintenance. */
    public fun repriseLisible(): String = courant.repriseLisible()

    /**
     * Saturates at Long.MAX_VALUE instead of overflowing to a negative value.
     */
    private fun prochaineGenerationDeBlocage(instantane: Instantane): Long =
        if (instantane.generationDeBlocage == Long.MAX_VALUE) {
            Long.MAX_VALUE
        } else {
            instantane.generationDeBlocage + 1
        }

    /** Plus d'exigence de version. */
    public fun leverLaMiseAJour() {
        modifier { it.copy(miseAJour = null) }
    }

    /** Lève la maintenance et efface son motif. */
    public fun leverLaMaintenance() {
        modifier { it.copy(maintenanceJusqua = null, maintenanceMotif = "") }
    }
}
