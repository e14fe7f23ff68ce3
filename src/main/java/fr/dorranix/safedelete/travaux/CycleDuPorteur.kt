package fr.dorranix.safedelete.travaux

import android.util.Log

/**
 * La part d'un porteur qui tient au CYCLE DE VIE plutôt qu'au TRAVAIL.
 */
class CycleDuPorteur(private val chantier: Chantier<*>) {

    /** L'identifiant du dernier démarrage reçu ; -1 tant qu'aucun n'est arrivé. */
    @Volatile private var dernierDemarrage: Int = -1

    /**
     * Android demande le DÉMARRAGE du service. Sur un arrêt, le chantier est interrompu, et le porteur
     * ne reste que si un travail attend ou court encore.
     */
    fun demarrageRecu(id: Int, arret: Boolean): Consigne {
        dernierDemarrage = id
        return if (arret) {
            chantier.interrompre()
            // Interruption comes first; the carrier stays only while work is queued or running, so
            // that work can reach its boundary.
            if (chantier.enAttenteOuEnCours) Consigne.LAISSER_FINIR else Consigne.SE_FERMER
        } else {
            Consigne.PORTER
        }
    }

    /**
     * L'identifiant du dernier démarrage si le service peut partir — l'observateur du porteur est
     * alors décroché —, null tant qu'un travail attend ou court.
     */
    fun finDuPortage(): Int? {
        // Read before the check, so a start arriving afterwards yields the older id, never a newer
        // one paired with a stale idle answer.
        val dernier = dernierDemarrage
        if (chantier.enAttenteOuEnCours) return null
        // Unhooked only once idle, so texts from running work still reach the carrier.
        chantier.observateurDuPorteur = null
        return dernier
    }

    /**
     * Android a refusé le premier plan : le travail de la voie est abandonné.
     */
    fun premierPlanRefuse(raison: Throwable) {
        Log.e("safedelete", "premier plan refusé", raison)
        chantier.abandonner("Android a refusé le premier plan (${raison.javaClass.simpleName})")
    }

    /**
     * Relaie à [annonce] les textes que le chantier donne au porteur.
     */
    fun annoncerA(annonce: (texte: String) -> Unit) {
        chantier.observateurDuPorteur = { texte, _ -> annonce(texte) }
    }

    enum class Consigne { PORTER, SE_FERMER, LAISSER_FINIR }
}
