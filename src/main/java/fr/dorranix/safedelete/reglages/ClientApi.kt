package fr.dorranix.safedelete.reglages

import android.content.Context
import fr.dorranix.api.Api
import fr.dorranix.api.EtatDuService

/**
 * L'API telle qu'elle se configure : l'adresse et la clé que l'on tape dans les réglages, la
 * version 0.62, et un état du service isolé.
 */
fun clientApi(contexte: Context, etatDuService: EtatDuService): Api {
  val service = etatDuService.isoler()
  val valeurs = Reglages.lire(contexte)
  return Api(
    base = valeurs.api,
    cle = valeurs.cle,
    version = "0.62",
    etatDuService = service,
  )
}
