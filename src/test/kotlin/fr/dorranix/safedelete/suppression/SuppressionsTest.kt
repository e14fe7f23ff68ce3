package fr.dorranix.safedelete.suppression

import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import fr.dorranix.api.EtatDuService
import fr.dorranix.ordonnanceur.Tache
import fr.dorranix.safedelete.ServeurDEssai
import fr.dorranix.safedelete.contrat.Transitions
import fr.dorranix.safedelete.magasin.Effacees
import fr.dorranix.safedelete.magasin.Magasin
import fr.dorranix.safedelete.mediatheque.Mediatheque
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.ordonnancement.Genres
import fr.dorranix.safedelete.ordonnancement.Ordonnancement
import fr.dorranix.safedelete.politique.Approbation
import fr.dorranix.safedelete.politique.EmpreinteApprouvee
import fr.dorranix.safedelete.reglages.clientApi
import fr.dorranix.safedelete.travaux.Chantiers
import fr.dorranix.safedelete.travaux.Depart
import fr.dorranix.safedelete.travaux.ServiceDeTravaux
import fr.dorranix.safedelete.travaux.Travail
import fr.dorranix.stubs.MediathequeDuTelephone
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.Shadows.shadowOf

/** Les suppressions telles que l'écran les branche : file unitaire, dépôt, demande au système, campagne. */
@RunWith(RobolectricTestRunner::class)
class SuppressionsTest {

    @get:Rule
    val dossier = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var serveur: ServeurDEssai
    private lateinit var telephone: File
    private lateinit var approbation: Approbation
    private lateinit var avis: AvisDuServeur

    private val relecture = RelectureLocale { Mediatheque.condensats(app, it.copy(condensats = emptyMap())) }
    private val vigueur = AccordEnVigueur { approbation.empreinteApprouvee() }
    private val retrait = RetraitDeLInventaire { partis -> Magasin.retirer(app, partis) }

    @Before
    fun installer() {
        telephone = dossier.newFolder("dcim")
        serveur = ServeurDEssai(dossier.newFolder("donnees"))
        serveur.regler(app)
        for (nom in listOf("a.jpg", "b.jpg", "c.jpg")) {
            File(telephone, nom).writeText("photo $nom")
            serveur.deposer(nom, "photo $nom".toByteArray(), "nas", "nuage")
        }
        Robolectric.setupContentProvider(MediathequeDuTelephone::class.java, MediaStore.AUTHORITY).servir(telephone)
        Magasin.ecrire(app, Mediatheque.lister(app)!!.map { Mediatheque.condensats(app, it)!! })
        val api = clientApi(app, EtatDuService())
        avis = AvisDuServeur { fraiches -> api.interroger(fraiches.map { it.condensats }) }
        approbation = Approbation(app).apply { poser(api.politique().getJSONObject("politique"), "aujourd'hui") }
        // The screen's installation: a deletion ready to leave becomes a unit task.
        Suppressions.ouvrirLeCarnetDesGestes(app.filesDir)
        Suppressions.setQuandUneSuppressionPeutPartir { entree, contrat ->
            Ordonnancement.inscrire(
                Ordonnancement.tacheUnitaire(entree.media.id, entree.libelleDuGeste, contrat, entree.geste),
            ) == Ordonnancement.Inscription.Ajoutee
        }
        Ordonnancement.installer(app.filesDir, { SystemClock.elapsedRealtime() }, { Chantiers.lancerLong(app, it) == Depart.LANCE }, ::travailDe)
    }

    @After
    fun remettre() {
        Suppressions.viderLaFile()
        Suppressions.toutAbandonner()
        Ordonnancement.oublierPourEssai()
        // Later tests of this JVM read the same erased media ids.
        Effacees.oublier()
        serveur.arreter()
    }

    private fun scan(): List<Media> = Magasin.lire(app)?.medias.orEmpty()

    private fun media(nom: String) = scan().single { it.nom == nom }

    /** Le travail d'une tâche, construit comme l'écran le construit. */
    private fun travailDe(tache: Tache): Travail? = when (tache.genre) {
        Genres.UNITAIRE -> scan().find { it.id == tache.charge["media"]?.toLong() }?.let {
            Suppressions.travailUnitaire(it, tache.charge.getValue("contrat"), tache.charge.getValue("geste"), tache.libelle)
        }
        Genres.CAMPAGNE -> TravailDeCampagne(
            scan().filter { it.id.toString() in tache.charge.getValue("medias").split(',') },
            EmpreinteApprouvee(tache.charge.getValue("contrat")), 200,
            relecture, avis, Effacement.EffaceurMediatheque(app), vigueur, retrait,
        )
        else -> null
    }

    private fun supprimer(media: Media) = remettreEnFile(media, approbation.empreinteApprouvee(), vigueur)

    private fun attendre(condition: () -> Boolean) {
        val limite = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < limite) { "délai dépassé" }
            Thread.sleep(10)
        }
    }

    /** L'utilisateur autorise l'écriture, comme la fenêtre du système la lui demande. */
    private fun autoriser(medias: List<Media>) {
        // The request opens its consent screen; "Allow" there grants.
        val demande = Effacement.demandeDEcriture(app, medias) as RoboIntentSender
        app.sendBroadcast(shadowOf(demande.pendingIntent).savedIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun `une suppression a l'unite efface un fichier garde de la mediatheque`() {
        val a = media("a.jpg")
        autoriser(listOf(a))

        assertTrue(supprimer(a))
        attendre { Suppressions.enAttente.isEmpty() && !Chantiers.unite.enAttenteOuEnCours }

        assertFalse(File(telephone, "a.jpg").exists())
        assertTrue(Effacees.contains(a.id))
        assertEquals(listOf("b.jpg", "c.jpg"), scan().map { it.nom }.sorted())
        assertEquals("a.jpg supprimé, après ses deux contrôles.", Chantiers.unite.avancement)
    }

    /** Ce que fait l'écran : présente le dépôt au système, puis constate sa réponse. */
    private fun presenterPuisConstater(accorde: Boolean): List<OrdreDEffacement> {
        assertTrue(Suppressions.bonMomentPourPresenter())
        val ordres = Suppressions.prendreCeQuiAttendLeSysteme()
        Suppressions.soumettreAuSysteme(ordres)
        assertTrue(Suppressions.enCoursDeConfirmation)
        if (accorde) autoriser(ordres.map { it.media })
        val attendues = Suppressions.reprendreLesSoumises()
        assertEquals(ordres, attendues)
        return attendues
    }

    @Test
    fun `une suppression que le systeme doit autoriser attend au depot, puis est revérifiee et effacee, ou annulee au refus`() {
        val (b, c) = media("b.jpg") to media("c.jpg")
        supprimer(b)
        attendre { Suppressions.attendentLeSysteme == setOf(b.id) && !Chantiers.unite.enAttenteOuEnCours }
        assertTrue(File(telephone, "b.jpg").exists())
        assertEquals(listOf("geste:${b.id}" to listOf(b.id)), Suppressions.attentes().map { a -> a.cle to a.ordres.map { it.media.id } })

        val autorisees = presenterPuisConstater(accorde = true)
        val geste = Suppressions.gestePresente!!
        Suppressions.noterAutorises(autorisees.map { it.media.id }.toSet())
        val campagne = Ordonnancement.tacheDeCampagne(
            geste, Suppressions.libelleDuGestePresente!!, autorisees.map { it.media.id }, approbation.empreinteApprouvee().valeur,
        )
        assertEquals(Ordonnancement.Inscription.Ajoutee, Ordonnancement.inscrire(campagne))
        Suppressions.terminerLeGestePresente()
        // Android creates the service the campaign asked for.
        Robolectric.buildService(ServiceDeTravaux::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        attendre { Chantiers.longs.etatTermine != null && Ordonnancement.file.toutes().isEmpty() }
        assertFalse(File(telephone, "b.jpg").exists())
        assertTrue(Effacees.contains(b.id))
        assertEquals(emptySet<Long>(), Suppressions.attendentLeSysteme)

        supprimer(c)
        attendre { Suppressions.attendentLeSysteme == setOf(c.id) && !Chantiers.unite.enAttenteOuEnCours }
        assertEquals(1, Suppressions.annulerLeGestePresente(presenterPuisConstater(accorde = false)))
        assertTrue(File(telephone, "c.jpg").exists())
        assertEquals(emptyList<Any>(), Suppressions.attentes())
        assertFalse(Suppressions.enCoursDeConfirmation)
    }

    private fun remettreEnFile(media: Media, contrat: EmpreinteApprouvee, accord: AccordEnVigueur, geste: Suppressions.GesteRange? = null) =
        if (geste == null) Suppressions.mettreEnFile(media, contrat, relecture, avis, Effacement.EffaceurMediatheque(app), accord, retrait)
        else Suppressions.mettreEnFile(
            media, contrat, relecture, avis, Effacement.EffaceurMediatheque(app), accord, retrait,
            poubelle = geste.cle, libelleDuGeste = geste.libelle,
        )

    @Test
    fun `les suppressions en attente sont relues du carnet apres un redemarrage`() {
        val (a, b) = media("a.jpg") to media("b.jpg")
        // The lane refuses every departure: both wait in the queue.
        Suppressions.setQuandUneSuppressionPeutPartir { _, _ -> false }
        supprimer(a)
        remettreEnFile(b, approbation.empreinteApprouvee(), vigueur, Suppressions.GesteRange(TravailDeCampagne.GESTE, "Suppression en masse", emptyList()))
        // The notebook outlives the process; its memory does not.
        val disque = dossier.newFolder("apres")
        File(app.filesDir, "gestes.json").copyTo(File(disque, "gestes.json"))
        Suppressions.viderLaFile()

        val rangees = Suppressions.ouvrirLeCarnetDesGestes(disque)
        assertEquals(
            listOf("geste:${a.id}" to listOf(a.id), TravailDeCampagne.GESTE to listOf(b.id)),
            rangees.map { it.cle to it.ids },
        )
        val reprises = Suppressions.reprendreLesGestes(rangees) { geste, id ->
            remettreEnFile(scan().single { it.id == id }, approbation.empreinteApprouvee(), vigueur, geste)
        }
        assertEquals(2, reprises)
        assertEquals(setOf(a.id, b.id), Suppressions.enAttente)
        assertEquals(listOf("Suppression de a.jpg", "Suppression en masse"), rangees.map { it.libelle })
        // A media already queued is not taken twice.
        assertEquals(0, Suppressions.reprendreLesGestes(rangees) { _, _ -> true })
    }

    @Test
    fun `un changement de politique retient la file jusqu'au jugement de la transition`() {
        Transitions.oublier()
        val departs = mutableListOf<Pair<Long, String>>()
        Suppressions.setQuandUneSuppressionPeutPartir { entree, contrat -> departs += entree.media.id to contrat; false }
        var enVigueur = "ancienne"
        val accord = AccordEnVigueur { EmpreinteApprouvee(enVigueur) }
        val (a, b) = media("a.jpg") to media("b.jpg")
        remettreEnFile(a, EmpreinteApprouvee("ancienne"), accord)
        remettreEnFile(b, EmpreinteApprouvee("ancienne"), accord)
        assertEquals(a.id to "ancienne", departs.last())

        enVigueur = "nouvelle"
        departs.clear()
        Suppressions.depiler()
        assertEquals(emptyList<Any>(), departs)
        assertEquals("ancienne" to "nouvelle", Suppressions.transitionEnAttente)
        assertEquals(2, Suppressions.annulablesSous("ancienne"))
        assertEquals(0, Suppressions.jugerLaTransition(Transitions.Jugement.ACCEPTEE))
        assertEquals(listOf(a.id to "nouvelle"), departs)
        assertEquals(null, Suppressions.transitionEnAttente)

        enVigueur = "troisieme"
        departs.clear()
        Suppressions.depiler()
        assertEquals("ancienne" to "troisieme", Suppressions.transitionEnAttente)
        assertEquals(2, Suppressions.jugerLaTransition(Transitions.Jugement.REFUSEE))
        assertEquals(emptyList<Any>(), departs)
        assertEquals(emptySet<Long>(), Suppressions.enAttente)
    }
}
