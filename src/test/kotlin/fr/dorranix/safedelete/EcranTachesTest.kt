package fr.dorranix.safedelete

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import fr.dorranix.safedelete.magasin.Magasin
import fr.dorranix.safedelete.suppression.Suppressions
import fr.dorranix.safedelete.travaux.Chantiers
import java.io.File
import java.lang.management.ManagementFactory
import java.net.Socket
import java.net.URI
import java.util.Properties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/*
 * La page Tâches (issue 6, point 9) et la reprise après un redémarrage (point 12), par le démarrage
 * (Hote) : chaque classe tourne dans un processus à elle, comme l'application.
 */

/** Le téléphone et le serveur de secours d'un essai, dans [dossier]. */
private class Terrain(dossier: TemporaryFolder, sortie: String) {
    val telephone: File = dossier.newFolder("telephone")
    val serveur: File = dossier.newFolder("serveur")
    val politique = File(dossier.root, "politique.json").apply { writeText(File("stubs/fr/dorranix/serveur/politique.json").readText()) }

    val reglages = Properties().apply {
        setProperty("serveur.cle", "essai")
        setProperty("serveur.port", "0")
        setProperty("serveur.donnees", serveur.path)
        setProperty("serveur.politique", politique.path)
        setProperty("appli.sortie", "target/appli/$sortie")
    }

    /** Pose [combien] photos sur le téléphone ; les [gardees] premières sont aussi sur les deux sources. */
    fun photos(combien: Int, gardees: Int) {
        for (i in 0 until combien) {
            val octets = "photo $i".toByteArray()
            File(telephone, nom(i)).writeBytes(octets)
            if (i < gardees) for (source in listOf("nas", "nuage")) {
                File(serveur, "photos/$source/${nom(i)}").apply { parentFile.mkdirs() }.writeBytes(octets)
            }
        }
    }

    fun nom(i: Int) = "p%03d.png".format(i)

    /** Les photos encore sur le téléphone. */
    fun restantes() = telephone.list()!!.filter { !it.startsWith(".") }.sorted()
}

/** Règle l'adresse et la clé, scanne le téléphone et, si [approuver], approuve la politique. */
@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.preparer(hote: Hote, approuver: Boolean) = with(hote) {
    geste("https://safedelete.exemple.fr={api}")
    geste("clé d'API=essai")
    geste("Enregistrer et examiner")
    geste("Rescanner le téléphone")
    if (approuver) approuverLaPolitique(hote)
    geste("Fichiers")
}

@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.approuverLaPolitique(hote: Hote) = with(hote) {
    geste("Politique")
    geste("Approuver cette politique")
    geste("Je suis d'accord")
    // The stand-in policy's two sources are read by one kind of crawler.
    geste("J'accepte ce risque")
}

/** Une touche, sans attendre le travail de fond qu'elle lance ; une ligne de liste est amenée à l'écran. */
@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.toucher(texte: String) {
    if (onAllNodesWithText(texte).fetchSemanticsNodes().isEmpty()) {
        onNode(hasScrollToNodeAction()).performScrollToNode(hasText(texte))
    }
    onNodeWithText(texte).performClick()
    waitForIdle()
}

/** Demande la suppression de la photo [nom] depuis sa fiche. */
@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.supprimer(nom: String) {
    toucher(nom)
    toucher("Supprimer ce fichier")
}

/** Attend [condition] en faisant [entre] chaque fois ; par défaut sans faire tourner le fil principal. */
private fun attendre(entre: () -> Unit = { Thread.sleep(10) }, condition: () -> Boolean) {
    val limite = System.currentTimeMillis() + 60_000
    while (!condition()) {
        check(System.currentTimeMillis() < limite) { "délai dépassé" }
        entre()
    }
}

/** L'application a dit [texte] depuis la dernière ligne d'état. */
private fun Hote.aDit(texte: String) {
    val ligne = ligneDEtat()
    assertTrue("« $texte » attendu dans : $ligne", texte in ligne)
}

/**
 * Un client qui n'achève pas sa requête tient le seul fil du serveur de secours : tant qu'il est
 * là, le serveur tarde à répondre à l'application.
 */
private class Lenteur(api: String) : AutoCloseable {
    private val prise = URI(api).let { Socket(it.host, it.port) }

    init {
        prise.getOutputStream().write("POST /politique HTTP/1.1\r\nHost: x\r\nX-API-Key: essai\r\nContent-Length: 2\r\n\r\n".toByteArray())
    }

    override fun close() {
        prise.getOutputStream().write("{}".toByteArray())
        prise.getInputStream().read()
        prise.close()
    }
}

/** Ce qui tourne : le scan et le relevé, et le bouton qui les arrête. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class EcranTachesTest {

    @get:Rule
    val dossier = TemporaryFolder()

    @Test
    fun `Taches montre le scan et le releve en cours, et Arreter les arrete`() {
        val terrain = Terrain(dossier, "taches")
        // More than one lot of the survey (200 fingerprints).
        terrain.photos(201, 3)
        Hote.avec(terrain.reglages, terrain.telephone) { hote ->
            with(hote) {
                geste("https://safedelete.exemple.fr={api}")
                geste("clé d'API=essai")
                geste("Enregistrer et examiner")

                // The scan is asked for and stopped from Tâches before it gets anywhere.
                toucher("Rescanner le téléphone")
                toucher("Tâches")
                onNodeWithText("▶ Scan local").assertExists()
                toucher("Arrêter")
                tourner()
                aDit("arrêt demandé — scan local s'interrompt au fichier suivant.")
                onNodeWithText("Rien ne tourne, et rien n'attend.").assertExists()
                assertNull("un scan arrêté n'écrit rien", Magasin.lire(RuntimeEnvironment.getApplication()))

                // Scanned again, with a slow server: the survey holds its first lot when it is stopped.
                val lenteur = Lenteur(api)
                geste("Fichiers")
                toucher("Rescanner le téléphone")
                attendre({ tourner(200) }) { !Chantiers.longs.enAttenteOuEnCours && Chantiers.verdicts.enCours }
                toucher("Tâches")
                photo("releve-en-cours")
                onNodeWithText("▶ Relevé des verdicts").assertExists()
                toucher("Arrêter")
                tourner(100)
                aDit("arrêt du relevé demandé — il s'interrompt au lot suivant.")
                lenteur.close()
                tourner()
                onNodeWithText("Rien ne tourne, et rien n'attend.").assertExists()

                // The lot in flight was received; the next one never left, so the lists stay partial.
                geste("Fichiers")
                photo("releve-arrete")
                onNodeWithText("Supprimables  (3…)").assertExists()
                onNodeWithText("Non sauvegardées  (197…)").assertExists()
            }
        }
    }
}

/** Ce qui attend l'utilisateur : la file à l'unité, et les gestes qu'Android n'a pas pu présenter. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class EcranTachesEnAttenteTest {

    @get:Rule
    val dossier = TemporaryFolder()

    @Test
    fun `Taches vide la file, abandonne un geste et le redemande quand Android n'a pas pu l'ouvrir`() {
        val terrain = Terrain(dossier, "taches-en-attente")
        terrain.photos(3, 3)
        val (p0, p1, p2) = (0..2).map(terrain::nom)
        Hote.avec(terrain.reglages, terrain.telephone) { hote ->
            with(hote) {
                preparer(hote, approuver = true)

                // The server is slow: the first deletion is being re-checked, the two others wait.
                val lenteur = Lenteur(api)
                for (nom in listOf(p0, p1, p2)) supprimer(nom)
                tourner(300)
                toucher("Tâches")
                photo("file")
                onNodeWithText("$p1, $p2").assertExists()
                toucher("Vider la file")
                tourner(100)
                aDit("2 suppression(s) retirée(s) de la file. Celle qui est déjà partie ira à son terme : elle a passé ses contrôles.")
                lenteur.close()
                tourner()
                assertEquals(listOf(p1, p2), terrain.restantes())

                // p1 is gone from the phone when Android's window is asked for: the request is
                // suspended, and p2, asked for next, waits with it.
                geste("Fichiers")
                supprimer(p1)
                attendre { Suppressions.attendentLeSysteme.isNotEmpty() }
                val ailleurs = File(dossier.newFolder("ailleurs"), p1)
                File(terrain.telephone, p1).renameTo(ailleurs)
                tourner()
                supprimer(p2)
                tourner()
                toucher("Tâches")
                photo("gestes-suspendus")
                assertEquals(2, onAllNodesWithText("Abandonner").fetchSemanticsNodes().size)
                onAllNodesWithText("Le système n'a pas pu ouvrir la fenêtre", substring = true)[0].assertExists()

                // Tasks are listed in the order asked: the second is p2's.
                onAllNodesWithText("Abandonner")[1].performClick()
                tourner()
                aDit("1 fichier(s) ne seront pas effacés. Rien n'a été supprimé — vous pouvez les redemander quand vous voulez.")

                // p1 is back: « Autoriser maintenant » asks Android again, and it is erased.
                ailleurs.renameTo(File(terrain.telephone, p1))
                toucher("Autoriser maintenant")
                tourner()
                onNodeWithText("Rien ne tourne, et rien n'attend.").assertExists()
                assertEquals(listOf(p2), terrain.restantes())
            }
        }
    }
}

/** Un changement de politique retient les suppressions demandées sous l'ancienne, jusqu'à ce que Tâches le juge. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class EcranTachesPolitiqueTest {

    @get:Rule
    val dossier = TemporaryFolder()

    @Test
    fun `Taches refuse puis accepte un changement de politique, et les suppressions retenues suivent`() {
        val terrain = Terrain(dossier, "taches-politique")
        terrain.photos(5, 5)
        val (p0, p1, p2, p3, p4) = (0..4).map(terrain::nom)
        Hote.avec(terrain.reglages, terrain.telephone) { hote ->
            with(hote) {
                preparer(hote, approuver = true)

                // Refused: p1, asked for under the first policy, is not erased; p2, asked for
                // under the second, is.
                changerDePolitique(hote, terrain, p0, p1, "\"age_max_scan_s\": 86400", "\"age_max_scan_s\": 43200")
                supprimer(p2)
                tourner()
                geste("Tâches")
                photo("changement-de-politique")
                onNodeWithText("1 suppression(s) ont été demandées sous une politique qui n'est plus celle en vigueur. " +
                    "âge maximum du scan : 1 jour → 12 h (plus strict)", substring = true).assertExists()
                geste("Refuser cette politique")
                geste("Refuser")
                onNodeWithText("Rien ne tourne, et rien n'attend.").assertExists()
                assertEquals(listOf(p0, p1, p3, p4), terrain.restantes())

                // Accepted: p3, asked for under the second policy, leaves under the third, with p4.
                geste("Fichiers")
                changerDePolitique(hote, terrain, p0, p3, "\"age_max_scan_s\": 43200", "\"age_max_scan_s\": 21600")
                supprimer(p4)
                tourner()
                geste("Tâches")
                geste("Continuer sous la nouvelle politique")
                onNodeWithText("Rien ne tourne, et rien n'attend.").assertExists()
                assertEquals(listOf(p0, p1), terrain.restantes())
            }
        }
    }

    /**
     * Pendant que [enCours] est revérifiée et que [enFile] attend, l'approbation est retirée ; la
     * politique du serveur passe de [avant] à [apres], est relue et approuvée.
     */
    private fun ComposeUiTest.changerDePolitique(hote: Hote, terrain: Terrain, enCours: String, enFile: String, avant: String, apres: String) =
        with(hote) {
            val lenteur = Lenteur(api)
            supprimer(enCours)
            supprimer(enFile)
            toucher("Politique")
            toucher("Retirer mon approbation")
            toucher("Retirer")
            lenteur.close()
            tourner()
            terrain.politique.writeText(terrain.politique.readText().replace(avant, apres))
            geste("Relire la politique")
            approuverLaPolitique(hote)
            geste("Fichiers")
        }
}

/** Après un redémarrage, les suppressions et les tâches en attente sont reprises. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class EcranRepriseTest {

    @get:Rule
    val dossier = TemporaryFolder()

    @Test
    fun `apres un redemarrage, les suppressions demandees et leur tache sont reprises, et repassent leurs controles`() {
        val terrain = Terrain(dossier, "reprise")
        terrain.photos(3, 3)
        val (p0, p1, p2) = (0..2).map(terrain::nom)
        // One server for both runs, as the owner's service outlives the app.
        val serveur = ServeurDEssai(terrain.serveur)
        val donnees = dossier.newFolder("donnees-de-l-appli")
        val reglages = Properties().apply {
            putAll(terrain.reglages)
            setProperty("appli.api", serveur.base)
            setProperty("appli.medias", terrain.telephone.path)
            setProperty("appli.donnees", donnees.path)
        }
        assertEquals(0, lancerAPart(AvantLaFermeture::class.java, reglages))
        assertTrue(File(donnees, "files/gestes.json").isFile)

        // While the app was gone, p2 was edited on the phone.
        File(terrain.telephone, p2).writeText("photo retouchée")
        Hote.avec(reglages, terrain.telephone) { hote ->
            with(hote) {
                photo("apres-le-redemarrage")
                geste("Tâches")
                onNodeWithText("Rien ne tourne, et rien n'attend.").assertExists()
            }
        }
        serveur.arreter()
        assertTrue(ShadowLog.getLogsForTag("safedelete").any { it.msg == "[file] 1 tâche(s) reprises du disque." })
        // p0 and p1 were erased after their checks; p2 changed since its check, so it stays.
        assertEquals(listOf(p2), terrain.restantes())
    }

    /** Lance la classe d'essai [classe] dans un autre processus, avec [reglages] ; rend son code de sortie. */
    private fun lancerAPart(classe: Class<*>, reglages: Properties): Int {
        val commande = listOf(ProcessHandle.current().info().command().get()) +
            ManagementFactory.getRuntimeMXBean().inputArguments +
            reglages.stringPropertyNames().map { "-D$it=${reglages.getProperty(it)}" } +
            listOf("-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", classe.name)
        val journal = File("target/appli/${classe.simpleName}.txt").apply { parentFile.mkdirs() }
        return ProcessBuilder(commande).redirectErrorStream(true).redirectOutput(journal).start().waitFor()
    }

    /**
     * Le premier lancement, lancé à part par l'essai ci-dessus : trois suppressions demandées, la
     * première revérifiée auprès d'un serveur lent, quand le téléphone tue l'application.
     */
    @RunWith(RobolectricTestRunner::class)
    class AvantLaFermeture {
        @Test
        fun avant() {
            val reglages = System.getProperties()
            Hote.avec(reglages, File(reglages.getProperty("appli.medias"))) { hote ->
                preparer(hote, approuver = true)
                Lenteur(hote.api).use {
                    for (i in 0..2) supprimer("p%03d.png".format(i))
                    attendre { Chantiers.unite.enCours && Suppressions.enAttente.size == 3 }
                    // What the app has written to its storage outlives it; its memory does not.
                    RuntimeEnvironment.getApplication().filesDir.parentFile!!.copyRecursively(File(reglages.getProperty("appli.donnees")), overwrite = true)
                    Runtime.getRuntime().halt(0)
                }
            }
        }
    }
}
