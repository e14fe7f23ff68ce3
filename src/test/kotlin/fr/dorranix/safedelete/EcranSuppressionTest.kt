/*
 * Drives the deletion screen end to end under Robolectric through Hote, against a ServeurDEssai
 * that holds copies of the three phone photos. Each test either approves the policy before launch
 * with approuver() or walks the approval questions on screen. It then asserts on the status line
 * from ligneDEtat, on the files left in the phone folder and on what Magasin records. The porte
 * latch can hold server answers so that deletions stay queued. Hote keeps the same reglages object
 * and rereads it on each system request, so a test can switch appli.ecriture between gestures.
 */
package fr.dorranix.safedelete

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import fr.dorranix.api.EtatDuService
import fr.dorranix.safedelete.magasin.Effacees
import fr.dorranix.safedelete.magasin.Magasin
import fr.dorranix.safedelete.ordonnancement.Ordonnancement
import fr.dorranix.safedelete.politique.Approbation
import fr.dorranix.safedelete.reglages.clientApi
import fr.dorranix.safedelete.suppression.Suppressions
import fr.dorranix.safedelete.suppression.TravailDeCampagne
import fr.dorranix.safedelete.travaux.Chantiers
import fr.dorranix.safedelete.verdicts.AVerifier
import fr.dorranix.safedelete.verdicts.Verdicts
import java.io.File
import java.util.Properties
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * La politique, la suppression d'un fichier, puis de tous les vérifiés et d'une sélection, faites
 * sur l'écran comme le démarrage le lance : a.jpg, b.jpg et c.jpg sont sur le téléphone et chez
 * les deux sources du serveur de secours.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class EcranSuppressionTest {

    /**
     * A fresh folder per test holds both the phone and the server data, so files erased in one
     * test are back in the next.
     */
    @get:Rule
    val dossier = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shared by reference with Hote, which reads appli.ecriture again at every write request;
     * changing it mid-test changes only the answers that follow.
     */
    private val reglages = Properties()
    private lateinit var telephone: File
    private lateinit var serveur: ServeurDEssai

    /** Fermée, elle retient les réponses du serveur. */
    @Volatile
    private var porte: CountDownLatch? = null

    @Before
    fun installer() {
        telephone = dossier.newFolder("telephone")
        // Every server answer first waits on porte, for at most 20 seconds; while porte is null
        // there is nothing to wait on and the answer goes out at once.
        serveur = ServeurDEssai(dossier.newFolder("serveur")) { porte?.await(20, TimeUnit.SECONDS) }
        for (nom in listOf("a.jpg", "b.jpg", "c.jpg")) {
            File(telephone, nom).writeText("photo $nom")
            // The bytes deposited under both sources match the phone copy, so after a scan all
            // three photos count as verified.
            serveur.deposer(nom, "photo $nom".toByteArray(), "nas", "nuage")
        }
        serveur.regler(app)
        // With appli.api set, Hote uses this server and does not start its own ServeurDeSecours.
        reglages.setProperty("appli.api", serveur.base)
        reglages.setProperty("appli.sortie", "target/EcranSuppressionTest")
    }

    @After
    fun remettre() {
        // The tests of this class share the program's singletons.
        Suppressions.viderLaFile()
        Suppressions.toutAbandonner()
        Suppressions.oublierLesAutorisations()
        Ordonnancement.oublierPourEssai()
        Effacees.oublier()
        Verdicts.vider()
        AVerifier.vider()
        serveur.arreter()
    }

    /** Le scan et le relevé, faits depuis l'écran. */
    private fun ComposeUiTest.scanner(hote: Hote) {
        with(hote) { geste("Rescanner le téléphone") }
        // Reading the status line empties Hote.dits, so the scan's messages never leak into the
        // next assertion.
        hote.ligneDEtat()
    }

    /** La politique du serveur, approuvée avant le lancement. */
    private fun approuver() =
        Approbation(app).poser(clientApi(app, EtatDuService()).politique().getJSONObject("politique"), "aujourd'hui")

    /**
     * Looks at the phone folder itself, not at what the app records.
     */
    private fun present(nom: String) = File(telephone, nom).exists()

    @Test
    fun `la politique est montree, relue, approuvee apres la question de redondance, retiree`() {
        Hote.avec(reglages, telephone) { hote ->
            hote.ligneDEtat()
            with(hote) { geste("Politique"); geste("Relire la politique") }
            // endsWith, because the line joins every message said since the last read with " / ",
            // and the tab change may add earlier ones.
            assertTrue(hote.ligneDEtat().endsWith("Politique relue."))
            onNodeWithText("2 sources").assertExists()
            onNodeWithText("NON APPROUVÉE", substring = true).assertExists()

            // The stand-in's two sources share one crawler type: a second question asks.
            with(hote) { geste("Approuver cette politique"); geste("Je suis d'accord") }
            onNodeWithText("un seul type de crawler", substring = true).assertExists()
            // Cancelling the second question leaves the policy unapproved, even though the first
            // question was accepted.
            with(hote) { geste("Annuler") }
            onNodeWithText("NON APPROUVÉE", substring = true).assertExists()
            with(hote) { geste("Approuver cette politique"); geste("Je suis d'accord"); geste("J'accepte ce risque") }
            assertEquals("Politique approuvée. Les suppressions sont possibles.", hote.ligneDEtat())
            onNodeWithText("Approuvée le", substring = true).assertExists()

            with(hote) { geste("Retirer mon approbation"); geste("Retirer") }
            assertEquals("Approbation retirée. Plus rien ne sera proposé à la suppression.", hote.ligneDEtat())
            onNodeWithText("NON APPROUVÉE", substring = true).assertExists()

            // A policy whose sources are read by two crawler types: the first question is enough.
            val redondante = File(dossier.root, "politique.json")
            // Changing one source's crawler_type from "fichiers" to "objets" gives the two sources
            // different crawler types, so the risk question must not appear.
            redondante.writeText(File("stubs/fr/dorranix/serveur/politique.json").readText()
                .replace("\"objet\", \"crawler_type\": \"fichiers\"", "\"objet\", \"crawler_type\": \"objets\""))
            // The server reads this setting when the policy is fetched again, so the next "Relire
            // la politique" serves the edited copy.
            serveur.reglages.setProperty("serveur.politique", redondante.path)
            with(hote) { geste("Relire la politique"); geste("Approuver cette politique"); geste("Je suis d'accord") }
            onNodeWithText("Attention").assertDoesNotExist()
            onNodeWithText("Approuvée le", substring = true).assertExists()
        }
    }

    @Test
    fun `un fichier en file est reverifie puis efface sur l'accord d'Android, garde sans lui, et une attente s'annule`() {
        approuver()
        Hote.avec(reglages, telephone) { hote ->
            scanner(hote)
            // Runs the phone until idle after each tap; Hote answers the write request with the
            // default "accorder", which lets the erase go through.
            with(hote) { geste("a.jpg"); geste("Supprimer ce fichier") }
            assertEquals(
                "a.jpg revérifié — le système confirme la suppression. / " +
                    "droit d'écriture obtenu — revérification de 1 fichier(s) avant effacement…",
                hote.ligneDEtat(),
            )
            assertFalse(present("a.jpg"))
            // The erased file also leaves the stored media list, not only the screen.
            assertEquals(listOf("b.jpg", "c.jpg"), Magasin.lire(app)!!.medias.map { it.nom }.sorted())
            onAllNodesWithText("a.jpg").assertCountEquals(0)

            // From now on Hote answers the write request with result code 0 and sends no grant
            // broadcast.
            reglages.setProperty("appli.ecriture", "refuser")
            with(hote) { geste("b.jpg"); geste("Supprimer ce fichier") }
            val refus = hote.ligneDEtat()
            // The message is passed as the assertion text, so a failure shows the whole line.
            assertTrue(refus, refus.endsWith("Autorisation refusée : 1 fichier(s) n'ont pas été effacés, et cette " +
                "suppression est annulée. Rien n'a été supprimé — le bouton de leur ligne les repropose."))
            assertTrue(present("b.jpg"))

            // A slow server holds b.jpg in flight: c.jpg waits behind it, and is cancelled there.
            reglages.setProperty("appli.ecriture", "accorder")
            // Installed in porte before any gesture, so the server holds the first request made
            // for b.jpg.
            val retenue = CountDownLatch(1).also { porte = it }
            with(hote) {
                // None of these gestures runs the phone, so b.jpg stays held at the server and
                // c.jpg queues behind it.
                for (geste in listOf("b.jpg", "Supprimer ce fichier", "c.jpg", "Supprimer ce fichier", "c.jpg")) geste(geste, puisTourner = false)
            }
            onNodeWithText("en attente").assertExists()
            with(hote) { geste("Annuler", puisTourner = false) }
            onNodeWithText("c.jpg ne sera pas effacé", substring = true).assertExists()
            // porte is cleared before the release, so requests sent after it never wait; countDown
            // then frees the answer being held.
            porte = null
            retenue.countDown()
            hote.tourner()
            // Only b.jpg reaches the write step, so the re-check counts one file.
            assertTrue(hote.ligneDEtat().endsWith("droit d'écriture obtenu — revérification de 1 fichier(s) avant effacement…"))
            assertFalse(present("b.jpg"))
            assertTrue(present("c.jpg"))
            // Nothing is left queued or waiting for Android's answer once the cancelled request is
            // dropped.
            assertEquals(emptySet<Long>(), Suppressions.enAttente + Suppressions.attendentLeSysteme)
        }
    }

    @Test
    fun `une selection puis tous les verifies partent en campagne sur la voie longue, sous accord et reverification`() {
        approuver()
        Hote.avec(reglages, telephone) { hote ->
            scanner(hote)
            with(hote) { geste("Sélectionner"); geste("a.jpg"); geste("Supprimer 1 fichier"); geste("Supprimer") }
            // A deletion from a selection runs as a campaign on the long-task lane, whose last
            // finished job carries TravailDeCampagne.NOM.
            assertEquals(TravailDeCampagne.NOM, Chantiers.longs.nomTermine)
            assertFalse(present("a.jpg"))
            assertTrue(present("b.jpg") && present("c.jpg"))
            // Empties the status line before the refusal is checked.
            hote.ligneDEtat()

            reglages.setProperty("appli.ecriture", "refuser")
            // With a.jpg gone, b.jpg and c.jpg are the two verified files.
            with(hote) { geste("Supprimer les 2 vérifiés"); geste("Supprimer") }
            val refus = hote.ligneDEtat()
            assertTrue(refus, refus.endsWith("Autorisation refusée : 2 fichier(s) n'ont pas été effacés, et cette suppression " +
                "est annulée. Rien n'a été supprimé — le bouton de leur ligne les repropose."))
            assertTrue(present("b.jpg") && present("c.jpg"))

            // Since the survey, one source lost c.jpg: the re-check keeps it on the phone.
            serveur.retirer("c.jpg", "nuage")
            reglages.setProperty("appli.ecriture", "accorder")
            with(hote) { geste("Supprimer les 2 vérifiés"); geste("Supprimer") }
            // One file is re-checked and erased: b.jpg. c.jpg fails its re-check because the
            // "nuage" source no longer holds it.
            assertEquals("droit d'écriture obtenu — revérification de 1 fichier(s) avant effacement…", hote.ligneDEtat())
            assertFalse(present("b.jpg"))
            assertTrue(present("c.jpg"))
            // The stored list keeps only the file that the re-check saved.
            assertEquals(listOf("c.jpg"), Magasin.lire(app)!!.medias.map { it.nom })
        }
    }
}
