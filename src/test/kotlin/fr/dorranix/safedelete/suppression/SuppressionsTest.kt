package fr.dorranix.safedelete.suppression

import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.politique.EmpreinteApprouvee
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** La reprise des gestes rangés avant une fermeture (l'écran la fait une fois, EcranRepriseTest la mène de bout en bout). */
@RunWith(RobolectricTestRunner::class)
class SuppressionsTest {

    @Test
    fun `un media deja en file n'est pas repris une seconde fois`() {
        val (a, b) = Media(1, "a.jpg", 1) to Media(2, "b.jpg", 1)
        val contrat = EmpreinteApprouvee("politique")
        // The lane refuses every departure: a stays in the queue.
        Suppressions.setQuandUneSuppressionPeutPartir { _, _ -> false }
        Suppressions.mettreEnFile(
            a, contrat, RelectureLocale { it }, AvisDuServeur { error("pas de relevé ici") },
            Effacement.EffaceurMediatheque(RuntimeEnvironment.getApplication()), AccordEnVigueur { contrat }, RetraitDeLInventaire {},
        )

        val remis = mutableListOf<Long>()
        val geste = Suppressions.GesteRange(TravailDeCampagne.GESTE, "Suppression en masse", listOf(a.id, b.id))
        assertEquals(1, Suppressions.reprendreLesGestes(listOf(geste)) { _, id -> remis += id; true })
        assertEquals(listOf(b.id), remis)
    }
}
