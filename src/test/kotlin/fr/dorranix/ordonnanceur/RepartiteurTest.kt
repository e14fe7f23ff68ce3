/*
 * Drives a Repartiteur over a FileDeTaches using one-slot Poste processors whose finish callback
 * the test fires by hand. Time is the field maintenant, read through a lambda, so backoff is
 * crossed by bumping it. The tests cover failure and retry, dispatch by genre in insertion order,
 * the backoff curve, and how a task reread from storage restarts.
 */
package fr.dorranix.ordonnanceur

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RepartiteurTest {

    private val scan = Genre("scan")
    private val verdicts = Genre("verdicts")
    /**
     * Shared clock: the Repartiteur only sees it through the lambda, so assigning it moves time
     * for the next tourner call.
     */
    private var maintenant = 10_000L

    /** Un processeur à une place, dont le test rend lui-même le sort. */
    private class Poste(override val nom: String, vararg genres: Genre) : Processeur {
        override val affinite = Affinite.pour(*genres)
        var enMain: Tache? = null
        var rendre: ((Sort) -> Unit)? = null
        override fun estLibre() = enMain == null
        override fun prendre(tache: Tache, quandCaFinit: (Sort) -> Unit): Boolean {
            enMain = tache
            // The slot is emptied before the dispatcher's callback runs; the second test relies on
            // this, since the freed Poste receives the next task inside that callback.
            rendre = { sort -> enMain = null; quandCaFinit(sort) }
            return true
        }
    }

    @Test
    fun `une tache echoue, recule, repart apres son recul et quitte la file en aboutissant`() {
        val file = FileDeTaches()
        val poste = Poste("long", scan)
        val repartiteur = Repartiteur(file, listOf(poste), { maintenant })
        assertTrue(file.ajouter(Tache("t1", scan, "Scan")))

        assertEquals(1, repartiteur.tourner())
        assertEquals(EtatDeTache.EN_COURS, file.de("t1")!!.etat)

        poste.rendre!!(Sort.Rompue("réseau"))
        val enRecul = file.de("t1")!!
        assertEquals(EtatDeTache.EN_RECUL, enRecul.etat)
        assertEquals(1, enRecul.echecsConsecutifs)
        assertEquals("réseau", enRecul.dernierEchec)
        // Zero because the task is backing off and the clock has not moved.
        assertEquals(0, repartiteur.tourner())

        maintenant += Tache.RECUL_PREMIER_MS
        assertEquals(1, repartiteur.tourner())
        poste.rendre!!(Sort.Aboutie)
        // A task that reaches its end leaves the file.
        assertNull(file.de("t1"))
        assertEquals(0, file.combien)
    }

    @Test
    fun `chaque tache ne va qu'a un processeur libre qui accepte son genre, dans l'ordre d'ajout`() {
        val file = FileDeTaches()
        val long = Poste("long", scan)
        val releve = Poste("verdicts", verdicts)
        val repartiteur = Repartiteur(file, listOf(long, releve), { maintenant })
        file.ajouter(Tache("a", scan, "A"))
        file.ajouter(Tache("b", scan, "B"))
        file.ajouter(Tache("c", verdicts, "C"))
        // A second task with an existing id is rejected rather than replacing the first.
        assertEquals(false, file.ajouter(Tache("a", scan, "A encore")))

        // Two dispatches, not three: "b" shares the scan genre with "a", and the only scan
        // processor is already busy.
        assertEquals(2, repartiteur.tourner())
        assertEquals("a", long.enMain!!.id)
        assertEquals("c", releve.enMain!!.id)
        assertEquals(EtatDeTache.EN_ATTENTE, file.de("b")!!.etat)

        long.rendre!!(Sort.Abandonnee("arrêt"))
        assertNull(file.de("a"))
        // "b" is handed over during the Abandonnee callback itself, with no further tourner call.
        assertEquals("b", long.enMain!!.id)
    }

    @Test
    fun `le recul double a chaque echec et plafonne`() {
        // Backoff is 1000 × 2^(failures−1): 3 failures give 4000 and 5 give 16000, while 6 would
        // give 32000 but is capped at 30000, and the cap still holds at 200 failures.
        assertEquals(listOf(0L, 1_000L, 2_000L, 4_000L, 16_000L, 30_000L, 30_000L),
            listOf(0, 1, 2, 3, 5, 6, 200).map(Tache::reculMs))
    }

    @Test
    fun `une tache relue en vol repart en attente et une fin aussi, avec ses echecs`() {
        // A task reread while EN_COURS comes back EN_ATTENTE yet keeps its 2 consecutive failures;
        // one reread as ABOUTIE also returns to waiting.
        val enCours = Tache.reprise("x", scan, "X", emptyMap(), EtatDeTache.EN_COURS, 2, "panne")
        assertEquals(EtatDeTache.EN_ATTENTE, enCours.etat)
        assertEquals(2, enCours.echecsConsecutifs)
        assertEquals(EtatDeTache.EN_ATTENTE, Tache.reprise("y", scan, "Y", emptyMap(), EtatDeTache.ABOUTIE, 0, null).etat)
    }
}
