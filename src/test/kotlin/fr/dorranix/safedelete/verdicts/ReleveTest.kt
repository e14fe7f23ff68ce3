package fr.dorranix.safedelete.verdicts

import android.os.Handler
import android.os.Looper
import fr.dorranix.api.EtatDuService
import fr.dorranix.safedelete.ServeurDEssai
import fr.dorranix.safedelete.ServeurDEssai.Companion.media
import fr.dorranix.safedelete.api.Signalements
import fr.dorranix.safedelete.etat.Statut
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.reglages.clientApi
import fr.dorranix.safedelete.travaux.Chantiers
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReleveTest {

    @get:Rule
    val dossier = TemporaryFolder()

    private lateinit var serveur: ServeurDEssai
    private val contexte = RuntimeEnvironment.getApplication()

    @Before
    fun demarrer() {
        serveur = ServeurDEssai(dossier.newFolder("donnees"))
        serveur.regler(contexte)
        Verdicts.vider()
    }

    @After
    fun arreter() = serveur.arreter()

    @Test
    fun `un releve de quatre fichiers range les quatre listes et signale la disparition`() {
        val octets = listOf("photo a", "photo b", "photo c", "photo d").map { it.toByteArray() }
        val medias = octets.mapIndexed { i, o -> media(i + 1L, "${'a' + i}.jpg", o) }
        listOf(0, 1, 3).forEach { serveur.deposer(medias[it].nom, octets[it], "nas", "nuage") }
        serveur.deposer(medias[2].nom, octets[2], "nas")
        val api = clientApi(contexte, EtatDuService())
        // The server sees d.jpg in both sources once, then "nuage" loses it.
        api.interroger(listOf(medias[3].condensats))
        serveur.retirer(medias[3].nom, "nuage")

        val statut = Statut()
        val rapport = object : Releve.Rapport {
            override fun debut(total: Int, remplace: Boolean) {}
            override fun dire(quoi: String) {}
            override fun fin(echec: Throwable?, remplace: Boolean, empreintes: List<Media>) = assertEquals(null, echec)
            override fun politiqueLue(politique: JSONObject?) { statut.politique = politique }
        }
        val releve = Releve(
            {
                object : ServeurDesVerdicts {
                    override fun interroger(lot: List<Media>) = api.interroger(lot.map { it.condensats })
                    override fun politique() = api.politique()
                }
            },
            { bloc -> Handler(Looper.getMainLooper()).post(bloc) },
            rapport,
            ReceptionDesVerdicts { json, par -> Signalements.envoyer(api, json, par) },
        )
        AVerifier.deposer(medias)
        val fini = CountDownLatch(1)
        Chantiers.verdicts.observateur = { _, termine -> if (termine) fini.countDown() }
        assertTrue(Chantiers.lancerVerdicts(releve.travailPour(AVerifier.prendre(200), 200, fusionner = true)))
        assertTrue(fini.await(30, TimeUnit.SECONDS))
        Chantiers.verdicts.observateur = null
        shadowOf(Looper.getMainLooper()).idle()
        statut.projeterLesVerdicts()

        assertEquals(0, AVerifier.combien)
        assertEquals(listOf(1L, 2L), statut.supprimables.map { it.id }.sorted())
        assertEquals(listOf(3L to "non_sauvegarde"), statut.manquants.map { it.first.id to it.second })
        assertEquals(listOf(4L to "disparition"), statut.disparues.map { it.first.id to it.second })
        assertEquals(emptyList<Any>(), statut.indecises)
        val signalement = JSONObject(serveur.signalements().single())
        assertEquals("nuage", signalement.getString("backend"))
        assertEquals(medias[3].condensats["sha256"], signalement.getString("valeur"))
    }
}
