/*
 * Tests the Api client against a local ServeurDeSecours whose behaviour comes from the shared
 * reglages properties, and against one bare HttpServer. Each test checks a response status and
 * what it leaves in the shared EtatDuService: the contract header, a 503 maintenance, 426 bans or
 * minimum versions, and a 401 on signaler. The @Before step writes a policy file, starts the
 * server on a free port and builds an Api with key "essai" and version "0.62". Tests then edit
 * reglages between calls, and expect the next response to follow the new settings.
 */
package fr.dorranix.api

import com.sun.net.httpserver.HttpServer
import fr.dorranix.serveur.ServeurDeSecours
import fr.dorranix.sommes.Hachage
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Properties
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ApiTest {

    @get:Rule
    val dossier = TemporaryFolder()

    private val reglages = Properties()
    /**
     * The server receives a lambda returning reglages, so properties set or removed later in a
     * test still reach the responses that follow.
     */
    private val serveur = ServeurDeSecours { reglages }
    private val etat = EtatDuService()
    private lateinit var base: String
    private lateinit var api: Api

    @Before
    fun demarrer() {
        val politique = dossier.newFile("politique.json").apply {
            writeText(
                """{"exige":[{"crawler":"photos","backend":"nas"},{"crawler":"photos","backend":"nuage"}],
                "copies_minimum":2}"""
            )
        }
        // Port "0" lets the system choose a free port, and demarrer returns the port actually
        // bound, which base is built from.
        reglages.setProperty("serveur.port", "0")
        reglages.setProperty("serveur.cle", "essai")
        reglages.setProperty("serveur.politique", politique.path)
        reglages.setProperty("serveur.donnees", dossier.newFolder("donnees").path)
        base = "http://127.0.0.1:${serveur.demarrer()}"
        api = Api(base, "essai", "0.62", etat)
    }

    @After
    fun arreter() = serveur.arreter()

    /** Pose [contenu] dans le dossier de chaque backend nommé ; rend sa somme sha256. */
    private fun deposer(nom: String, contenu: String, vararg backends: String): String {
        // The files go under the folder given as serveur.donnees. The returned hex SHA-256 of
        // contenu is the sum that signaler sends.
        for (backend in backends) File(dossier.root, "donnees/photos/$backend/$nom").apply { parentFile.mkdirs() }.writeText(contenu)
        return Hachage.hex(MessageDigest.getInstance("SHA-256").digest(contenu.toByteArray()))
    }

    @Test
    fun `le contrat 6 leve la mise a jour, un autre l'exige meme sur un 200`() {
        // A pending update demand from an older state must be cleared by a plain 200 from the
        // contract-6 server.
        etat.miseAJourRequise("ancienne")
        api.politique()
        assertNull(etat.miseAJour)

        // A server that speaks contract 8, which this client does not read.
        val autre = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { e ->
                e.responseHeaders.add("X-Contrat", "8")
                // The length 2 matches the two bytes of "{}".
                e.sendResponseHeaders(200, 2)
                e.responseBody.use { it.write("{}".toByteArray()) }
            }
            start()
        }
        try {
            val refus = assertThrows(Api.Refus::class.java) {
                Api("http://127.0.0.1:${autre.address.port}", "essai", "0.62", etat).politique()
            }
            assertEquals(200, refus.statut)
            assertEquals(EtatDuService.Blocage.MISE_A_JOUR, etat.instantane().blocage())
            // The update message names the unreadable contract, here 8.
            assertTrue(etat.miseAJour!!.contains("8"))
        } finally {
            autre.stop(0)
        }
    }

    @Test
    fun `un 503 de maintenance bloque jusqu'a la reprise, un 200 la leve`() {
        reglages.setProperty("serveur.maintenance", "120")
        val avant = System.currentTimeMillis() / 1000
        assertEquals(503, assertThrows(Api.Refus::class.java) { api.politique() }.statut)
        // The 120 seconds become an epoch-second deadline. The range allows one second between
        // avant and the server's own clock reading.
        assertTrue(etat.maintenanceJusqua!! in avant + 120..avant + 121)
        assertTrue(etat.maintenanceMotif.isNotBlank())
        assertEquals(EtatDuService.Blocage.MAINTENANCE, etat.instantane().blocage())
        assertNotNull(api.disponible())

        reglages.remove("serveur.maintenance")
        assertNull(api.joignable())
        assertNull(etat.maintenanceJusqua)
        assertEquals(EtatDuService.Blocage.AUCUN, etat.instantane().blocage())
    }

    @Test
    fun `les 426 bannissent sans bloquer ou exigent la mise a jour, un 200 les leve`() {
        reglages.setProperty("serveur.versions_bannies", "0.61, 0.62")
        assertEquals(426, assertThrows(Api.Refus::class.java) { api.politique() }.statut)
        assertEquals("la version 0.62 est bannie", etat.banni)
        // A ban only records its message and leaves the blocking state at AUCUN.
        assertEquals(EtatDuService.Blocage.AUCUN, etat.instantane().blocage())

        reglages.remove("serveur.versions_bannies")
        reglages.setProperty("serveur.version_minimale", "0.63")
        // The minimum-version refusal also reaches interroger, and an empty list is enough to
        // trigger it.
        assertThrows(Api.Refus::class.java) { api.interroger(emptyList()) }
        assertTrue(etat.miseAJour!!.contains("0.63"))
        assertEquals(EtatDuService.Blocage.MISE_A_JOUR, etat.instantane().blocage())

        reglages.remove("serveur.version_minimale")
        // One successful call clears both the ban and the update demand.
        api.politique()
        assertNull(etat.banni)
        assertNull(etat.miseAJour)
    }

    @Test
    fun `signaler rend Envoye, ou Echoue avec le statut d'un refus`() {
        val somme = deposer("un.jpg", "photo un", "nas")
        assertEquals(Api.Signalement.Envoyé, api.signaler("photos", "nas", "sha256", somme))
        // A client holding the wrong key gets the 401 as an Échoué value rather than an exception.
        val echec = Api(base, "fausse", "0.62", etat)
            .signaler("photos", "nas", "sha256", somme)
        assertEquals(401, (echec as Api.Signalement.Échoué).statut)
    }
}
