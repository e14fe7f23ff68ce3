/*
 * Robolectric Compose UI test for EcranDeVerrou. It switches the blocking reason and the checking
 * flag through Compose state, checks the text shown for maintenance and for a required update, and
 * saves a screenshot of each. A journal records which callback each button calls. The first
 * callback is tied to Réessayer and the second to the button that opens the repository.
 */
package fr.dorranix.safedelete.vues.verrou

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import fr.dorranix.api.EtatDuService.Blocage
import fr.dorranix.neon.Palette
import fr.dorranix.neon.ThemeNeon
import fr.dorranix.safedelete.vues.style.StyleNeon
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import javax.imageio.ImageIO

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class EcranDeVerrouTest {

    @Test
    fun `chaque blocage se dessine, et seule la mise a jour ouvre le depot`() = runComposeUiTest {
        val journal = mutableListOf<String>()
        // Compose state, so the assignments below recompose the same screen within one test.
        var blocage by mutableStateOf(Blocage.MAINTENANCE)
        var enVerification by mutableStateOf(false)
        setContent {
            ThemeNeon {
                EcranDeVerrou(blocage, "Version 0.70 exigée", "demain 8 h", StyleNeon(Palette(false)), enVerification,
                    { journal += "reessayer" }, { journal += "depot" })
            }
        }
        onNodeWithText("Serveur en maintenance").assertExists()
        // Matched as a substring, so the resume time may sit inside a longer line of text.
        onNodeWithText("demain 8 h", substring = true).assertExists()
        // The repository button must not appear during maintenance.
        onNodeWithText("Ouvrir le dépôt et mettre à jour").assertDoesNotExist()
        ImageIO.write(onRoot().captureToImage().toAwtImage(), "png", File("target/verrou-maintenance.png"))
        onNodeWithText("Réessayer").performClick()

        blocage = Blocage.MISE_A_JOUR
        onNodeWithText("Mise à jour requise").assertExists()
        onNodeWithText("Version 0.70 exigée", substring = true).assertExists()
        // No address is passed to EcranDeVerrou, so the screen itself must supply this one.
        onNodeWithText("https://depot.example/safedelete/").assertExists()
        ImageIO.write(onRoot().captureToImage().toAwtImage(), "png", File("target/verrou-mise-a-jour.png"))
        onNodeWithText("Ouvrir le dépôt et mettre à jour").performClick()

        enVerification = true
        // hasClickAction picks the button labelled Vérification… rather than any other text with
        // that label, and that button must be disabled while checking.
        onNode(hasText("Vérification…") and hasClickAction()).assertIsNotEnabled()
        // Each earlier click added exactly one entry, so the journal holds reessayer, then depot.
        assertEquals(listOf("reessayer", "depot"), journal)
    }
}
