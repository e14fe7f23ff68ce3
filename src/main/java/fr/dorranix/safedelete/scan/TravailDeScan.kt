/*
 * Hashes each media the library lists, publishes the digests to Magasin in batches of
 * EMPREINTES_PAR_LOT while reporting progress, and writes the full inventory only once the loop
 * has finished. An unreadable list ends the job with ECOURTE before anything is published. An
 * interruption or a failed inventory write also ends with ECOURTE, but batches already published
 * stay published. Ids listed by Effacees after the loop are left out of the inventory.
 */
package fr.dorranix.safedelete.scan

import android.util.Log
import fr.dorranix.safedelete.format.Duree
import fr.dorranix.safedelete.magasin.Effacees
import fr.dorranix.safedelete.magasin.Magasin
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.travaux.Besoin
import fr.dorranix.safedelete.travaux.Besoins
import fr.dorranix.safedelete.travaux.FinDuCorps
import fr.dorranix.safedelete.travaux.Rapporteur
import fr.dorranix.safedelete.travaux.Travail
import java.util.Locale
import org.json.JSONException

/**
 * Le scan local : calcule les condensats de chaque média et les publie par lots au fil du scan.
 * Une interruption garde les lots déjà publiés ; l'écriture du magasin des empreintes, elle,
 * n'arrive qu'une fois le scan mené à son terme, sans les médias effacés entre-temps.
 */
class TravailDeScan(private val mediatheque: LectureDeLaMediatheque, private val inventaire: EcritureDeLInventaire) :
  Travail {

  override val nom: String = NOM
  override val besoin: Besoin = Besoins.SCAN

  @Throws(JSONException::class)
  override fun executer(rapporteur: Rapporteur): FinDuCorps {
    val depart = System.currentTimeMillis()
    rapporteur.dire("lecture de la liste des médias…")
    val medias =
      mediatheque.lister()
        ?: run {
          rapporteur.dire("LA LISTE DES MÉDIAS EST ILLISIBLE — rien n'a été modifié. Réessayez dans un instant.")
          Log.e("safedelete", "scan local abandonné : lister a rendu null")
          return FinDuCorps.ECOURTE
        }
    Log.i("safedelete", "scan local : ${medias.size} média(s) à hacher")
    val tous = ArrayList<Media>(medias.size)
    val recents = ArrayList<Media>(EMPREINTES_PAR_LOT)
    var faits = 0
    var illisibles = 0
    var octets = 0L
    medias.forEachIndexed { index, media ->
      if (rapporteur.interrompu) {
        rapporteur.dire("scan interrompu — rien enregistré")
        Log.i("safedelete", "scan local abandonné à $index/${medias.size}")
        return FinDuCorps.ECOURTE
      }
      val condense = mediatheque.condensats(media)
      if (condense != null) {
        tous += condense
        recents += condense
      } else {
        illisibles++
      }
      // Size is added even for unreadable media, so throughput counts every byte visited.
      octets += media.taille
      faits = index + 1
      if (recents.size >= EMPREINTES_PAR_LOT) {
        // A copy is published because recents is cleared and reused right after.
        Magasin.publierUnLot(ArrayList(recents))
        recents.clear()
      }
      // Reports on the first media, every hundredth index and the last one; with 250 media that is
      // indices 0, 100, 200 and 249.
      if (index % 100 == 0 || index == medias.size - 1) {
        rapporteur.dire(avancement(faits, medias.size, octets, depart, illisibles))
      }
    }
    if (recents.isNotEmpty()) Magasin.publierUnLot(ArrayList(recents))

    val effacees = Effacees.tous()
    val aInscrire = if (effacees.isEmpty()) tous else tous.filterNot { it.id in effacees }
    if (!inventaire.ecrire(aInscrire)) {
      rapporteur.dire(
        "LE MAGASIN N'A PAS PU ÊTRE ÉCRIT — les empreintes de ce scan sont perdues, " +
          "mais rien n'est faussé. Vérifiez l'espace disponible."
      )
      return FinDuCorps.ECOURTE
    }
    // Effacees is forgotten only after a successful write, so a failed write leaves those ids for
    // the next scan to filter out.
    Effacees.oublier(effacees)
    rapporteur.dire("${aInscrire.size} empreinte(s) calculée(s)" + if (illisibles > 0) ", $illisibles illisible(s)." else ".")
    return FinDuCorps.ABOUTI
  }

  private fun avancement(faites: Int, total: Int, octets: Long, depart: Long, illisibles: Int): String {
    val ecoulees = (System.currentTimeMillis() - depart) / 1000
    // Elapsed time is floored to one whole second so the divisions below never divide by zero.
    val secondes = ecoulees.coerceAtLeast(1)
    val debit = faites.toDouble() / secondes
    // Remaining seconds: 300 of 1000 done after 60 s gives 5 per second, so (1000 - 300) / 5 =
    // 140.
    val restant = if (debit > 0) ((total - faites) / debit).toLong() else 0L
    val texte =
      String.format(
        Locale.FRANCE,
        "$faites/$total — %.1f Mo/s, reste ~%s",
        octets / 1024.0 / 1024.0 / secondes,
        Duree.lisible(restant),
      )
    return texte + if (illisibles > 0) " ($illisibles illisible(s))" else ""
  }

  companion object {
    const val NOM = "scan local"
    // Nombre d'empreintes publiées par lot pendant le scan.
    const val EMPREINTES_PAR_LOT = 200
  }
}
