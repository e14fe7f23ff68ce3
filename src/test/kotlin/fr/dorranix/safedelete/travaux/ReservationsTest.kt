/*
 * Exercises the shared Reservations registry: all-or-nothing requests, a refusal that names the
 * holder, a hold scoped to a block through tenir, and release with a listener. The registry is
 * global, so remettre clears the listener and forgets every holding after each test, keeping none
 * for the next.
 */
package fr.dorranix.safedelete.travaux

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReservationsTest {

    private fun prendre(besoin: Besoin, qui: String) =
        (Reservations.demander(besoin, Tenant(qui)) as Tentative.Fait).valeur

    @After
    fun remettre() {
        Reservations.quandCaSeLibere = null
        Reservations.oublier()
    }

    @Test
    fun `une demande prend tout ou rien et nomme qui tient ce qui manque`() {
        prendre(Besoins.RELEVE, "relevé")
        val deux = Besoin(
            Ressource.INVENTAIRE.reserve(Axe.COUT, "essai"),
            Ressource.VERDICTS.reserve(Axe.COUT, "essai"),
            Ressource.MEDIATHEQUE.horsDePortee("essai"),
        )

        // RELEVE already holds the verdicts, so the request fails whole: the refusal names that
        // holder, and INVENTAIRE, though free, is not taken either.
        val refus = Reservations.demander(deux, Tenant("essai"))

        assertEquals("les verdicts (relevé)", refus.toString())
        assertNull(Reservations.detenteur(Ressource.INVENTAIRE))
        // A scan does not collide with a relevé, and a block holds only while it runs.
        assertEquals(Tentative.Fait("scan"), Reservations.tenir(Besoins.SCAN, Tenant("scan")) {
            Reservations.detenteur(Ressource.INVENTAIRE)
        })
        assertEquals(mapOf(Ressource.VERDICTS to "relevé"), Reservations.tout())
    }

    @Test
    fun `rendre libere et previent une fois, sans toucher a ce qu'un autre a pris depuis`() {
        var liberations = 0
        // A failing listener is handed to the log, never to the one who gives back.
        Reservations.quandCaSeLibere = { liberations++; error("abonné en panne") }
        val ancienne = prendre(Besoins.SCAN, "ancien")
        // oublier drops the old holding without calling rendre, so the later rendre on it must
        // leave alone what nouveau holds by then.
        Reservations.oublier()
        val nouvelle = prendre(Besoins.SCAN, "nouveau")

        ancienne.rendre()
        assertEquals("nouveau", Reservations.detenteur(Ressource.INVENTAIRE))
        nouvelle.rendre()
        // rendre is called twice on purpose, and the final count of two bounds how many signals
        // the whole sequence may raise.
        nouvelle.rendre()

        assertTrue(Reservations.libres(Besoins.SCAN))
        assertEquals(2, liberations)
    }
}
