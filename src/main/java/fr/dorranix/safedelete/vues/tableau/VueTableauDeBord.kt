/*
 * Presents the dashboard as a Vue. Its sections come from the status, fed with the policy, the
 * task counts and the ban state. Both the summary facts and the list rows are derived from those
 * sections. The list puts each section before its measures, and rangee turns sections into
 * subheadings and measures into toned rows.
 */
package fr.dorranix.safedelete.vues.tableau

import fr.dorranix.ecrans.Detail
import fr.dorranix.ecrans.Fait
import fr.dorranix.ecrans.Rangee
import fr.dorranix.ecrans.Ton
import fr.dorranix.safedelete.etat.Mesure
import fr.dorranix.safedelete.etat.Sante
import fr.dorranix.safedelete.etat.Section
import fr.dorranix.safedelete.etat.tableauDeBord
import fr.dorranix.safedelete.format.Duree
import fr.dorranix.safedelete.politique.Politique
import fr.dorranix.safedelete.politique.redondante
import fr.dorranix.safedelete.taches.EtatDeTache
import fr.dorranix.safedelete.taches.Taches
import fr.dorranix.safedelete.vues.contrat.Cadre
import fr.dorranix.safedelete.vues.contrat.Vue

/**
 * Le tableau de bord : ce que l'application en sait.
 */
object VueTableauDeBord : Vue {
    override val laListeSeRemplitPendantUnScan = false

    override val nom = "Tableau de bord"
    override val nomCourt = "Tableau"

    /**
     * Four is the largest number of facts that faits can add: the two counts always shown,
     * Fonctionnel when non-zero, and the age when known.
     */
    override val faitsReserves = 4

    override fun entete(cadre: Cadre) = "L'état de ce que l'application sait du système."

    /**
     * La synthèse : le nombre de mesures par santé, plutôt que toutes les
     * mesures à parcourir. Les tons sont ceux des mesures.
     */
    override fun faits(cadre: Cadre): List<Fait> {
        // Counts cover the measures of every section, and only ROUGE, ORANGE and VERT are tallied,
        // so NEUTRE measures never appear in the summary.
        val mesures = sections(cadre).flatMap { it.mesures }
        return buildList {
            fun ajouter(libelle: String, sante: Sante, montrerSiVide: Boolean) {
                val combien = mesures.count { it.sante == sante }
                if (combien > 0 || montrerSiVide) {
                    // A zero count shows in the DISCRET tone rather than its health's tone; for
                    // example, no red measures gives "Ne marche pas" 0 in that tone.
                    add(Fait(libelle, combien.toString(), if (combien > 0) sante.ton() else Ton.DISCRET))
                }
            }
            // Les familles qui annoncent quelque chose se lisent toujours,
            // même à zéro.
            ajouter("Ne marche pas", Sante.ROUGE, montrerSiVide = true)
            ajouter("Dégradé", Sante.ORANGE, montrerSiVide = true)
            ajouter("Fonctionnel", Sante.VERT, montrerSiVide = false)
            cadre.statut.ageVerdicts?.let {
                add(Fait("État lu il y a", Duree.lisible(it)))
            }
        }
    }

    private fun sections(cadre: Cadre): List<Section> {
        val s = cadre.statut
        val politique = s.politique
        // When p is null, the fallbacks below pass zero sources, zero maximum scan age, and null
        // copies.
        val p = Politique.de(politique)
        return s.tableauDeBord(
            banni = s.banni,
            taches = Taches.combien,
            attendentLUtilisateur = Taches.toutes()
                .count { it.etat == EtatDeTache.ATTEND_VOUS },
            sources = p?.nbSources ?: 0,
            copiesMinimum = p?.copiesExigees,
            ageMaxScan = p?.ageMaxScan ?: 0,
            redondanceSuffisante = politique?.let { redondante(it) },
        )
    }

    /**
     * A section with two measures yields three elements: the section first, then both measures in
     * order.
     */
    override fun elements(cadre: Cadre): List<Any> =
        sections(cadre).flatMap { section -> listOf(section, *section.mesures.toTypedArray()) }

    override fun rangee(cadre: Cadre, element: Any): Rangee = when (element) {
        // Une section devient un intertitre.
        is Section -> Rangee.intertitre(element.titre)
        else -> {
            // The cast holds because elements only yields Sections and Mesures.
            val mesure = element as Mesure
            Rangee(
                titre = mesure.cle,
                valeur = mesure.valeur,
                tonDuTitre = mesure.sante.ton(),
                details = if (mesure.precision.isBlank()) emptyList()
                else listOf(Detail(mesure.precision, retrait = 1)),
            )
        }
    }
}

/**
 * Le verdict d'une mesure, traduit en ton de l'écran.
 */
internal fun Sante.ton(): Ton = when (this) {
    // No else branch is present, so a new Sante value needs its own case here.
    Sante.VERT -> Ton.VA_BIEN
    Sante.ORANGE -> Ton.A_REGARDER
    Sante.ROUGE -> Ton.NE_VA_PAS
    Sante.NEUTRE -> Ton.NEUTRE
}
