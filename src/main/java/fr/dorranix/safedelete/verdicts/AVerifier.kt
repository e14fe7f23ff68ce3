package fr.dorranix.safedelete.verdicts

import android.util.Log
import fr.dorranix.attestation.AConsulter
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.verrous.Verrous
import fr.dorranix.verrous.Pris

/**
 * Tampon commun des médias à vérifier, indexé par id.
 * Singleton gardé par [Verrous.A_VERIFIER].
 */
object AVerifier {

    private val tampon = AConsulter<Media>()

    // Rappel signalant qu'il y a du travail ; [deposer] et [redeposer] l'invoquent quand le tampon le demande.
    @Volatile
    var quandIlYEnA: (() -> Unit)? = null

    /** Dépose des médias dans le tampon, par id. */
    fun deposer(medias: List<Media>) {
        // An empty list returns before taking the lock, so the listener never fires for it.
        if (medias.isEmpty()) return
        val verrou = Verrous.A_VERIFIER
        // The listener is invoked after the lock is released, so its code never runs while other
        // threads wait on A_VERIFIER.
        val etaitVide = synchronized(verrou) {
            // The token is invalidated in finally, so it never stays valid after the block, even
            // if the buffer throws.
            val pris = Pris.creer(verrou)
            try {
                // Keys are the id as text, so two media with the same id share one key.
                tampon.remplacer(medias.map { it.id.toString() to it })
            } finally {
                pris.invalider()
            }
        }
        if (!etaitVide) return
        try {
            // The volatile field is read once here, so a listener set from another thread is seen.
            quandIlYEnA?.invoke()
        } catch (t: Throwable) {
            // Un abonné en échec ne fait pas échouer le dépôt ni l'appelant.
            Log.e("safedelete", "abonné en échec sur quandIlYEnA", t)
        }
    }

    /** Remet des médias dans le tampon, par id. */
    internal fun redeposer(medias: List<Media>) {
        if (medias.isEmpty()) return
        val verrou = Verrous.A_VERIFIER
        val etaitVide = synchronized(verrou) {
            val pris = Pris.creer(verrou)
            try {
                // Same key as in deposer, but this goes through the buffer's deposer instead of
                // remplacer.
                tampon.deposer(medias.map { it.id.toString() to it })
            } finally {
                pris.invalider()
            }
        }
        if (!etaitVide) return
        try {
            quandIlYEnA?.invoke()
        } catch (t: Throwable) {
            Log.e("safedelete", "abonné en échec sur quandIlYEnA", t)
        }
    }

    /** Prélève jusqu'à [combien] médias. */
    fun prendre(combien: Int): List<Media> {
        val verrou = Verrous.A_VERIFIER
        return synchronized(verrou) {
            val pris = Pris.creer(verrou)
            try {
                // Only the media are returned; the text keys are dropped.
                tampon.prendre(combien).map { it.second }
            } finally {
                pris.invalider()
            }
        }
    }

    val combien: Int get() {
        val verrou = Verrous.A_VERIFIER
        return synchronized(verrou) {
            val pris = Pris.creer(verrou)
            try {
                // Read under the lock, but the count can change as soon as it is returned.
                tampon.combien
            } finally {
                pris.invalider()
            }
        }
    }

    fun vider() {
        val verrou = Verrous.A_VERIFIER
        synchronized(verrou) {
            val pris = Pris.creer(verrou)
            try {
                tampon.vider()
            } finally {
                pris.invalider()
            }
        }
    }
}
