/*
 * Describes the erase contract as data, a tree of questions where each Demande holds one question
 * and the continuation that receives its answer, and runs that tree against a Monde.
 * planDEffacement chains re-reading, asking the server and checking the approved policy. Any
 * failed step ends in Conservé before the erase question is ever asked. exécuter feeds each answer
 * to the continuation until it reaches Fini.
 */
package fr.dorranix.safedelete.logique.contrat

import fr.dorranix.safedelete.logique.modele.Média

/**
 * Le contrat, comme DONNÉE : un arbre de questions au monde.
 */
sealed interface Plan<out R> {
    data class Fini<R>(val valeur: R) : Plan<R>
    class Demande<Q, R>(val question: Question<Q>, val suite: (Q) -> Plan<R>) : Plan<R>
}

/**
 * Un fichier change d'octet entre l'annonce et l'effacement → on s'arrête.
 */
fun planDEffacement(média: Média, politiqueApprouvée: String): Plan<Issue> = Plan.Demande(Question.Relire(média)) { fraîche ->
    val relu = Relu.relire(média) { fraîche }
    if (relu == null) {
        Plan.Fini(Issue.Conservé("le fichier n'est plus lisible tel qu'annoncé"))
    } else {
        // The server is asked about the fresh footprint from the re-read, not the announced one.
        Plan.Demande(Question.Interroger(relu.fraîche)) { avis ->
            val prouvé = Prouvé.confirmer(relu) { avis }
            if (prouvé == null) {
                Plan.Fini(Issue.Conservé(motifDe(avis)))
            } else {
                val ordre = Ordre.statuer(prouvé, politiqueApprouvée)

                if (ordre == null) {
                    Plan.Fini(Issue.Conservé("la politique du serveur n'est pas celle que vous avez approuvée"))
                } else {
                    // A count above zero gives Effacé. A count of zero or below gives
                    // ConfirmationRequise.
                    Plan.Demande(Question.Effacer(ordre)) { effacé ->
                        Plan.Fini(if (effacé > 0) Issue.Effacé(média) else Issue.ConfirmationRequise(média))
                    }
                }
            }
        }
    }
}

/** Exécuter un plan, c'est dérouler les réponses du monde. L'effet ne vit que là. */
fun <R> exécuter(plan: Plan<R>, monde: Monde): R {
    var courant: Plan<R> = plan
    while (true) when (val s = courant) {
        is Plan.Fini -> return s.valeur
        is Plan.Demande<*, *> -> {
            // Q is erased at runtime, but the answer still fits because Question<Q> fixes its
            // type.
            @Suppress("UNCHECKED_CAST") val demande = s as Plan.Demande<Any?, R>

            courant = demande.suite(monde.répondre(demande.question))
        }
    }
}

private fun motifDe(avis: Avis) = when (avis) {
    is Avis.Sauvegardé -> "sauvegardé"
    Avis.Absent -> "RIEN n'a été supprimé : ce fichier n'est sauvegardé nulle part."
    is Avis.Muet -> "RIEN n'a été supprimé : impossible de revalider (${avis.motif})."
}
