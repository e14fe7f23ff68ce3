package fr.dorranix.safedelete

import android.app.NotificationManager
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import fr.dorranix.safedelete.magasin.Magasin
import fr.dorranix.safedelete.ordonnancement.Ordonnancement
import fr.dorranix.safedelete.travaux.Chantiers
import java.io.File
import java.security.MessageDigest
import java.util.Properties
import kotlin.random.Random
import org.json.JSONObject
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
            // The scan's task is concluded, and the service lets itself go.
            assertTrue(Ordonnancement.file.toutes().isEmpty() && hote.services.isEmpty())
            assertEquals(banc.sommes, Magasin.lire(app)!!.medias.associate { it.nom to it.condensats["sha256"] })
        }
    }
}

/** Job 4 : le relevé remplit les quatre listes d'après ce que le serveur détient ; il se refait ; une disparition est signalée. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class EcranReleveTest {
    @get:Rule val dossier = TemporaryFolder()

    @Test
    fun `le relevé range les fichiers selon les sources, se refait sur demande et signale un fichier disparu`() {
        val banc = Banc(dossier.root)
        listOf("a.jpg", "b.jpg", "c.jpg", "d.mp4").forEach { banc.fichier(it, 5_000) }
        banc.detenir("nas", "a.jpg", "b.jpg", "c.jpg")
        banc.detenir("nuage", "a.jpg", "b.jpg")
        Hote.avec(banc.reglages(), banc.medias) { hote ->
            regler(hote)
            // Before any scan there is nothing to ask the server about.
            onNodeWithText("Aucun scan local enregistré — « Rescanner le téléphone » d'abord.").assertExists()

            with(hote) { geste("Rescanner le téléphone") }
            listOf("Supprimables  (2)", "Non sauvegardées  (2)", "Disparues  (0)", "Indécises  (0)").forEach { onNodeWithText(it).assertExists() }

            File(banc.source("nuage"), "b.jpg").delete()
            with(hote) { geste("Rafraîchir les verdicts") }
            listOf("Supprimables  (1)", "Non sauvegardées  (2)", "Disparues  (1)").forEach { onNodeWithText(it).assertExists() }
            onNodeWithText("1 fichier(s) qu'une sauvegarde détenait et ne détient plus", substring = true).assertExists()
            val signalement = JSONObject(File(banc.serveur, "signalements.jsonl").readLines().last())
            assertEquals(listOf("photos", "nuage", banc.sommes["b.jpg"]), listOf("crawler", "backend", "valeur").map(signalement::getString))
        }
    }
}

/** Job 5 : Fichiers — filtres, tri, la fiche d'un fichier, le mode sélection. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class EcranFichiersTest {
    @get:Rule val dossier = TemporaryFolder()

    /** Les fichiers de la liste, de haut en bas, une fois la liste menée jusqu'à [dernier]. */
    private fun ComposeUiTest.ordre(dernier: String): List<String> {
        onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(dernier))
        return onAllNodes(hasText(".jpg", substring = true) or hasText(".mp4", substring = true)).fetchSemanticsNodes()
            .sortedBy { it.boundsInRoot.top }
            .mapNotNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.map { it.text }?.firstOrNull { '.' in it } }
    }

    @Test
    fun `les filtres, les trois tris, la fiche d'un fichier et la sélection`() {
        val banc = Banc(dossier.root)
        banc.fichier("petit.jpg", 2_000, ilYA = 3 * 86_400)
        banc.fichier("gros.mp4", 20_000, ilYA = 2 * 86_400)
        banc.fichier("moyen.jpg", 6_000, ilYA = 86_400)
        banc.fichier("seul.jpg", 1_000)
        for (source in listOf("nas", "nuage")) banc.detenir(source, "petit.jpg", "gros.mp4", "moyen.jpg")
        Hote.avec(banc.reglages(), banc.medias) { hote ->
            regler(hote)
            with(hote) { geste("Rescanner le téléphone") }
            assertEquals(listOf("gros.mp4", "moyen.jpg", "petit.jpg"), ordre("petit.jpg"))
            with(hote) { geste("Récents") }
            assertEquals(listOf("moyen.jpg", "gros.mp4", "petit.jpg"), ordre("petit.jpg"))
            with(hote) { geste("Anciens") }
            assertEquals(listOf("petit.jpg", "gros.mp4", "moyen.jpg"), ordre("moyen.jpg"))

            with(hote) { geste("Non sauvegardées") }
            assertEquals(listOf("seul.jpg"), ordre("seul.jpg"))
            // Nothing here can be deleted, so nothing can be ticked: no « Sélectionner », and a long press ticks nothing.
            onNodeWithText("Sélectionner").assertDoesNotExist()
            onNodeWithText("seul.jpg").performTouchInput { longClick() }
            onNodeWithText("Rien de coché").assertDoesNotExist()

            with(hote) { geste("seul.jpg") }
            onNodeWithText("0/2 source(s) le détiennent — 2 exigée(s)", substring = true).assertExists()
            onNodeWithText("sha256 " + banc.sommes["seul.jpg"]!!.take(16), substring = true).assertExists()
            // The first tap, outside the sheet, closes it.
            with(hote) { geste("Supprimables"); geste("Supprimables") }

            with(hote) { geste("Sélectionner") }
            onNodeWithText("Rien de coché").assertExists()
            with(hote) { geste("gros.mp4") }
            onNodeWithText("1 sélectionné(s)").assertExists()
            onNodeWithText("Supprimer 1 fichier(s) — 20 Ko").assertExists()
            with(hote) { geste("Tout") }
            onNodeWithText("3 sélectionné(s)").assertExists()
            with(hote) { geste("Aucun") }
            onNodeWithText("Rien de coché").assertExists()
        }
    }
}
