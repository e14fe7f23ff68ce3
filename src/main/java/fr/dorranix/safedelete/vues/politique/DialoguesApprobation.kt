/*
 * Builds the confirmation dialogs for the security policy: approving it, warning about single
 * points of failure, withdrawing approval, and refusing a policy change. Each function turns its
 * inputs into a Question with a title, a body text and a button label. Each also passes its alors
 * callback on as faire, so the caller decides what happens on consent. The two builders that take
 * a policy either wrap the raw JSON in Politique or pass it to redondance, and read the sources,
 * required copies and maximum scan age from there.
 */
package fr.dorranix.safedelete.vues.politique

import fr.dorranix.api.texte
import fr.dorranix.ecrans.Sens
import fr.dorranix.safedelete.format.Duree
import fr.dorranix.safedelete.politique.Politique
import fr.dorranix.safedelete.politique.redondance
import fr.dorranix.safedelete.politique.redondante
import fr.dorranix.safedelete.vues.questions.Question

import org.json.JSONObject

/**
 * The body lists one line per readable source, written as crawler / backend, and states the
 * maximum scan age in readable form.
 */
fun questionDApprobation(pol: JSONObject, alors: () -> Unit): Question {
    val p = Politique(pol)
    val sources = p.sourcesLisibles.joinToString("\n") {
        "  · ${it.texte("crawler")} / ${it.texte("backend")}"
    }
    val dureeLisible = Duree.lisible(p.ageMaxScan)
    val nbSources = p.nbSources
    val copies = p.copiesExigees
    // When the required copies reach or exceed the source count, every source is required. For
    // example, 3 of 3 gives all sources, while 2 of 3 gives at least 2 of these 3 sources.
    val mode = if (copies >= nbSources) "TOUTES ces sources"
        else "au moins $copies de ces $nbSources sources"

    return Question(
        "Êtes-vous d'accord avec cette politique de sécurité ?",
        "Un fichier ne sera proposé à la suppression que s'il est présent sur " +
            "$mode :\n\n$sources\n\navec un scan de moins de $dureeLisible.\n\n" +
            "Tant que vous n'approuvez pas, aucune suppression n'est possible.",
        "Je suis d'accord",
        faire = alors,
    )
}

/**
 * L'avertissement EXPLICITE d'un point de défaillance unique.
 *
 * Renvoie null lorsque la politique est déjà redondante.
 */
fun questionDeRedondance(pol: JSONObject, alors: () -> Unit): Question? {
    if (redondante(pol)) return null

    // Each redundancy measure below 2 adds its own bullet. For example, copies 1 with two servers,
    // two backend types and two crawler types yields only the single-proof bullet. The
    // duplicate-backend bullet is added whenever doublons is non-empty.
    val r = redondance(pol)
    // On nomme CHAQUE problème.
    val problemes = buildString {
        if (r.doublons.isNotEmpty()) append(
            "\n• deux sources désignent le MÊME backend : on y scanne deux fois la même chose",
        )
        if (r.copies < 2) append(
            "\n• une seule preuve est exigée avant d'effacer (copies_minimum = ${r.copies})",
        )
        if (r.instances < 2) append("\n• un seul serveur : rien ne peut le contredire")
        if (r.typesBackend < 2) append(
            "\n• un seul type de backend : un bogue de son client les frappe tous",
        )
        if (r.typesCrawler < 2) append(
            "\n• un seul type de crawler : un bogue du code de relevé frappe tout, " +
                "même à travers deux backends",
        )
    }

    return Question(
        "Attention",
        "Votre politique de sécurité a des points de défaillance unique :\n" +
            problemes +
            "\n\nUn seul système erroné peut donc provoquer des pertes : s'il se " +
            "trompe, rien ne le contredira, et des medias seront effacées alors " +
            "qu'elles ne sont pas sauvegardées.\n\n" +
            "Deux preuves, sur deux serveurs distincts, de types différents, " +
            "relevés par des codes différents : il faudrait alors que deux " +
            "systèmes indépendants se trompent ensemble.",
        "J'accepte ce risque",
        faire = alors,
    )
}

/**
 * Passes Sens.ARRET explicitly, whereas the approval and risk questions leave that argument to
 * Question's default.
 */
fun questionDeRetrait(alors: () -> Unit) =
    Question(
        "Retirer mon approbation ?",
        "Plus rien ne sera proposé à la suppression tant que la politique " +
            "n'est pas approuvée de nouveau.\n\n" +
            "Ce qui est en cours est annulé : la file d'attente est vidée, les " +
            "confirmations en attente aussi, et une suppression en masse s'arrête " +
            "au lot suivant.\n\n" +
            "Ce qui est DÉJÀ effacé ne revient pas.",
        "Retirer",
        Sens.ARRET,
        faire = alors,
    )

/**
 * Question posée avant de refuser une politique : les [combien] suppressions
 * demandées sous l'ancienne politique seront annulées.
 */
fun questionDeRefusDeTransition(combien: Int, alors: () -> Unit) =
    Question(
        "Refuser cette politique ?",
        (if (combien > 0) "$combien suppression(s) demandée(s) sous " +
            "l'ancienne politique seront ANNULÉES.\n\n" else "") +
            "Rien ne sera effacé. Les fichiers restent sur le téléphone, et vous " +
            "pouvez les redemander quand vous voulez.\n\n" +
            "Cette réponse vaut pour toutes les tâches liées à l'ancienne " +
            "politique, et pendant deux jours — pour ne pas vous reposer la " +
            "question à chaque fichier.",
        "Refuser",
        Sens.ARRET,
        faire = alors,
    )
