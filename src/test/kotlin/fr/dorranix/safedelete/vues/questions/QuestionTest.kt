/*
 * Robolectric Compose UI test for PoserLaQuestion. It shows a Question in a dialog and saves a
 * screenshot of it. A shared journal records the order in which the close callback and the
 * question's own action run, first after confirming and then after cancelling.
 */
package fr.dorranix.safedelete.vues.questions

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import fr.dorranix.ecrans.Sens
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
class QuestionTest {

    @Test
    fun `oui ferme la fenetre puis agit, Annuler ne fait que fermer`() = runComposeUiTest {
        val journal = mutableListOf<String>()
        val question = Question("Tout supprimer ?", "3 élément(s) vérifiés.", "Supprimer", Sens.ARRET) { journal += "faire" }
        // This is Compose state, so clearing it in the close callback, or setting it again later,
        // recomposes the dialog.
        var posee by mutableStateOf<Question?>(question)
        setContent {
            ThemeNeon { PoserLaQuestion(posee, StyleNeon(Palette(false))) { journal += "refermer"; posee = null } }
        }
        onNodeWithText("3 élément(s) vérifiés.").assertExists()
        // Captures only the dialog node and writes it to target/question.png.
        ImageIO.write(onNode(isDialog()).captureToImage().toAwtImage(), "png", File("target/question.png"))

        onNodeWithText("Supprimer").performClick()
        onNodeWithText("Tout supprimer ?").assertDoesNotExist()
        // The close callback runs before the question's action, so the journal reads refermer,
        // then faire.
        assertEquals(listOf("refermer", "faire"), journal)

        // Showing the same Question again lets the test check that Annuler closes the dialog
        // without calling the action.
        posee = question
        onNodeWithText("Annuler").performClick()
        onNodeWithText("Tout supprimer ?").assertDoesNotExist()
        assertEquals(listOf("refermer", "faire", "refermer"), journal)
    }
}
