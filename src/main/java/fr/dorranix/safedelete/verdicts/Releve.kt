package fr.dorranix.safedelete.verdicts

import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.travaux.Chantiers
import fr.dorranix.safedelete.travaux.Travail
import org.json.JSONObject

/**
 * Lance le relevé des verdicts comme [TravailDeReleve] confié à [Chantiers] ; chaque lot reçu est
 * remis à [ReceptionDeLot] sur le fil principal, et la progression est rendue au [Rapport].
 */
class Releve(
    private val serveur: () -> ServeurDesVerdicts,
    private val surFilPrincipal: (() -> Unit) -> Unit,
    private val rapport: Rapport,
    private val reception: ReceptionDeLot,
) {

    /**
     * Construit le travail de relevé. [fusionner] à faux (défaut) : le relevé remplace les
     * verdicts existants.
     */
    fun travailPour(
        empreintes: List<Media>,
        tailleDeLot: Int,
        fusionner: Boolean = false,
    ): Travail =
        TravailDeReleve(serveur, surFilPrincipal, rapport, reception, empreintes, tailleDeLot, !fusionner)

    /**
     * Returns false without calling debut when Chantiers refuses the job; the start is reported
     * only once the job is accepted.
     */
    fun lancer(empreintes: List<Media>, tailleDeLot: Int, fusionner: Boolean = false): Boolean {
        val travail = travailPour(empreintes, tailleDeLot, fusionner)
        if (!Chantiers.lancerVerdicts(travail)) return false
        // remplace is the same negation of fusionner that travailPour hands to the job, so debut
        // and fin receive the same flag.
        rapport.debut(empreintes.size, remplace = !fusionner)
        if (!fusionner) rapport.dire("réinterrogation du serveur sur ${empreintes.size} empreinte(s)…")
        return true
    }

    /** Rapport de progression du relevé. */
    interface Rapport {
        fun debut(total: Int, remplace: Boolean)
        fun dire(quoi: String)
        fun fin(echec: Throwable?, remplace: Boolean, empreintes: List<Media>)
        fun politiqueLue(politique: JSONObject?)
    }
}
