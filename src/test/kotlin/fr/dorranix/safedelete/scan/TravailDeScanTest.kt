package fr.dorranix.safedelete.scan

import android.content.Intent
import android.os.SystemClock
import android.provider.MediaStore
import fr.dorranix.safedelete.magasin.Magasin
import fr.dorranix.safedelete.mediatheque.Mediatheque
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.ordonnancement.Genres
import fr.dorranix.safedelete.ordonnancement.Ordonnancement
import fr.dorranix.safedelete.travaux.Chantiers
import fr.dorranix.safedelete.travaux.Depart
import fr.dorranix.safedelete.travaux.EtatDeTravail
import fr.dorranix.safedelete.travaux.ServiceDeTravaux
import fr.dorranix.stubs.MediathequeDuTelephone
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.random.Random
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Le scan tel que l'application le lance : file de tâches, service de premier plan, voie longue. */
@RunWith(RobolectricTestRunner::class)
class TravailDeScanTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sommes = HashMap<String, String>()
    private val magasin get() = File(app.filesDir, "empreintes.json")

    @Before
    fun installer() {
        val dossier = File(app.cacheDir, "dcim").apply { mkdirs() }
        for ((nom, taille) in listOf("a.jpg" to 3_000, "b.png" to 5_000, "c.mp4" to 70_000)) {
            val octets = Random(taille).nextBytes(taille)
            File(dossier, nom).writeBytes(octets)
            sommes[nom] = MessageDigest.getInstance("SHA-256").digest(octets).joinToString("") { "%02x".format(it) }
        }
        Robolectric.setupContentProvider(MediathequeDuTelephone::class.java, MediaStore.AUTHORITY).servir(dossier)
        // The same wiring as the screen's installation: the long lane starts the service.
        Ordonnancement.installer(
            app.filesDir,
            { SystemClock.elapsedRealtime() },
            { travail -> Chantiers.lancerLong(app, travail) == Depart.LANCE },
        ) { tache ->
            if (tache.genre != Genres.SCAN) null else TravailDeScan(
                object : LectureDeLaMediatheque {
                    override fun lister() = Mediatheque.lister(app)
                    override fun condensats(media: Media) = Mediatheque.condensats(app, media)
                },
                EcritureDeLInventaire { medias -> Magasin.ecrire(app, medias) },
            )
        }
    }

    @After
    fun remettre() {
        Chantiers.longs.observateur = null
        Ordonnancement.oublierPourEssai()
    }

    /** Android crée le service que l'application a demandé, comme l'hôte le ferait. */
    private fun porteur() =
        Robolectric.buildService(ServiceDeTravaux::class.java, shadowOf(app).nextStartedService).create()

    private fun attendre(condition: () -> Boolean) {
        val limite = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < limite) { "délai dépassé" }
            Thread.sleep(10)
        }
    }

    @Test
    fun `le scan inscrit dans la file ecrit les sommes SHA-256 des trois fichiers`() {
        val fini = CountDownLatch(1)
        Chantiers.longs.observateur = { _, termine -> if (termine) fini.countDown() }

        assertEquals(Ordonnancement.Inscription.Ajoutee, Ordonnancement.inscrire(Ordonnancement.tacheDeScan()))
        val service = porteur().startCommand(0, 1).get()

        assertTrue(fini.await(10, SECONDS))
        assertEquals(EtatDeTravail.ACHEVE, Chantiers.longs.etatTermine)
        val photos = JSONObject(magasin.readText()).getJSONArray("photos")
        val lues = (0 until photos.length()).map { photos.getJSONObject(it) }
            .associate { it.getString("nom") to it.getJSONObject("condensats").getString("sha256") }
        assertEquals(sommes, lues)
        // The task is concluded and the service lets itself go.
        attendre { Ordonnancement.file.toutes().isEmpty() && shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun `l'arret demande au service arrete le scan sans rien ecrire`() {
        val arrive = CountDownLatch(1)
        val reprise = CountDownLatch(1)
        // The job's first message holds it until the stop has been delivered.
        Chantiers.longs.observateur = { _, termine -> if (!termine && arrive.count > 0) { arrive.countDown(); reprise.await() } }

        Ordonnancement.inscrire(Ordonnancement.tacheDeScan())
        val porteur = porteur()
        val service = porteur.startCommand(0, 1).get()
        assertTrue(arrive.await(10, SECONDS))
        porteur.withIntent(Intent(app, ServiceDeTravaux::class.java).setAction(ServiceDeTravaux.ACTION_ARRETER)).startCommand(0, 2)
        reprise.countDown()

        attendre { Ordonnancement.file.toutes().isEmpty() && shadowOf(service).isStoppedBySelf }
        // ARRETE is reached only through ARRET_HONORE: the body gave up (ECOURTE) while a stop was asked.
        assertEquals(EtatDeTravail.ARRETE, Chantiers.longs.etatTermine)
        assertEquals("scan interrompu — rien enregistré", Chantiers.longs.avancement)
        assertFalse(magasin.exists())
    }
}
