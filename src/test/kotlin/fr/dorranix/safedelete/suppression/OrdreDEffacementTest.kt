/*
 * Checks that OrdreDEffacement.statuer gives Sort.Effacer in the one fully matching case and
 * Sort.Conserver with a readable reason in four others: no approval, a file changed since the
 * examination, a changed policy, and a file no longer proved kept. Each test starts a
 * ServeurDEssai, builds the approved fingerprint from the policy that server returns, and sends
 * AvisDuServeur to the same server, so verdicts come from real requests.
 */
package fr.dorranix.safedelete.suppression

import fr.dorranix.api.EtatDuService
import fr.dorranix.safedelete.ServeurDEssai
import fr.dorranix.safedelete.ServeurDEssai.Companion.media
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.politique.EmpreinteApprouvee
import fr.dorranix.safedelete.politique.empreintePolitique
import fr.dorranix.safedelete.reglages.clientApi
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

@RunWith(RobolectricTestRunner::class)
class OrdreDEffacementTest {

    @get:Rule
    val dossier = TemporaryFolder()

    private lateinit var serveur: ServeurDEssai
    private lateinit var avis: AvisDuServeur
    /**
     * Replaced in demarrer by the fingerprint computed from the server's own policy.
     */
    private var approuvee = EmpreinteApprouvee("")
    /**
     * gardee's bytes go to both nas and nuage and seule's only to nas, so under the two-copy
     * policy only gardee counts as kept.
     */
    private val gardee = media(1, "gardee.jpg", "gardée".toByteArray())
    private val seule = media(2, "seule.jpg", "seule".toByteArray())

    @Before
    fun demarrer() {
        val contexte = RuntimeEnvironment.getApplication()
        serveur = ServeurDEssai(dossier.newFolder("donnees"))
        serveur.regler(contexte)
        serveur.deposer(gardee.nom, "gardée".toByteArray(), "nas", "nuage")
        serveur.deposer(seule.nom, "seule".toByteArray(), "nas")
        val api = clientApi(contexte, EtatDuService())
        // Each revalidation asks the server about the hashes of the freshly reread media, so a
        // verdict reflects what is in the data folder when the call is made.
        avis = AvisDuServeur { fraiches -> api.interroger(fraiches.map { it.condensats }) }
        approuvee = EmpreinteApprouvee(empreintePolitique(api.politique().getJSONObject("politique")))
    }

    @After
    fun arreter() = serveur.arreter()

    /**
     * The default rereading returns the media unchanged, as if the file on disk still matched what
     * was examined; revalider runs over a one-item list before statuer judges it.
     */
    private fun statuer(media: Media, approbation: EmpreinteApprouvee, relecture: RelectureLocale = RelectureLocale { it }) =
        OrdreDEffacement.statuer(media, revalider(listOf(media), relecture, avis), approbation)

    @Test
    fun `un fichier garde sous la politique approuvee recoit son ordre d'effacement`() {
        val sort = statuer(gardee, approuvee)
        assertEquals(gardee.id, (sort as Sort.Effacer).ordre.media.id)
    }

    @Test
    fun `statuer conserve sans approbation, fichier modifie, politique changee ou fichier non garde`() {
        fun motif(sort: Sort) = (sort as Sort.Conserver).motif
        assertTrue(motif(statuer(gardee, EmpreinteApprouvee(""))).contains("n'est pas approuvée"))
        // Rereading gardee now yields seule's hashes, simulating a file edited after the
        // examination.
        val modifie = RelectureLocale { it.copy(condensats = seule.condensats) }
        assertTrue(motif(statuer(gardee, approuvee, modifie)).contains("a changé depuis l'examen"))
        assertTrue(motif(statuer(gardee, EmpreinteApprouvee("une autre politique"))).contains("a CHANGÉ depuis"))
        // seule sits on nas only, so the server reports it as non_sauvegarde.
        assertTrue(motif(statuer(seule, approuvee)).contains("n'est plus prouvé sauvegardé (non_sauvegarde)"))
    }
}
