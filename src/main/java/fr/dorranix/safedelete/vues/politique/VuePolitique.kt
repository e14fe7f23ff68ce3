/*
 * Renders the security policy screen: a header about its approval state, up to three age facts,
 * and rows describing each required source, the freshness rule and the redundancy summary. It also
 * offers an approve or withdraw action. Everything is read from cadre.statut on each call, and
 * nothing is stored between calls. elements builds each row as a list of strings, and rangee turns
 * that list back into a row, with the first string as the title and the rest as indented details.
 */
package fr.dorranix.safedelete.vues.politique

import fr.dorranix.api.texte
import fr.dorranix.ecrans.Detail
import fr.dorranix.ecrans.Fait
import fr.dorranix.ecrans.Rangee
import fr.dorranix.ecrans.Sens
import fr.dorranix.safedelete.etat.Geste
import fr.dorranix.safedelete.format.Duree
import fr.dorranix.safedelete.politique.Politique
import fr.dorranix.safedelete.politique.redondance
import fr.dorranix.safedelete.politique.verdictRedondance
import fr.dorranix.safedelete.vues.contrat.Action
import fr.dorranix.safedelete.vues.contrat.Cadre
import fr.dorranix.safedelete.vues.contrat.Vue

object VuePolitique : Vue {

    override val nom = "Politique"
    override val laListeSeRemplitPendantUnScan = false
    /**
     * Matches faits, which adds at most three facts: the source count, the oldest verification and
     * the local scan age.
     */
    override val faitsReserves = 3

    override fun entete(cadre: Cadre): String = when {
        // Without a policy, only the refresh hint is shown. Otherwise the second line separates
        // three cases: an approved policy, a stale approval (not approved, but a date remains) and
        // a policy never approved.
        cadre.statut.politique == null ->
            "La politique n'a pas encore été lue. « Rafraîchir » l'interroge."
        else ->
            "Ce que cet appareil EXIGE avant d'autoriser une suppression.\n" +
                if (cadre.statut.politiqueApprouvee)
                    "Approuvée le ${cadre.statut.dateApprobation}."
                else if (cadre.statut.dateApprobation.isNotBlank())
                    "APPROBATION PÉRIMÉE : la politique a changé depuis votre " +
                        "accord du ${cadre.statut.dateApprobation}. Relisez-la et " +
                        "approuvez de nouveau."
                else
                    "NON APPROUVÉE : aucune suppression n'est possible."
    }

    override fun faits(cadre: Cadre): List<Fait> {
        val out = mutableListOf<Fait>()
        cadre.statut.politique?.let { pol ->
            val politique = Politique(pol)
            // The plural is used only above one: 1 gives 1 source, 3 gives 3 sources.
            out += Fait("Sources exigées", "${politique.nbSources} source" +
                if (politique.nbSources > 1) "s" else "")
        }
        cadre.statut.ageVerdicts?.let {
            out += Fait("Vérification la plus ancienne", Duree.lisible(it))
        }
        // A negative age is skipped, while zero is still shown.
        if (cadre.statut.ageScanLocal >= 0) {
            out += Fait("Âge du scan local", Duree.lisible(cadre.statut.ageScanLocal))
        }
        return out
    }

    override fun elements(cadre: Cadre): List<Any> {
        // If no policy has been read yet, the list is empty, so no source or redundancy rows
        // appear.
        val pol = cadre.statut.politique ?: return emptyList()
        val p = Politique(pol)
        val out = mutableListOf<Any>()
        for (src in p.sourcesLisibles) {
            val cle = "${src.texte("crawler")}/${src.texte("backend")}"
            // Preuve renvoyée par le serveur pour ce couple crawler/backend.
            val preuve = cadre.statut.reponse?.optJSONObject("preuve")
                ?.optJSONObject(cle)
            // A missing proof or a null depuis_s reads as no full scan. Otherwise depuis_s is
            // shown as a duration and sans_preuve as the count of files without a fingerprint,
            // with optInt giving 0 for missing keys.
            out.add(listOf(
                "• ${src.texte("backend")}",
                "    ↳ relevé par ${src.texte("crawler")}",
                if (preuve == null || preuve.isNull("depuis_s")) {
                    "       aucun relevé complet pour cette source"
                } else "       relevé complet il y a " +
                    "${Duree.lisible(preuve.optInt("depuis_s").toLong())} · " +
                    "${preuve.optInt("sans_preuve")} fichier(s) sans empreinte",
            ))
        }
        out.add(listOf(
            "• fraîcheur exigée",
            "    ↳ un scan de plus de ${Duree.lisible(p.ageMaxScan)} " +
                "fait REFUSER, il ne fait pas répondre à vide",
        ))

        val r = redondance(pol)
        out.add(listOf(
            "• redondance",
            "    ↳ ${r.copies} preuve(s) exigée(s)",
            "       ${r.instances} serveur(s) distinct(s)",
            "       ${r.typesBackend} type(s) de backend",
            "       ${r.typesCrawler} type(s) de crawler",
            "    ↳ ${verdictRedondance(pol)}",
        ))
        return out
    }

    @Suppress("UNCHECKED_CAST")
    override fun rangee(cadre: Cadre, element: Any): Rangee {
        // The cast holds because elements only adds lists of strings, each with at least two
        // lines, so first() always finds a title.
        val lignes = element as List<String>
        return Rangee(
            titre = lignes.first(),
            details = lignes.drop(1).map { Detail(it, retrait = 1) },
        )
    }

    /**
     * There are always two actions. The second switches with the approval state but uses
     * Geste.APPROUVER in both directions.
     */
    override fun actions(cadre: Cadre) = listOf(
        Action("Relire la politique", Geste.RELIRE_LA_POLITIQUE) {
            cadre.gestes.rafraichirLaPolitique()
        },
        if (cadre.statut.politiqueApprouvee)
            Action("Retirer mon approbation", Geste.APPROUVER, Sens.ARRET) {
                cadre.gestes.retirerApprobation()
            }
        else
            Action("Approuver cette politique", Geste.APPROUVER, Sens.AFFIRMATIF) {
                cadre.gestes.approuver()
            },
    )
}
