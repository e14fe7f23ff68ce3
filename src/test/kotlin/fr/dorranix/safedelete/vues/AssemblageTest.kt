/*
 * Renders each page that Assemblage builds on a Statut with Compose's desktop test runner, then
 * checks the texts shown and the gestures each control asks for. remplir stores three photos on a
 * ServeurDEssai, asks it for verdicts through clientApi, and loads them into the global Verdicts
 * and into Statut, so pages show real server answers: a.jpg and b.jpg are held by both sources,
 * c.jpg by one. Gestures reach a reflection proxy that logs each call into journal, which each
 * test compares with the sequence it expects. Every page is also saved as a PNG.
 */
package fr.dorranix.safedelete.vues

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.runDesktopComposeUiTest
import fr.dorranix.api.EtatDuService
import fr.dorranix.neon.Palette
import fr.dorranix.neon.ThemeNeon
import fr.dorranix.safedelete.ServeurDEssai
import fr.dorranix.safedelete.ServeurDEssai.Companion.media
import fr.dorranix.safedelete.etat.Destination
import fr.dorranix.safedelete.etat.Filtre
import fr.dorranix.safedelete.etat.Statut
import fr.dorranix.safedelete.ordonnancement.Ordonnancement
import fr.dorranix.safedelete.reglages.clientApi
import fr.dorranix.safedelete.verdicts.Verdicts
import fr.dorranix.safedelete.verdicts.lireLesVerdicts
import fr.dorranix.safedelete.vues.contrat.Cadre
import fr.dorranix.safedelete.vues.contrat.Gestes
import fr.dorranix.safedelete.vues.contrat.MessageDEtat
import fr.dorranix.sommes.Cle
import java.io.File
import java.lang.reflect.Proxy
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Chaque page qu'Assemblage bâtit sur un Statut tiré du serveur de secours, et les gestes que ses commandes demandent. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AssemblageTest {

    @get:Rule
    val dossier = TemporaryFolder()

    private lateinit var serveur: ServeurDEssai
    private val contexte = RuntimeEnvironment.getApplication()
    /**
     * One Statut is shared by the page and the test: remplir fills it, and poser sets its
     * destination before composing.
     */
    private val statut = Statut()

    /** Les gestes demandés, par nom, suivis de leurs arguments énumérés ou textuels. */
    private val journal = mutableListOf<String>()
    /**
     * The proxy implements Gestes by reflection. The three Object methods get identity behaviour,
     * so the instance compares and hashes like an ordinary object. Every other call appends to
     * journal and returns null. Only enum and string arguments are logged, so ids are dropped and
     * supprimerUne is logged bare.
     */
    private val gestes = Proxy.newProxyInstance(Gestes::class.java.classLoader, arrayOf(Gestes::class.java)) { soi, methode, args ->
        when (methode.name) {
            "hashCode" -> System.identityHashCode(soi)
            "equals" -> soi === args[0]
            "toString" -> "gestes"
            else -> null.also { journal += (listOf(methode.name) + args.orEmpty().filter { it is Enum<*> || it is String }).joinToString(" ") }
        }
    } as Gestes

    /** a.jpg et b.jpg sont sur les deux sources exigées, c.jpg sur une seule. */
    @Before
    fun remplir() {
        serveur = ServeurDEssai(dossier.newFolder("donnees"))
        serveur.regler(contexte)
        // Verdicts is global, so it is emptied first to keep an earlier test's verdicts out of
        // this one.
        Verdicts.vider()
        val octets = listOf("photo a", "photo bb", "photo ccc").map { it.toByteArray() }
        // Ids run 1 to 3, and 'a' + i shifts the character, so i = 2 gives c.jpg.
        val medias = octets.mapIndexed { i, o -> media(i + 1L, "${'a' + i}.jpg", o) }
        serveur.deposer("a.jpg", octets[0], "nas", "nuage")
        serveur.deposer("b.jpg", octets[1], "nas", "nuage")
        serveur.deposer("c.jpg", octets[2], "nas")
        val api = clientApi(contexte, EtatDuService())
        val reponse = api.interroger(medias.map { it.condensats })
        // Verdicts are grouped by Cle.composer of each media's hashes, so each answer entry maps
        // back to the media with the same hashes.
        Verdicts.deposer(lireLesVerdicts(reponse, medias.groupBy { Cle.composer(it.condensats) }))
        Verdicts.reponse = reponse
        statut.politique = api.politique().optJSONObject("politique")
        // projeterLesVerdicts runs after every field is set, so its projection reads the final
        // values.
        statut.empreintesSoumissibles = medias.map { it.id }.toSet()
        statut.reglagesComplets = true
        statut.accesMedias = true
        statut.politiqueApprouvee = true
        statut.dateApprobation = "1 mars"
        statut.api = serveur.base
        statut.cle = "essai"
        statut.filtre = Filtre.SUPPRIMABLES
        statut.projeterLesVerdicts()
    }

    @After
    fun arreter() {
        serveur.arreter()
        // Ordonnancement is global, and the Taches test puts a scan in its queue, so that queue is
        // forgotten here.
        Ordonnancement.oublierPourEssai()
    }

    private fun ComposeUiTest.poser(destination: Destination) {
        statut.destination = destination
        setContent {
            CompositionLocalProvider(LocalContext provides contexte) {
                // Cadre bundles the shared state, the logging proxy and a palette; LocalContext is
                // supplied from Robolectric's application for pages that read it.
                ThemeNeon { Assemblage(Cadre(statut, gestes, Palette(false)), emptyList()) { MessageDEtat() } }
            }
        }
    }

    private fun SemanticsNodeInteraction.photographier(nom: String) {
        // The path is relative to the working directory.
        ImageIO.write(captureToImage().toAwtImage(), "png", File("target/page-$nom.png"))
    }

    private fun ComposeUiTest.voir(vararg textes: String) {
        // With substring and the unmerged tree, a text matches inside a larger label or a merged
        // node; onFirst keeps duplicates from failing the check.
        for (texte in textes) onAllNodesWithText(texte, substring = true, useUnmergedTree = true).onFirst().assertExists()
    }

    @Test
    fun `Fichiers montre ses lignes, ses filtres et ses gestes, et une ligne ouvre sa fiche`() = runDesktopComposeUiTest(720, 1600) {
        poser(Destination.FICHIERS)
        onNode(isRoot()).photographier("fichiers")
        voir("Fichiers", "Supprimables", "a.jpg", "b.jpg", "FILTRER PAR", "TRIER PAR", "Supprimer les 2 vérifiés")

        // c.jpg is the only file on a single source, hence the count of 1; the label has two
        // spaces before the count.
        onNodeWithText("Non sauvegardées  (1)").performClick()
        onNodeWithText("Récents").performClick()
        onNodeWithText("Rafraîchir les verdicts").performClick()
        // Only a.jpg and b.jpg are held by both required sources, hence the number 2 in the label.
        onNodeWithText("Supprimer les 2 vérifiés").performClick()
        onNodeWithText("Sélectionner").performClick()
        // The long press logs a second selectionner after the one from the button.
        onNodeWithText("b.jpg").performTouchInput { longClick() }
        onNodeWithText("Tâches").performClick()
        assertEquals(listOf("filtrer NON_SAUVEGARDEES", "trier PLUS_RECENTS", "reinterroger", "toutSupprimer",
            "selectionner", "selectionner", "aller TACHES"), journal)

        onNodeWithText("a.jpg").performClick()
        // The fiche opens as a second root, and onLast picks it for the picture.
        onAllNodes(isRoot()).onLast().photographier("fiche")
        // a.jpg is on nas and nuage, which matches the two sources the policy requires.
        voir("2/2 source(s) le détiennent — 2 exigée(s)", "Supprimer ce fichier")
        onNodeWithText("Supprimer ce fichier").performClick()
        assertEquals("supprimerUne", journal.last())
    }

    @Test
    fun `Taches montre le scan en cours et l'arrete`() = runDesktopComposeUiTest(720, 1600) {
        // The scan is added and assigned directly in the queue, with no lane running, so the page
        // shows it in progress.
        Ordonnancement.file.ajouter(Ordonnancement.tacheDeScan())
        Ordonnancement.file.attribuer(Ordonnancement.TACHE_DU_SCAN, 0L)
        poser(Destination.TACHES)
        onNode(isRoot()).photographier("taches")
        voir("▶ Scan local", "1 en cours.", "Arrêter")
        onNodeWithText("Arrêter").performClick()
        // The stop gesture names the long lane and the action ARRETER.
        assertEquals(listOf("agirSurTache voie:longue ARRETER"), journal)
    }

    @Test
    fun `Tableau montre ses sections et ses mesures`() = runDesktopComposeUiTest(720, 1600) {
        poser(Destination.TABLEAU)
        onNode(isRoot()).photographier("tableau")
        voir("Tableau de bord", "LES AUTORISATIONS ANDROID", "Photos et vidéos", "Ne marche pas", "Dégradé")
        onNodeWithText("Politique").performClick()
        assertEquals(listOf("aller POLITIQUE"), journal)
    }

    @Test
    fun `Politique montre ses sources et ses gestes`() = runDesktopComposeUiTest(720, 1600) {
        poser(Destination.POLITIQUE)
        onNode(isRoot()).photographier("politique")
        voir("Sources exigées", "• nas", "• nuage", "• fraîcheur exigée", "• redondance", "Approuvée le 1 mars.")
        onNodeWithText("Relire la politique").performClick()
        onNodeWithText("Retirer mon approbation").performClick()
        assertEquals(listOf("rafraichirLaPolitique", "retirerApprobation"), journal)
    }

    @Test
    fun `Reglages enregistre l'adresse et la cle et demande les permissions`() = runDesktopComposeUiTest(720, 1600) {
        // With media access off, the page offers the permission button.
        statut.accesMedias = false
        poser(Destination.REGLAGES)
        onNode(isRoot()).photographier("reglages")
        voir("CONNEXION AU SERVEUR", "ACCÈS AUX MÉDIAS", "Version installée : 0.62 (62)")
        onNodeWithText("Enregistrer et examiner").performClick()
        onNodeWithText("Accorder les permissions").performClick()
        // The form is filled from statut.api and statut.cle, so saving logs the test server's base
        // and essai.
        assertEquals(listOf("enregistrerReglages ${serveur.base} essai", "accorderLesPermissions"), journal)
    }
}
