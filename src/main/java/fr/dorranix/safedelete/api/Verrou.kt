package fr.dorranix.safedelete.api

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * L'état de verrouillage de l'appli : mise à jour requise ou maintenance
 * en cours.
 */
object Verrou {
    /** Le site d'où l'on tire la nouvelle version. */
    const val DEPOT = "https://depot.example/safedelete/"

    @Volatile
    var miseAJour: String? = null
        private set

    @Volatile
    var maintenanceJusqua: Long? = null
        private set

    @Volatile
    var maintenanceMotif: String = ""
        private set

    fun etat(maintenant: Long = System.currentTimeMillis() / 1000): Etat = when {
        // A required update outranks maintenance, even while maintenance is running.
        miseAJour != null -> Etat.MISE_A_JOUR
        // Maintenance ends by itself once the current time reaches jusqua, counted in epoch
        // seconds like the default of maintenant.
        maintenanceJusqua?.let { maintenant < it } == true -> Etat.MAINTENANCE
        else -> Etat.AUCUN
    }

    /** Signale que cette version ne peut plus parler au serveur. */
    fun miseAJourRequise(motif: String) {
        // A blank reason is replaced so the displayed message is never empty.
        miseAJour = motif.ifBlank { "cette version ne sait plus parler au serveur" }
    }

    fun enMaintenance(jusqua: Long, motif: String) {
        maintenanceJusqua = jusqua
        maintenanceMotif = motif
    }

    /** La date de reprise du motif, rédigée pour être lue ; le motif tel quel s'il n'est pas une date. */
    fun repriseLisible(): String {
        val motif = maintenanceMotif
        if (motif.isBlank()) return "non communiquée"
        // Parsing needs an ISO offset date-time; any other reason text is shown unchanged.
        return runCatching {
            OffsetDateTime.parse(motif)
                .atZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("d MMMM 'à' HH'h'mm", Locale.FRANCE))
        }.getOrElse { motif }
    }

    fun leverLaMiseAJour() {
        miseAJour = null
    }

    fun leverLaMaintenance() {
        maintenanceJusqua = null
        maintenanceMotif = ""
    }

    enum class Etat { AUCUN, MAINTENANCE, MISE_A_JOUR }
}
