/*
 * Runs a mass deletion by revalidating each candidate alone and acting on its issue: erased
 * directly, handed to the system for confirmation, or kept. Erased ids and pending orders build up
 * and are flushed at the end of each batch of `lot` examined media, and then once more after the
 * loop. A revalidation failure, a change in the server's policy fingerprint or an interruption
 * stops the loop. The counters gathered along the way feed the log line, the user message and the
 * ABOUTI or ECOURTE result.
 */
package fr.dorranix.safedelete.suppression

import android.util.Log
import fr.dorranix.safedelete.contrat.Contrats
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.politique.EmpreinteApprouvee
import fr.dorranix.safedelete.travaux.Besoin
import fr.dorranix.safedelete.travaux.Besoins
import fr.dorranix.safedelete.travaux.FinDuCorps
import fr.dorranix.safedelete.travaux.Rapporteur
import fr.dorranix.safedelete.travaux.Travail
import fr.dorranix.sommes.SommeMalFormee
import org.json.JSONException

/**
 * La suppression en masse : chaque candidate est revalidée seule, puis effacée, confiée au système
 * ou conservée. Les effacées sont retirées de l'inventaire et les ordres confiés au système par lots
 * de [lot].
 *
 * @param empreinteApprouvee L'empreinte de la politique que l'utilisateur a approuvée. Si la
 *   revalidation rencontre une autre empreinte, on s'arrête là, et le reste n'est pas examiné.
 */
class TravailDeCampagne(
    private val candidates: List<Media>,
    private val empreinteApprouvee: EmpreinteApprouvee,
    private val lot: Int,
    private val relecture: RelectureLocale,
    private val serveur: AvisDuServeur,
    private val effaceur: Effaceur,
    private val accordEnVigueur: AccordEnVigueur,
    private val retraitDeLInventaire: RetraitDeLInventaire,
    private val journal: String = "safedelete",
) : Travail {
    override val nom = NOM
    override val besoin: Besoin = Besoins.CAMPAGNE

    /**
     * Neither exception is caught here, so a throw ends the run without the final flushes below.
     */
    @Throws(SommeMalFormee::class, JSONException::class)
    override fun executer(rapporteur: Rapporteur): FinDuCorps {
        // supprimes counts only direct erasures; confies counts only orders already handed to the
        // system at a batch end.
        var supprimes = 0
        var examines = 0
        var confies = 0
        var modifies = 0
        var indisponibles = 0
        var refuses = 0
        var conservesHorsListe = 0
        var motifConservation: String? = null
        // Each is set only just before a break, and together they choose the final message and the
        // ECOURTE result.
        var panne: String? = null
        var empreinteVisee: String? = null
        // Les effacées en attente d'être retirées de l'inventaire — voir [publier].
        val passes = HashSet<Long>()
        // Les ordres que le système doit confirmer, confiés à chaque fin de lot.
        val aConfirmer = ArrayList<OrdreDEffacement>()

        // Candidates are handled in order, so a stop leaves every later candidate unexamined.
        for (media in candidates) {
            if (rapporteur.interrompu) break
            // Revalidating a one-element list ties each bilan to this media alone.
            val bilan = revalider(listOf(media), relecture, serveur, journal)

            // The failing media is neither acted on nor counted in examines.
            if (bilan.panne != null) {
                panne = bilan.panne
                break
            }

            // La règle du serveur n'est plus celle qui a été approuvée : on n'examine pas le reste.
            if (contratADerive(bilan.empreinteServeur, empreinteApprouvee.valeur)) {
                // An empty server fingerprint is not drift: with "a" approved, "" continues and
                // "b" stops.
                empreinteVisee = bilan.empreinteServeur
                break
            }

            // These are added before the outcome, which is why a later Conservee checks dejaCompte
            // to avoid counting the media twice.
            modifies += bilan.modifiees.size
            indisponibles += bilan.introuvables.size
            refuses += bilan.refusees.size

            when (val issue = Effacement.effacer(media, bilan, empreinteApprouvee, effaceur)) {
                is Issue.Effacee -> {
                    // The id waits in passes until the batch ends.
                    supprimes++
                    passes += media.id
                }
                is Issue.ConfirmationRequise -> {
                    aConfirmer += issue.ordre
                }
                is Issue.Conservee -> {
                    // Déjà compté comme modifié, non relu ou refusé : on ne le recompte pas.
                    if (!dejaCompte(media, bilan)) conservesHorsListe++
                    // Le premier motif donné reste.
                    if (motifConservation == null) motifConservation = issue.motif
                }
            }

            // Only media that reached an issue count, so examines stays below candidates.size
            // after any break.
            examines++
            if (examines % 25 == 1 || examines == candidates.size) {
                // Reports at the 1st, 26th, 51st… candidate and the last; with 60 candidates, at
                // 1, 26, 51 and 60.
                rapporteur.dire("revérification $examines/${candidates.size}…")
            }

            // With lot 10 and 23 candidates, batches end at 10, 20 and 23.
            val finDeLot = examines % lot == 0 || examines == candidates.size
            if (finDeLot && passes.isNotEmpty()) {
                publier(passes)
                // Clearing after publishing keeps an id from being removed twice.
                passes.clear()
            }
            if (finDeLot) {
                if (aConfirmer.isNotEmpty()) {
                    confies += aConfirmer.size
                    // The fingerprint is read from accordEnVigueur at each hand-over, not from the
                    // constructor's value.
                    Suppressions.confierAuSysteme(
                        GESTE,
                        "Suppression en masse",
                        aConfirmer,
                        accordEnVigueur.empreinteApprouvee(),
                    )
                    aConfirmer.clear()
                }
                rapporteur.dire("$supprimes supprimé(s) sur $examines examiné(s)…")
            }
        }

        Log.i(
            journal,
            "suppression en masse : $supprimes effacé(s) et $confies confié(s) au système, sur " +
                "${candidates.size} — $modifies modifié(s) localement, $indisponibles non relu(s), " +
                "$refuses refusé(s) par le serveur, $conservesHorsListe conservé(s)" +
                (motifConservation?.let { " ($it)" } ?: "") +
                (panne?.let { ", ARRÊTÉE : $it" } ?: ""),
        )
        // Built before the final flushes, from the per-list counts only.
        val avance = detailDuBilan(modifies, indisponibles, refuses, conservesHorsListe, motifConservation)

        // Covers erasures from a partial batch, including when the loop broke early.
        if (passes.isNotEmpty()) {
            publier(passes)
            passes.clear()
        }
        // Counts the leftover orders before they are handed over below.
        val confiesAuTotal = confies + aConfirmer.size
        Suppressions.confierAuSysteme(
            GESTE,
            "Suppression en masse",
            aConfirmer,
            accordEnVigueur.empreinteApprouvee(),
        )

        // Checked in priority order: failure, then drift, then interruption, then hand-overs. With
        // 3 erased and 2 handed over, the detail follows the first part only.
        val message = when {
            panne != null ->
                "Arrêté après $supprimes suppression(s)$avance : revalidation impossible ($panne). " +
                    "Rien n'a été effacé sans contrôle."
            empreinteVisee != null ->
                "Arrêté après $supprimes suppression(s)$avance : la politique du serveur a changé depuis " +
                    "le lancement, et le reste n'a pas été examiné sous une règle que vous n'avez pas approuvée. " +
                    Contrats.lisible(empreinteApprouvee.valeur, empreinteVisee).joinToString(" ") +
                    " Relisez la politique, approuvez-la, et relancez."
            rapporteur.interrompu ->
                "Campagne interrompue après $supprimes suppression(s)$avance. " +
                    "Ce qui est parti l'a été après ses deux contrôles."
            confiesAuTotal > 0 ->
                (if (supprimes > 0) "$supprimes supprimé(s)$avance. " else "") +
                    "$confiesAuTotal fichier(s) revérifié(s)" + (if (supprimes > 0) "" else avance) +
                    " — le système confirme la suppression."
            else -> "$supprimes supprimé(s)$avance."
        }
        rapporteur.dire(message)
        // A normal run through every candidate is the only way to return ABOUTI.
        return if (panne == null && empreinteVisee == null && !rapporteur.interrompu) {
            FinDuCorps.ABOUTI
        } else {
            FinDuCorps.ECOURTE
        }
    }

    /** Retire de l'inventaire les médias effacés. */
    @Throws(JSONException::class)
    private fun publier(parties: Set<Long>) {
        // Returns early on an empty set, so retirer never receives one.
        if (parties.isEmpty()) return
        retraitDeLInventaire.retirer(parties)
    }

    companion object {
        const val GESTE = "geste:campagne"
        const val NOM = "suppression en masse"

        /** Vrai si le serveur a montré une empreinte, et qu'elle diffère de celle approuvée. */
        internal fun contratADerive(empreinteServeur: String, mandat: String): Boolean =
            empreinteServeur.isNotEmpty() && empreinteServeur != mandat

        /**
         * Matches by id; refusees holds pairs whose first element is the media.
         */
        private fun dejaCompte(media: Media, bilan: Revalidation): Boolean =
            bilan.modifiees.any { it.id == media.id } ||
                bilan.introuvables.any { it.id == media.id } ||
                bilan.refusees.any { it.first.id == media.id }

        /**
         * Each non-zero count adds a ", …" clause in a fixed order, and all zeros give an empty
         * string. For example (0, 1, 0, 2, "x") gives ", 1 non relu(s) — disparu(s) ou modifié(s),
         * 2 conservé(s) — x".
         */
        internal fun detailDuBilan(
            modifiees: Int,
            introuvables: Int,
            refusees: Int,
            conservees: Int,
            motif: String?,
        ): String = buildString {
            if (modifiees > 0) append(", $modifiees modifié(s) depuis l'examen")
            if (introuvables > 0) append(", $introuvables non relu(s) — disparu(s) ou modifié(s)")
            if (refusees > 0) append(", $refusees dont la sauvegarde n'est plus prouvée")
            // The reason appears only next to the kept count.
            if (conservees > 0) append(", $conservees conservé(s)" + (motif?.let { " — $it" } ?: ""))
        }
    }
}
