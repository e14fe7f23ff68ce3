/*
 * Presents the tasks from Taches as a page of rows. The count, empty message, header and rows each
 * re-read Taches.toutes() when they are called. The header summarises how many tasks are running
 * and how many wait on the user. Each row shows one task with its details and at most two actions,
 * each of which calls cadre.gestes.agirSurTache with the task key.
 */
package fr.dorranix.safedelete.vues.taches

import fr.dorranix.ecrans.Detail
import fr.dorranix.ecrans.Rangee
import fr.dorranix.safedelete.taches.EtatDeTache
import fr.dorranix.safedelete.taches.Tache
import fr.dorranix.safedelete.taches.Taches
import fr.dorranix.safedelete.vues.contrat.Cadre
import fr.dorranix.safedelete.vues.contrat.Vue

/**
 * La table des tâches : **une page où tout ce qui se passe, et tout ce qui attend, est au même
 * endroit** — et où l'une comme l'autre se mène.
 *
 * Les tâches viennent d'[fr.dorranix.safedelete.taches.Taches].
 */
object VueTaches : Vue {

    override val nom = "Tâches"

    override val laListeSeRemplitPendantUnScan = false

    override fun compte(cadre: Cadre): Int? = Taches.combien

    /**
     * Null as soon as at least one task exists.
     */
    override fun messageVide(cadre: Cadre) =
        if (Taches.toutes().isEmpty()) "Rien ne tourne, et rien n'attend." else null

    override fun entete(cadre: Cadre): String {
        val toutes = Taches.toutes()
        if (toutes.isEmpty()) return "Cette page se remplit dès qu'un travail part — un scan, " +
                "un relevé, une suppression — et vous pouvez l'arrêter d'ici."

        // Example: three tasks, one EN_COURS and two ATTEND_VOUS, give the total line, then "1 en
        // cours.", then the warning line. A zero count leaves out its line.
        val enCours = toutes.count { it.etat == EtatDeTache.EN_COURS }
        val attendent = toutes.count { it.etat == EtatDeTache.ATTEND_VOUS }

        return buildString {
            append("Ce qui a lieu et ce qui est planifié — ${toutes.size}.")
            if (enCours > 0) append("\n$enCours en cours.")
            if (attendent > 0) append(
                "\n⚠ $attendent n'avancera(ont) PAS sans vous — voir ci-dessous."
            )
        }
    }

    override fun elements(cadre: Cadre): List<Any> = Taches.toutes()

    override fun rangee(cadre: Cadre, element: Any): Rangee {
        // Only safe for elements returned by elements(), which are all Tache; any other type
        // throws ClassCastException.
        val tache = element as Tache
        val details = mutableListOf<Detail>()
        // Details keep the order description, awaited item, done item, and blank text adds no
        // line.
        if (tache.detail.isNotBlank()) details.add(Detail(tache.detail))
        tache.attend?.let { details.add(Detail("⏳ attend : $it")) }
        if (tache.fait.isNotBlank()) details.add(Detail("✓ ${tache.fait}"))

        // Le premier geste de la tâche se pose avec `avec`, le second avec `etAussi`.
        var r = Rangee(
            titre = "${marque(tache.etat)} ${tache.libelle}",
            details = details,
        )
        // Only the first two actions get a button and any further actions are not shown; the key
        // paired with each gesture identifies that button.
        tache.actions.getOrNull(0)?.let { geste ->
            r = r.avec(geste.libelle, tache.cle to geste) {
                cadre.gestes.agirSurTache(tache.cle, geste)
            }
        }
        tache.actions.getOrNull(1)?.let { geste ->
            r = r.etAussi(geste.libelle, tache.cle to geste) {
                cadre.gestes.agirSurTache(tache.cle, geste)
            }
        }
        return r
    }

    /**
     * The when is exhaustive, so a new EtatDeTache value will not compile until it has a mark
     * here.
     */
    private fun marque(etat: EtatDeTache) = when (etat) {
        EtatDeTache.EN_COURS -> "▶"
        EtatDeTache.EN_ATTENTE -> "⏳"
        EtatDeTache.ATTEND_VOUS -> "⚠"
    }

    /**
     * entete returns at most three lines: the total, the running count and the waiting warning.
     */
    override fun lignesDEntete(cadre: Cadre): Int = 3
}
