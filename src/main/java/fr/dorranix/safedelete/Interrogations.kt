/*
 * Keeps a pending question only while the service is unblocked and the question's blocking
 * generation still matches. It also sends media to the server as their condensates.
 */
package fr.dorranix.safedelete

import fr.dorranix.api.Api
import fr.dorranix.api.EtatDuService
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.vues.questions.Question
import org.json.JSONObject

fun questionQuandLeServiceEst(
    question: Question?,
    generationDeLaQuestion: Long,
    service: EtatDuService.Instantane,
): Question? =
    question?.takeIf {
        service.blocage() == EtatDuService.Blocage.AUCUN &&
            generationDeLaQuestion == service.generationDeBlocage
    }

internal fun Api.interrogerLesMedias(medias: List<Media>): JSONObject =
    interroger(medias.map { it.condensats })
