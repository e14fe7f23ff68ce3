package fr.dorranix.safedelete.suppression

import android.util.Log
import fr.dorranix.safedelete.contrat.Contrats
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.politique.empreintePolitique
import fr.dorranix.safedelete.verdicts.depouiller
import java.util.concurrent.CancellationException

/**
 * Bilan de la revalidation d'un lot de médias auprès du serveur.
 *
 * [empreinteServeur] est l'empreinte de la politique sous laquelle le serveur
 * a rendu son verdict.
 */
class Revalidation(
    val gardees: List<Media>,
    val modifiees: List<Media>,
    val introuvables: List<Media>,
    val refusees: List<Pair<Media, String>>,
    val panne: String?,
    val empreinteServeur: String,
)

/**
 * Relit le lot, interroge le serveur sur ce qui a été relu à l'identique, et rend le bilan :
 * gardées, modifiées, non relues, refusées, la panne éventuelle et l'empreinte de la politique
 * du serveur. La politique reçue est retenue auprès de [Contrats] avec son empreinte.
 */
fun revalider(
    candidates: List<Media>,
    relecture: RelectureLocale,
    serveur: AvisDuServeur,
    journal: String = "safedelete",
    progres: (examine: Int, total: Int) -> Unit = { _, _ -> },
): Revalidation {
    // Each candidate lands in exactly one of these three lists; only `relus` goes on to the
    // server.
    val relus = mutableListOf<Media>()
    val modifies = mutableListOf<Media>()
    val absents = mutableListOf<Media>()

    // Progress is reported before each re-read and counts from 1, so the first call is (1, total).
    candidates.forEachIndexed { index, candidate ->
        progres(index + 1, candidates.size)
        val frais = relecture.relire(candidate)
        when {
            frais == null -> {
                Log.i(journal, "revérification ${candidate.nom} : NON RELUE")
                absents += candidate
            }
            // The candidate keeps the hashes recorded at examination. Any difference means the
            // file changed since then, so it is held back and never sent to the server.
            frais.condensats != candidate.condensats -> {
                Log.i(journal, "revérification ${candidate.nom} : ÉCART — non supprimée")
                modifies += candidate
            }
            else -> relus += frais
        }
    }

    // If nothing was re-read unchanged, the server is not queried. The fingerprint stays empty, so
    // the campaign's drift check cannot fire on this result.
    if (relus.isEmpty()) {
        return Revalidation(
            empreinteServeur = "",
            gardees = emptyList(),
            modifiees = modifies,
            introuvables = absents,
            refusees = emptyList(),
            panne = null,
        )
    }

    val reponse = try {
        serveur.interroger(relus)
    } catch (e: InterruptedException) {
        // L'interruption n'est pas une panne du serveur : on rétablit le drapeau et on la relève.
        Thread.currentThread().interrupt()
        throw e
    } catch (e: CancellationException) {
        // L'annulation est relevée telle quelle : on n'en tire pas une panne.
        throw e
    } catch (e: Exception) {
        // Any other failure becomes a `panne` with an empty `gardees`, so nothing is deleted on a
        // missing verdict.
        Log.e(journal, "revalidation serveur impossible", e)
        return Revalidation(
            empreinteServeur = "",
            gardees = emptyList(),
            modifiees = modifies,
            introuvables = absents,
            refusees = emptyList(),
            panne = "${e.javaClass.simpleName} : ${e.message}",
        )
    }

    val depouillement = depouiller(reponse, relus)

    Log.i(
        journal,
        "revalidation : ${depouillement.gardees.size} gardée(s), ${modifies.size} modifiée(s), " +
            "${absents.size} non relue(s), ${depouillement.refusees.size} refusée(s) par le serveur",
    )

    // L'empreinte de la politique sous laquelle le serveur vient de répondre.
    val politique = reponse.optJSONObject("politique")
    // The policy is retained only after a successful server reply; the earlier returns leave
    // `Contrats` untouched.
    val empreinteServeur = empreintePolitique(politique)
    Contrats.retenir(politique, empreinteServeur)

    return Revalidation(
        empreinteServeur = empreinteServeur,
        gardees = depouillement.gardees,
        modifiees = modifies,
        introuvables = absents,
        refusees = depouillement.refusees,
        panne = null,
    )
}
