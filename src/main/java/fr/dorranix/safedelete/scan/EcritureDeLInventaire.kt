package fr.dorranix.safedelete.scan

import fr.dorranix.safedelete.modele.Media
import org.json.JSONException

/** Écriture du magasin des empreintes : rend `false` si l'écriture a échoué. */
fun interface EcritureDeLInventaire {
  @Throws(JSONException::class)
  fun ecrire(medias: List<Media>): Boolean
}
