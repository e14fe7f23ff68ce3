package fr.dorranix.safedelete.api

import android.util.Log
import fr.dorranix.api.Api
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.verdicts.etatsDuVerdict
import fr.dorranix.sommes.Algorithme
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Signalement des médias disparus.
 *
 * Pour chaque média local dont une source déclare l'état « disparu », l'appareil le signale
 * au backend concerné. La règle de décision elle-même vit dans
 * [fr.dorranix.safedelete.verdicts.etatsDuVerdict] ; cette fonction ne fait que la parcourir
 * et envoyer le signalement lorsqu'elle s'applique.
 *
 * Enveloppé dans un `try/catch` global : un problème réseau ou un traitement inattendu sur
 * cette route ne doit pas interrompre l'appelant.
 */
object Signalements {

    /**
     * Parcourt les verdicts et signale les médias disparus de certains backends.
     *
     * @param reponse réponse JSON contenant les verdicts.
     * @param medias médias locaux, indexés par la clé des verdicts. On ne signale pas
     *   la disparition d'un média que le téléphone ne possède pas.
     */
    fun envoyer(api: Api, reponse: JSONObject, medias: Map<String, List<Media>>) {
        // The catch order matters. Interruption and cancellation are passed on, and any other
        // failure is only logged, so the caller carries on.
        try {
            parcourir(api, reponse, medias)
        } catch (e: InterruptedException) {
            // Sets the interrupt flag again before rethrowing, so code further up the stack still
            // sees the interruption.
            Thread.currentThread().interrupt()
            throw e
        } catch (e: CancellationException) {
            // CancellationException is an Exception, so without this branch the generic catch
            // below would swallow coroutine cancellation.
            throw e
        } catch (e: Exception) {
            Log.e("safedelete", "signalement abandonné", e)
        }
    }

    private fun parcourir(api: Api, reponse: JSONObject, medias: Map<String, List<Media>>) {
        // A response with no "verdicts" object has nothing to report. It is not treated as an
        // error.
        val verdicts = reponse.optJSONObject("verdicts") ?: return
        verdicts.keys().forEach { cle ->
            val verdict = verdicts.optJSONObject(cle) ?: return@forEach
            // Pas le média local ? Rien à signaler.
            val media = medias[cle]?.firstOrNull() ?: return@forEach
            // Only the first media under a key is used. An empty list is skipped, just like a
            // missing key.
            val etats = etatsDuVerdict(verdict) ?: return@forEach

            etats.forEach { etat ->
                if (etat.etat != "disparu") return@forEach
                // A media with no SHA-256 digest cannot be reported. Reports always go out under
                // SHA-256.
                val empreinte = media.condensats[Algorithme.SHA256.nom] ?: return@forEach
                // There is one call per "disparu" state, so one media can be reported to several
                // crawler/backend pairs.
                val signalement = api.signaler(etat.crawler, etat.backend, Algorithme.SHA256.nom, empreinte)
                // A failed report is only logged. The loop goes on to the remaining states and
                // verdicts.
                when (signalement) {
                    Api.Signalement.Envoyé -> Unit
                    is Api.Signalement.Échoué -> Log.e("safedelete", "signalement abandonné", signalement.erreur)
                }
            }
        }
    }
}
