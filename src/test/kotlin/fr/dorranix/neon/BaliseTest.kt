package fr.dorranix.neon

import fr.dorranix.rythme.Rythme
import fr.dorranix.safedelete.vues.style.MesureParRythme
import org.junit.Assert.assertEquals
import org.junit.Test
import fr.dorranix.safedelete.vues.commun.balise.Balise as BaliseCommune
import fr.dorranix.safedelete.vues.commun.rythme.Rythme as RythmeCommun

/** Les balises (Neon et commune) battues toutes les 256 ms : l'intensité monte et reste positive. */
class BaliseTest {
    /** Les présences et les crans de 180 images de 16 ms, pendant que le rythme bat. */
    private fun battre(horloge: LongArray, battement: () -> Unit, avancer: (Float) -> Unit, mesure: () -> Pair<Float, Float>) =
        (0 until 180).map { image ->
            horloge[0] += 16
            if (image % 16 == 0) battement()
            avancer(0.016f)
            mesure()
        }

    @Test
    fun `une fois montee, la presence reste a 1 tant que l'intensite reste positive`() {
        val horloge = longArrayOf(0)
        val rythme = Rythme { horloge[0] }
        val balise = Balise(MesureParRythme(rythme))
        // La montée dure 0,7 s ; la dernière seconde reste au plein, sans retomber d'un cran.
        assertEquals(List(60) { 1f to 1f }, battre(horloge, rythme::transition, balise::avancer) { balise.presence.floatValue to balise.crans }.takeLast(60))

        val horlogeCommune = longArrayOf(0)
        val rythmeCommun = RythmeCommun { horlogeCommune[0] }
        val commune = BaliseCommune(rythmeCommun)
        assertEquals(List(60) { 1f to 1f }, battre(horlogeCommune, rythmeCommun::transition, commune::avancer) { commune.presence.floatValue to commune.crans }.takeLast(60))
    }
}
