package fr.dorranix.safedelete.verdicts

import fr.dorranix.api.Api
import fr.dorranix.api.texte
import fr.dorranix.attestation.Attestation
import fr.dorranix.attestation.Oracle
import fr.dorranix.attestation.ReponseDOracle
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.politique.Politique
import fr.dorranix.sommes.Cle

/**
 * L'[Oracle] câblé sur l'API : il envoie les sommes de chaque clé et lit les verdicts
 * rendus.
 *
 * PANNE (l'API n'a pas pu être interrogée) → [ReponseDOracle.MUET] PARTOUT. Aucune
 * attestation ne peut naître d'une consultation qui n'a pas eu lieu.
 *
 * RÉPONSE MUETTE POUR UNE CLÉ (l'API n'a pas nommé le média) → PAS d'attestation pour
 * cette clé.
 *
 * RÉPONSE SANS `verdicts` → MUET partout.
 *
 * Les motifs « non_sauvegarde » et « disparition » donnent [Attestation.ABSENT] ; tout
 * autre motif, [Attestation.INCONNU].
 */
class OracleParApi(

    private val api: () -> Api,

    /** Les condensats d'un média, retrouvés par sa clé d'oracle. */
    private val sommesDe: (cleMedia: String) -> Map<String, String>,

    ) : Oracle {

    /**
     * An empty key list answers MUET without ever calling the API or sommesDe.
     */
    override fun consulter(cles: List<String>): ReponseDOracle {
        if (cles.isEmpty()) return ReponseDOracle.MUET
        // Any exception thrown by api(), sommesDe or interroger lands in onFailure, so a failed
        // call yields MUET for every key.
        return runCatching {
            api().interroger(cles.map { sommesDe(it) })
        }.fold(
            onSuccess = { objet ->
                val verdicts = objet.optJSONObject("verdicts") ?: return ReponseDOracle.MUET
                // La politique de la réponse sert à confirmer la satisfaction annoncée.
                val politique = Politique.de(objet.optJSONObject("politique"))
                ReponseDOracle(verdicts.keys().asSequence().mapNotNull { cle ->
                    val verdict = verdicts.optJSONObject(cle) ?: return@mapNotNull null
                    // LA SATISFACTION SE CONFIRME AVANT DE CRÉDITER : un drapeau seul ne fait
                    // jamais une attestation ; il faut que la réponse nomme EXACTEMENT les
                    // sources de la politique et que leurs états atteignent son quorum.
                    val etats = etatsDuVerdict(verdict)
                    // Order matters: confirmed satisfaction is tested first, so a verdict that is
                    // confirmed yet carries a "disparition" motif is ATTESTE, not ABSENT.
                    val attestation = when {
                        satisfactionConfirmee(verdict.optBoolean("politique_satisfaite", false), etats, politique) -> Attestation.ATTESTE
                        verdict.texte("motif") in setOf("non_sauvegarde", "disparition") -> Attestation.ABSENT
                        else -> Attestation.INCONNU // « verifications_manquantes » ou motif inconnu.
                    }
                    // Only keys whose value is a JSON object are mapped. Any other entry is
                    // dropped, so that key gets no attestation at all.
                    cle to attestation
                }.toMap())
            },
            onFailure = { ReponseDOracle.MUET },
        )
    }

    /**
     * Each lookup calls medias() again and scans it linearly, recomposing every key. If two media
     * compose the same key, the first one wins.
     */
    companion object {
        /** Le câblage sur les médias : les condensats du média dont la clé composée correspond.
         *  Un média inconnu donne des condensats vides. */
        fun surMedias(api: () -> Api, medias: () -> List<Media>): OracleParApi = OracleParApi(
            api = api,
            sommesDe = { cleMedia ->
                medias().firstOrNull { Cle.composer(it.condensats) == cleMedia }
                    ?.condensats ?: emptyMap()
            },
        )
    }
}
