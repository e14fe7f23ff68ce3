package fr.dorranix.safedelete.politique

import android.content.Context
import android.util.Log
import fr.dorranix.safedelete.reglages.Reglages
import org.json.JSONObject

/**
 * La décision de faire confiance à une politique, posée à la main et gardée
 * dans les réglages.
 *
 * L'empreinte approuvée et la date de l'approbation sont posées ensemble, par
 * [poser], et retirées ensemble, par [retirer].
 *
 * L'accord est mis en cache pour la dernière politique vue ; il est oublié à
 * chaque pose ou retrait.
 */
class Approbation(private val contexte: Context) {

    private var politiqueVue: JSONObject? = null
    private var accord = false

    /** Vrai si le lecteur fait confiance à cette politique-ci. */
    fun approuvee(politique: JSONObject?): Boolean {
        // Compared by reference: another instance with the same content is fingerprinted again,
        // and null while nothing is cached returns the cached false without asking Reglages.
        if (politique !== politiqueVue) {
            politiqueVue = politique
            accord = Reglages.approuvee(
                contexte, empreintePolitique(politique))
        }
        return accord
    }

    /** L'instant de l'approbation. */
    fun date(): String = Reglages.lireApprobation(contexte).second

    /** L'empreinte de ce qui a été approuvé, présentée pour qu'on la vérifie. */
    fun empreinteApprouvee(): EmpreinteApprouvee =
        EmpreinteApprouvee(Reglages.lireApprobation(contexte).first)

    /** Approuver une politique et dater l'approbation, en un seul acte. */
    fun poser(politique: JSONObject, quand: String) {
        Reglages.approuver(contexte, empreintePolitique(politique), quand)
        // Sans ceci, le cache jurerait encore « pas approuvée ».
        oublier()
        // Only the first 16 characters of the fingerprint are logged.
        Log.i("safedelete", "politique approuvée : " +
                empreintePolitique(politique).take(16) + "… le " + quand)
        // Published after the cache is cleared, so a subscriber that calls approuvee reads the new
        // state.
        publier()
    }

    /** Retire l'approbation. */
    fun retirer() {
        Reglages.retirerApprobation(contexte)
        // Sans ceci, le cache jurerait encore « approuvée ».
        oublier()
        Log.i("safedelete", "approbation retirée")
        publier()
    }

    /** Oublie l'accord mis en cache. */
    private fun oublier() {
        politiqueVue = null
        accord = false
    }

    /**
     * The callback lives in the companion, so one subscriber is shared by every Approbation and
     * fires for changes made through any of them.
     */
    companion object {
        /** Appelé après chaque pose ou retrait d'une approbation. */
        @Volatile
        var quandLApprobationChange: (() -> Unit)? = null

        private fun publier() {
            // Un abonné en échec est journalisé, sans interrompre l'appelant.
            runCatching { quandLApprobationChange?.invoke() }
                .onFailure { Log.e("safedelete", "abonné en échec sur l'approbation", it) }
        }
    }
}
