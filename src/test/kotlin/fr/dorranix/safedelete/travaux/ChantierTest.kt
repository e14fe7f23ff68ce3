/*
 * Drives one Chantier through three endings: a finished job, a body that returns ECOURTE, and a
 * deposited job abandoned before it runs. It checks that the last ending stays readable after the
 * next deposit, and that the SCAN reservation is already free each time the lane's listener fires.
 */
package fr.dorranix.safedelete.travaux

import fr.dorranix.verrous.Verrou
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChantierTest {
    private object Essai

    private fun travail(nom: String, fin: FinDuCorps) = object : Travail {
        override val nom = nom
        override val besoin = Besoins.SCAN
        override fun executer(rapporteur: Rapporteur) = fin
    }

    @Test
    fun `la fin du dernier travail reste lisible apres le depot suivant et la voie previent une fois rendue`() {
        val chantier = Chantier("essai", Verrou.nomme<Essai>("ESSAI"))
        val signaux = mutableListOf<Boolean>()
        // The listener records whether the SCAN resources are free when it is called, so three
        // true values mean three releases, each made after the reservation was handed back.
        chantier.setQuandLaVoieSeLibere { signaux += Reservations.libres(Besoins.SCAN) }

        chantier.deposer(travail("premier", FinDuCorps.ABOUTI))
        chantier.executer {}
        // deposer returns true here because the first job has already run and released the lane.
        assertTrue(chantier.deposer(travail("second", FinDuCorps.ECOURTE)))

        assertEquals("second", chantier.nom)
        assertEquals("premier" to EtatDeTravail.ACHEVE, chantier.nomTermine to chantier.etatTermine)
        // A body that gives up with no stop asked ends ECOURTE, not ARRETE.
        chantier.executer {}
        assertEquals("second" to EtatDeTravail.ECOURTE, chantier.nomTermine to chantier.etatTermine)
        // A job that never started ends too, and hands its reservation back.
        chantier.deposer(travail("troisieme", FinDuCorps.ABOUTI))
        chantier.abandonner("refusé")
        assertEquals("troisieme" to EtatDeTravail.ECHOUE, chantier.nomTermine to chantier.etatTermine)
        assertEquals(listOf(true, true, true), signaux)
    }
}
