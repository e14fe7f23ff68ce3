package fr.dorranix.safedelete.vues.commun.actions

import fr.dorranix.ecrans.Sens
import fr.dorranix.safedelete.etat.Geste
import fr.dorranix.safedelete.etat.VoieLongue
import fr.dorranix.safedelete.vues.contrat.Action
import fr.dorranix.safedelete.vues.contrat.Cadre

/**
 * L'action de scan selon l'état de la voie longue : lancer un scan quand elle est
 * libre, sinon arrêter le scan ou la suppression en cours.
 */
fun actionDeScan(cadre: Cadre): Action = when (cadre.statut.voieLongue) {
    // Gestures run only when the action is triggered, reading cadre.gestes then, not when the
    // action is built.
    VoieLongue.LIBRE -> Action(
        libelle = "Rescanner le téléphone",
        geste = Geste.SCANNER,
        cout = "lit et hache CHAQUE fichier : c'est long, et ça chauffe. Il continue si vous quittez l'application."
    ) { cadre.gestes.examiner() }
    // Both busy states stop through the same arreter(); only the label differs.
    VoieLongue.SCAN -> Action("Arrêter le scan", Geste.ARRETER, nature = Sens.ARRET) { cadre.gestes.arreter() }
    VoieLongue.CAMPAGNE -> Action("Arrêter la suppression", Geste.ARRETER, nature = Sens.ARRET) { cadre.gestes.arreter() }
}
