package fr.dorranix.safedelete.ordonnancement

import fr.dorranix.ordonnanceur.EtatDeTache
import fr.dorranix.safedelete.travaux.Besoin
import fr.dorranix.safedelete.travaux.Besoins
import fr.dorranix.safedelete.travaux.Chantiers
import fr.dorranix.safedelete.travaux.FinDuCorps
import fr.dorranix.safedelete.travaux.Rapporteur
import fr.dorranix.safedelete.travaux.Travail
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OrdonnancementTest {
    private val app = RuntimeEnvironment.getApplication()
    private val travaux = ConcurrentHashMap<String, Retenu>()

    /** Un travail qui tient sa voie jusqu'à ce qu'on le lâche. */
    private class Retenu(override val nom: String, override val besoin: Besoin) : Travail {
        val lache = CountDownLatch(1)

        override fun executer(rapporteur: Rapporteur): FinDuCorps {
            lache.await()
            return FinDuCorps.ABOUTI
        }
    }

    /** The long lane is run here on a thread of its own, as the service would. */
    private fun installer(lancerLong: (Travail) -> Boolean = { t ->
        Chantiers.longs.deposer(t).also { if (it) Thread { Chantiers.longs.executer {} }.start() }
    }) = Ordonnancement.installer(app.filesDir, { 0L }, lancerLong) { tache ->
        val besoin = when (tache.genre) {
            Genres.SCAN -> Besoins.SCAN
            Genres.RELEVE -> Besoins.RELEVE
            Genres.CAMPAGNE -> Besoins.CAMPAGNE
            else -> Besoins.UNITAIRE
        }
        Retenu(tache.libelle, besoin).also { travaux[tache.id] = it }
    }

    private fun lacher(id: String) = travaux.getValue(id).lache.countDown()

    private fun attendre(condition: () -> Boolean) {
        val limite = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < limite) { "délai dépassé" }
            Thread.sleep(10)
        }
    }

    @After
    fun remettre() {
        Ordonnancement.oublierPourEssai()
        attendre {
            travaux.values.forEach { it.lache.countDown() }
            listOf(Chantiers.longs, Chantiers.unite, Chantiers.verdicts).none { it.enAttenteOuEnCours }
        }
    }

    @Test
    fun `chaque genre part sur sa voie, une voie a la fois, et ce qui attend repart quand elle se libere`() {
        installer()
        val campagne = Ordonnancement.tacheDeCampagne("c", "Campagne", listOf(3, 1), "contrat")
        Ordonnancement.inscrire(Ordonnancement.tacheDeScan())
        Ordonnancement.inscrire(campagne)
        Ordonnancement.inscrire(Ordonnancement.tacheDeReleve())
        Ordonnancement.inscrire(Ordonnancement.tacheUnitaire(7, "Suppression", "contrat", "geste"))

        assertEquals("Scan local", Chantiers.longs.occupeePar)
        assertEquals("Relevé des verdicts", Chantiers.verdicts.occupeePar)
        assertEquals("Suppression", Chantiers.unite.occupeePar)
        // The campaign shares the long lane with the scan: it waits, and says so.
        assertEquals(EtatDeTache.EN_ATTENTE, Ordonnancement.file.de(campagne.id)?.etat)
        assertEquals(listOf("« Campagne » attend qu'un processeur se libère"), Ordonnancement.pourquoiCaNAvancePas())

        // The scan ends: the lane is free, but the unit deletion holds the media library.
        lacher(Ordonnancement.TACHE_DU_SCAN)
        attendre { Chantiers.longs.refus != null && Ordonnancement.file.de(campagne.id)?.etat == EtatDeTache.EN_ATTENTE }
        assertEquals("la médiathèque (Suppression)", Chantiers.longs.refus)
        assertNull(Chantiers.longs.occupeePar)

        // The unit lane hands the library back, and the campaign leaves by itself.
        lacher("unitaire:7")
        attendre { Chantiers.longs.occupeePar == "Campagne" }
        assertEquals(EtatDeTache.EN_COURS, Ordonnancement.file.de(campagne.id)?.etat)
    }

    @Test
    fun `les taches en file sont relues de taches json a l'installation suivante`() {
        val reprises = mutableListOf<String>()
        // The long lane never starts: the scan stays waiting; the full relevé is running.
        installer { false }
        Ordonnancement.inscrire(Ordonnancement.tacheDeScan())
        Ordonnancement.inscrire(Ordonnancement.tacheDeReleveComplet(fusionner = true))
        assertEquals(EtatDeTache.EN_COURS, Ordonnancement.file.de(Ordonnancement.TACHE_DU_RELEVE_COMPLET)?.etat)

        Ordonnancement.oublierPourEssai()
        Ordonnancement.temoin = { reprises += it }
        installer { false }

        assertEquals(listOf("2 tâche(s) reprises du disque."), reprises.take(1))
        val relues = Ordonnancement.file.toutes()
        assertEquals(listOf(Ordonnancement.TACHE_DU_SCAN, Ordonnancement.TACHE_DU_RELEVE_COMPLET), relues.map { it.id })
        // The relevé was running when the queue was lost: it comes back waiting, with its charge.
        assertTrue(relues.all { it.etat == EtatDeTache.EN_ATTENTE })
        assertEquals(listOf(Genres.SCAN, Genres.RELEVE), relues.map { it.genre })
        assertEquals(mapOf("complet" to "oui", "fusionner" to "oui"), relues[1].charge)
    }
}
