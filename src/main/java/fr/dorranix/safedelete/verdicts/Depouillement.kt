package fr.dorranix.safedelete.verdicts

import fr.dorranix.safedelete.modele.Media
import fr.dorranix.sommes.Cle
import org.json.JSONObject

/**
 * Each refused media carries its reason, such as « sans_condensat », « sans_verdict » or the
 * response's motif.
 */
internal class Depouillement(val gardees: List<Media>, val refusees: List<Pair<Media, String>>)

/**
 * Dépouille une réponse : les satisfaites sont gardées, les autres portent leur motif.
 * Un média sans condensat ou sans verdict est refusé.
 */
internal fun depouiller(reponse: JSONObject, fraiches: List<Media>): Depouillement {
    // A blank composed key counts as having no hash, and that media is refused without a lookup.
    val (avecCle, sansCle) = fraiches.partition { Cle.composer(it.condensats).isNotBlank() }
    // Media sharing a key all receive that key's verdict.
    val parCle = avecCle.groupBy { Cle.composer(it.condensats) }
    val gardees = mutableListOf<Media>()
    val refusees = sansCle.map { it to "sans_condensat" }.toMutableList()
    val couverts = HashSet<String>()   // ids des médias ayant reçu un verdict

    lireLesVerdicts(reponse, parCle).forEach { verdict ->
        couverts += verdict.media.id.toString()
        if (verdict.satisfaite) gardees += verdict.media else refusees += verdict.media to verdict.motif
    }
    // Every keyed media that got no verdict is refused, so each entry of fraiches lands in one of
    // the two lists.
    parCle.values.flatten().filter { it.id.toString() !in couverts }.forEach { refusees += it to "sans_verdict" }

    return Depouillement(gardees, refusees)
}
