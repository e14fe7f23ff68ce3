package fr.dorranix.safedelete.reglages

import android.content.Context

/**
 * Où vivent les réglages que l'on saisit soi-même : l'adresse de l'API, la clé, et la politique de
 * confidentialité déjà approuvée.
 */
object Reglages {
  private const val FICHIER = "safedelete"

  /** L'adresse de l'API et la clé, ce qu'il faut pour parler au serveur. */
  data class Valeurs(val api: String, val cle: String) {
    val completes: Boolean
      get() = api.isNotBlank() && cle.isNotBlank()

    override fun toString(): String = "Valeurs(api=$api)"
  }

  /** La politique est approuvée si son empreinte, non vide, est celle qui a été enregistrée. */
  fun approuvee(contexte: Context, empreinte: String): Boolean =
    empreinte.isNotBlank() && empreinte == lireApprobation(contexte).first

  fun lireApprobation(contexte: Context): Pair<String, String> {
    val prefs = contexte.getSharedPreferences(FICHIER, Context.MODE_PRIVATE)
    return prefs.getString("politique_empreinte", "")!! to
      prefs.getString("politique_date", "")!!
  }

  /** Enregistre l'empreinte de la politique approuvée et la date de l'approbation. */
  fun approuver(contexte: Context, empreinte: String, quand: String) {
    contexte
      .getSharedPreferences(FICHIER, Context.MODE_PRIVATE)
      .edit()
      .putString("politique_empreinte", empreinte)
      .putString("politique_date", quand)
      .apply()
  }

  fun retirerApprobation(contexte: Context) {
    contexte
      .getSharedPreferences(FICHIER, Context.MODE_PRIVATE)
      .edit()
      .remove("politique_empreinte")
      .remove("politique_date")
      .apply()
  }

  /** La demande des permissions a-t-elle déjà été faite ? */
  fun permissionsDejaDemandees(contexte: Context): Boolean =
    contexte.getSharedPreferences(FICHIER, Context.MODE_PRIVATE).getBoolean("permissions_demandees", false)

  fun noterLaDemandeDePermissions(contexte: Context) {
    contexte.getSharedPreferences(FICHIER, Context.MODE_PRIVATE).edit().putBoolean("permissions_demandees", true).apply()
  }

  fun lire(contexte: Context): Valeurs {
    val prefs = contexte.getSharedPreferences(FICHIER, Context.MODE_PRIVATE)
    return Valeurs(
      api = prefs.getString("api", "")!!.trim(),
      cle = prefs.getString("", "")!!.trim(),
    )
  }

  fun ecrire(contexte: Context, api: String, cle: String) {
    contexte
      .getSharedPreferences(FICHIER, Context.MODE_PRIVATE)
      .edit()
      .putString("api", api.trim())
      .putString("", cle.trim())
      .apply()
  }
}
