/*
 * Shows two fixed rows, one for the local inventory on the phone and one for the server's
 * verdicts, each with its own way of being rebuilt. Two private string keys act as the list
 * elements, and rangee picks the row text by comparing against them. Every value shown comes from
 * the frame's status at render time. The actions offer a verdict refresh through the frame's
 * gestures and the shared scan action.
 */
package fr.dorranix.safedelete.vues.inventaire

import fr.dorranix.ecrans.Rangee
import fr.dorranix.safedelete.etat.Geste
import fr.dorranix.safedelete.format.Duree
import fr.dorranix.safedelete.format.Taille
import fr.dorranix.safedelete.vues.commun.actions.actionDeScan
import fr.dorranix.safedelete.vues.contrat.Action
import fr.dorranix.safedelete.vues.contrat.Cadre
import fr.dorranix.safedelete.vues.contrat.Vue

/** L'inventaire, en deux lignes distinctes : le local même, le verdict serveur. */
object VueInventaire : Vue {
    override val nom = "Inventaire"
    override val laListeSeRemplitPendantUnScan = false
    /**
     * These constants are the element identities: elements returns them, and rangee tests equality
     * against LOCAL.
     */
    private const val LOCAL = "local"
    private const val VERDICTS = "verdicts"

    override fun entete(cadre: Cadre): String =
        "Ce que l'application connaît, et ce qu'il faut pour le refaire.\n" +
                "Les deux se refont séparément, et ils ne coûtent pas la même chose."

    /**
     * The order of this list sets the order of the rows: local first, then verdicts.
     */
    override fun elements(cadre: Cadre): List<Any> = listOf(LOCAL, VERDICTS)

    override fun rangee(cadre: Cadre, element: Any): Rangee {
        val statut = cadre.statut
        // Any element not equal to LOCAL, VERDICTS included, falls through to the verdicts row.
        return if (element == LOCAL) {
            // A negative ageScanLocal reads as "no scan recorded"; otherwise it is truncated to
            // Int before Duree.lisible formats it.
            Rangee(
                listOf(
                    "• L'INVENTAIRE LOCAL — ce que contient ce téléphone",
                    "    ↳ ${statut.empreintesEnMagasin} empreinte(s) calculée(s)",
                    "    ↳ ${
                        if (statut.ageScanLocal < 0) {
                            "aucun scan enregistré"
                        } else {
                            "dernier scan il y a ${
                                Duree.lisible(
                                    statut.ageScanLocal.toInt(),
                                )
                            }"
                        }
                    }",
                    "    ↳ le refaire lit et hache CHAQUE fichier : c'est long, et ça chauffe. " +
                            "Il continue si vous quittez l'application.",
                ),
            )
        } else {
            // A blank passeLe reads as "no examination". The size suffix appears only when the
            // summed taille is above zero, so an empty list or all-zero sizes shows the count
            // alone.
            Rangee(
                listOf(
                    "• LES VERDICTS — ce que le serveur dit de ces empreintes",
                    "    ↳ ${if (statut.passeLe.isBlank()) "aucun examen" else "dernier examen à ${statut.passeLe}"}",
                    "    ↳ ${statut.supprimables.size} prouvé(s) sauvegardé(s)${
                        statut.supprimables.sumOf {
                            it.taille
                        }.takeIf { it > 0 }?.let { " — ${Taille.lisible(it)}" } ?: ""
                    }",
                    "    ↳ le refaire ne touche pas au téléphone : quelques secondes.",
                ),
            )
        }
    }

    /**
     * The first action calls cadre.gestes.reinterroger() under Geste.REINTERROGER; the second is
     * the scan action built by the frame's actionDeScan extension.
     */
    override fun actions(cadre: Cadre): List<Action> =
        listOf(
            Action("Rafraîchir les verdicts", Geste.REINTERROGER) { cadre.gestes.reinterroger() },
            cadre.actionDeScan(),
        )
}
