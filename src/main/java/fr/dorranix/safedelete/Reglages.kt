/*
 * Stores, in one private preferences file, the approved policy fingerprint with its approval date,
 * and the API address and key. approuver and retirerApprobation write the pair that
 * lireApprobation reads and approuvee checks, while ecrire and lire store and return the trimmed
 * address and key as Valeurs.
 */
package fr.dorranix.safedelete

import android.content.Context

object Reglages {
    /**
     * A blank fingerprint is never approved, so an empty input cannot match the empty value left
     * after retirerApprobation.
     */
    fun approuvee(contexte: Context, empreinte: String) =
        empreinte.isNotBlank() && empreinte == lireApprobation(contexte).first

    /** L'empreinte de la politique approuvée et la date de son approbation. */
    fun lireApprobation(contexte: Context): Pair<String, String> {
        val p = contexte.getSharedPreferences(FICHIER, Context.MODE_PRIVATE)
        // A missing key reads as "", which approuvee then treats as not approved.
        return p.getString("politique_empreinte", "")!! to p.getString("politique_date", "")!!
    }

    fun approuver(contexte: Context, empreinte: String, quand: String) {
        contexte.getSharedPreferences(FICHIER, Context.MODE_PRIVATE).edit()
            .putString("politique_empreinte", empreinte)
            .putString("politique_date", quand)
            .apply()
    }

    /**
     * Both keys are removed in one edit, so approuvee returns false from then on.
     */
    fun retirerApprobation(contexte: Context) {
        contexte.getSharedPreferences(FICHIER, Context.MODE_PRIVATE).edit()
            .remove("politique_empreinte").remove("politique_date")
            .apply()
    }

    /**
     * Reading trims as well, so a value already stored with a trailing newline still comes back
     * clean.
     */
    fun lire(contexte: Context): Valeurs {
        val prefs = contexte.getSharedPreferences(FICHIER, Context.MODE_PRIVATE)
        return Valeurs(
            // trim pour les \n ou espaces collés par erreur.
            api = prefs.getString(CLE_API, "")!!.trim(),
            cle = prefs.getString(CLE_TOKEN, "")!!.trim(),
        )
    }

    fun ecrire(contexte: Context, api: String, cle: String) {
        contexte.getSharedPreferences(FICHIER, Context.MODE_PRIVATE).edit()
            .putString(CLE_API, api.trim())
            .putString(CLE_TOKEN, cle.trim())
            .apply()
    }

    data class Valeurs(
        val api: String,
        val cle: String,
    ) {
        /**
         * True only when both fields are non-blank; a key of "  " trims to "" and makes this
         * false.
         */
        val completes get() = api.isNotBlank() && cle.isNotBlank()

        /**
         * cle is left out, so logging a Valeurs shows only the address.
         */
        override fun toString(): String = "Valeurs(api=$api)"
    }

    private const val FICHIER = "safedelete"
    private const val CLE_API = "api"
    private const val CLE_TOKEN = ""
}
