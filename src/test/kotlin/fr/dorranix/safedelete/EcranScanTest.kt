package fr.dorranix.safedelete

import android.app.NotificationManager
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import fr.dorranix.safedelete.magasin.Magasin
import fr.dorranix.safedelete.travaux.Chantiers
import java.io.File
import java.security.MessageDigest
import java.util.Properties
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Le téléphone et le serveur de secours d'un essai : des fichiers faits ici, sous [dossier]. */
private class Banc(dossier: File) {
    val medias = File(dossier, "telephone").apply { mkdirs() }
    val serveur = File(dossier, "serveur")
    val sommes = HashMap<String, String>()

    /** Un fichier du téléphone, de [taille] octets, ajouté [ilYA] secondes plus tôt. */
    fun fichier(nom: String, taille: Int, ilYA: Long = 0): File = File(medias, nom).apply {
        val octets = Random(nom.hashCode()).nextBytes(taille)
        writeBytes(octets)
        setLastModified(System.currentTimeMillis() - ilYA * 1000)
        sommes[nom] = MessageDigest.getInstance("SHA-256").digest(octets).joinToString("") { "%02x".format(it) }
    }

    /** Le dossier de la source `photos/<backend>` du serveur de secours. */
    fun source(backend: String) = File(serveur, "photos/$backend").apply { mkdirs() }

    /** Copie les fichiers [noms] du téléphone dans la source [backend]. */
    fun detenir(backend: String, vararg noms: String) = noms.forEach { File(medias, it).copyTo(File(source(backend), it)) }

    fun reglages() = Properties().apply {
        setProperty("serveur.cle", "essai")
        setProperty("serveur.port", "0")
        setProperty("serveur.donnees", serveur.path)
        setProperty("appli.sortie", "target/appli-essais")
    }
}

/** Réglages : l'adresse du serveur de secours et sa clé, puis « Enregistrer et examiner ». */
@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.regler(hote: Hote) = with(hote) {
    geste("https://safedelete.exemple.fr={api}")
    geste("clé d'API=essai")
    geste("Enregistrer et examiner")
}

/** Job 3 : « Rescanner le téléphone » dans le service, sa notification, son arrêt, les empreintes. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class EcranScanTest {
    @get:Rule val dossier = TemporaryFolder()

    @Test
    fun `le scan tourne dans le service avec son avancement en notification, s'arrête sans rien écrire, puis donne ses empreintes`() {
        val banc = Banc(dossier.root)
        repeat(200) { banc.fichier("IMG_%04d.jpg".format(it), 64 * 1024) }
        val app = RuntimeEnvironment.getApplication()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        Hote.avec(banc.reglages(), banc.medias) { hote ->
            regler(hote)
            // Stopped at once: the scan stops at its first file and writes nothing.
            onNodeWithText("Rescanner le téléphone").performClick()
            waitForIdle()
            with(hote) { geste("Arrêter le scan") }
            assertTrue("arrêt demandé — scan local s'interrompt au fichier suivant." in hote.ligneDEtat())
            // The long lane's last word, which the Tâches page shows.
            assertEquals("scan interrompu — rien enregistré", Chantiers.longs.avancement)
            assertNull("un scan interrompu n'écrit rien", Magasin.lire(app))

            onNodeWithText("Rescanner le téléphone").performClick()
            waitForIdle()
            // The phone runs a moment at a time, while the service's notification is looked at.
            var avancement: String? = null
            val limite = System.currentTimeMillis() + 60_000
            while (avancement == null && System.currentTimeMillis() < limite) {
                hote.tourner(limiteMs = 50)
                avancement = notifications.allNotifications.map { it.extras.getCharSequence("android.text").toString() }
                    .firstOrNull { Regex("""^\d+/200 — """).containsMatchIn(it) }
            }
            assertNotNull("avancement en notification", avancement)
            hote.tourner()
            assertEquals("200 empreinte(s) calculée(s).", Chantiers.longs.avancement)
            assertTrue("notification retirée à la fin", notifications.allNotifications.isEmpty())
            assertEquals(banc.sommes, Magasin.lire(app)!!.medias.associate { it.nom to it.condensats["sha256"] })
        }
    }
}
