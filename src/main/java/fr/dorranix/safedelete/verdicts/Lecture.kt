package fr.dorranix.safedelete.verdicts

import fr.dorranix.api.texte
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.politique.Politique
import org.json.JSONObject

/**
 * Lit les verdicts de la réponse, clé par clé : chaque média de la clé reçoit le motif, les états et la
 * satisfaction confirmée contre la politique. Sans « verdicts » : liste vide ; clé absente de [par] : ignorée.
 */
internal fun lireLesVerdicts(reponse: JSONObject, par: Map<String, List<Media>>): List<Verdict> {
    // With no « verdicts » object, every keyed media is later refused as « sans_verdict ».
    val verdicts = reponse.optJSONObject("verdicts") ?: return emptyList()
    // The policy is read once and applies to every key of the response.
    val politique = Politique.de(reponse.optJSONObject("politique"))
    val resultat = ArrayList<Verdict>(par.size)
    for (cle in verdicts.keys()) {
        val verdict = verdicts.optJSONObject(cle) ?: continue
        val medias = par[cle] ?: continue
        // A missing motif becomes « ? ».
        val motif = verdict.texte("motif", "?")
        val etats = etatsDuVerdict(verdict)
        // An absent flag counts as false, and a true flag still has to be confirmed against the
        // states and the policy.
        val satisfaite = satisfactionConfirmee(verdict.optBoolean("politique_satisfaite", false), etats, politique)
        medias.forEach { resultat += Verdict(it, satisfaite, motif, etats) }
    }
    return resultat
}
