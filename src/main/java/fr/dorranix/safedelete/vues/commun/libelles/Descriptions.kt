package fr.dorranix.safedelete.vues.commun.libelles

import fr.dorranix.api.texte
import fr.dorranix.ecrans.Detail
import fr.dorranix.ecrans.Rangee
import fr.dorranix.safedelete.etat.Statut
import fr.dorranix.safedelete.format.Duree
import fr.dorranix.safedelete.format.Taille
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.politique.Politique
import fr.dorranix.safedelete.verdicts.depouiller
import fr.dorranix.safedelete.verdicts.preuves
import fr.dorranix.safedelete.verdicts.preuvesParSource

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import org.json.JSONObject

/**
 * Locale.FRANCE keeps the month names in French whatever the device locale.
 */
private val JOUR = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.FRANCE)

/**
 * La fiche d'un média : genre, taille et date, ses condensats, le détail des
 * sources qui le détiennent, et l'explication du [motif] quand il diffère de
 * [motifImplicite].
 */
fun decrire(
    statut: Statut,
    media: Media,
    motif: String? = null,
    motifImplicite: String? = null,
): Rangee {
    val details = buildList {
        add(Detail("${media.genre.lisible} · ${Taille.lisible(media.taille)} · ${quandElleAEteVue(media.ajouteeLe)}"))
        media.condensats.forEach { (algo, valeur) -> add(Detail("$algo $valeur", retrait = 1)) }
        val etats = statut.etatsDe(media.id)
        val releves = preuvesParSource(statut.reponse)
        if (!etats.isNullOrEmpty()) {
            val politique = Politique.de(statut.politique)
            // The quorum tally is used only when it is coherent. Otherwise the counts fall back to
            // the proofs among the states and to the number of states.
            val depouillement = politique?.quorum?.let { depouiller(etats, it) }
                ?.takeIf { it.coherent }
            val combien = depouillement?.pour ?: preuves(etats)
            val membres = depouillement?.membres ?: etats.size
            // The required copies never exceed the members shown. For example, a policy demanding
            // 3 copies over 2 sources displays "2 exigée(s)" rather than an unreachable 3.
            val requis = (depouillement?.requis
                ?: politique?.copiesExigees
                ?: membres).coerceAtMost(membres)
            add(Detail("$combien/$membres source(s) le détiennent — $requis exigée(s)"))
            for (etat in etats) {
                val releve = releves?.get(etat.identite)
                add(
                    Detail(
                        "${etat.libelle} : ${etatLisible(etat.etat)}" +
                            quandLaSourceARegarde(releve),
                        retrait = 1,
                    ),
                )
                for (raison in raisonsDuTrou(releve)) {
                    add(Detail(raison, retrait = 2))
                }
            }
        }
        // The implicit motif is left out so that it is not repeated on every card.
        if (motif != null && motif != motifImplicite) add(Detail(explication(motif)))
    }
    return Rangee(
        titre = media.nom,
        valeur = Taille.lisible(media.taille),
        details = details,
    )
}

// Les raisons, en texte, que le relevé d'une source donne à son absence de
// relevé complet ; les entrées qui ne sont pas du texte sont ignorées.
private fun raisonsDuTrou(releve: JSONObject?): List<String> {
    if (releve == null) return emptyList()
    val raisons = releve.optJSONArray("raisons") ?: return emptyList()
    if (raisons.length() == 0) return emptyList()
    return (0 until raisons.length()).mapNotNull { indice ->
        when (val raison = raisons.opt(indice)) {
            is String -> raison
            else -> null
        }
    }
}

// Depuis quand la source a fait un relevé complet, ou ce qui l'en a empêchée.
private fun quandLaSourceARegarde(releve: JSONObject?): String = when {
    releve == null -> " · aucun relevé"
    // A missing or JSON-null "depuis_s" counts as no complete scan, not as a scan zero seconds
    // ago.
    !releve.isNull("depuis_s") -> " · relevé complet il y a " + Duree.lisible(releve.optInt("depuis_s"))
    else -> {
        val raison = releve.texte("absence_empechee_par")
        " · aucun relevé complet" + if (raison.isBlank()) "" else " ($raison)"
    }
}

/** Le statut d'un média réduit à sa ligne. */
fun resumer(statut: Statut, media: Media, motif: String? = null, motifImplicite: String? = null): Rangee {
    // enTraitement is tested first, so a media that is also in the queue shows "en cours…".
    val statutExterne = when (media.id) {
        statut.enTraitement -> "en cours…"
        in statut.fileDAttente -> "en attente"
        in statut.attendentLeSysteme -> "autorisation…"
        in statut.horsDAtteinte -> "hors d'atteinte"
        else -> null
    }
    // An external status always wins over the motif. A blank motif, or one equal to the implicit
    // motif, falls through to the date.
    val suffixe = statutExterne ?: motif
        ?.takeIf { it.isNotBlank() && it != motifImplicite }
        ?.let(::explication)
        ?: quandElleAEteVue(media.ajouteeLe)
    return Rangee(
        titre = media.nom,
        valeur = Taille.lisible(media.taille),
        details = listOf(Detail("${media.genre.lisible} · $suffixe")),
        apercu = media,
    )
}

// La date en toutes lettres, dans le fuseau local ; une date nulle ou négative
// est inconnue.
private fun quandElleAEteVue(secondes: Long): String = when {
    secondes <= 0 -> "date inconnue"
    else -> JOUR.withZone(ZoneId.systemDefault()).format(Instant.ofEpochSecond(secondes))
}
