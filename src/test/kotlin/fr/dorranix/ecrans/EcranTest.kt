/*
 * Builds one Page carrying a title, subtitle, title action, banner, filter group, figure, header,
 * fact, action plate and two rows, plus two tabs, and renders it through Ecran in the neon theme
 * under Robolectric. The test then checks three things: that every expected text is on screen,
 * that the active key's glow shows in a captured image, and that clicking each control appends its
 * own tag to a shared journal in click order.
 */
package fr.dorranix.ecrans

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import fr.dorranix.neon.Palette
import fr.dorranix.neon.ThemeNeon
import fr.dorranix.safedelete.vues.style.StyleNeon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import javax.imageio.ImageIO

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class EcranTest {

    @Test
    fun `une page se dessine du titre aux rangees et ses commandes appellent leur action`() = runComposeUiTest {
        // Every action lambda below appends a distinct tag here, so the last assertion proves both
        // which commands fired and in what order.
        val journal = mutableListOf<String>()
        val page = Page(
            titre = "Mes fichiers",
            sousTitre = "Supprimables",
            actionDuTitre = Plaque("Sélectionner", identiteDAction = "selectionner", faire = { journal += "titre" }),
            quitter = { journal += "quitter" },
            bandeaux = listOf(Bandeau("Serveur injoignable", true)),
            groupes = listOf(
                GroupeDeChoix("Filtre", listOf(Choix("Tous") { journal += "tous" }, Choix("Indécises") { journal += "indecises" }), 0),
            ),
            chiffre = "2 fichiers",
            entete = "Prouvés sur 2 sources",
            faits = listOf(Fait("Âge du scan local", "3 min", Ton.VA_BIEN)),
            faitsReserves = 2,
            plaques = listOf(Plaque("Examiner", Sens.AFFIRMATIF, identiteDAction = "examiner", faire = { journal += "examiner" })),
            elements = listOf("photo.jpg", "film.mp4"),
            cle = { it },
            rangee = { nom -> Rangee(nom, "${nom.length} octets").avec("Supprimer $nom", "supprimer-$nom", action = { journal += nom }) },
        )
        val onglets = listOf(
            Onglet("Fichiers", Icons.Filled.List) { journal += "aller fichiers" },
            Onglet("Tâches", Icons.Filled.PlayArrow, badge = 3) { journal += "aller taches" },
        )
        setContent {
            ThemeNeon {
                Ecran(page, StyleNeon(Palette(false)), { Ephemere() }, "Au repos", {}, onglets, 0)
            }
        }

        // "9 octets" is derived by the row builder from "photo.jpg".length = 9, and "3" is the
        // badge of the second tab.
        for (texte in listOf("Mes fichiers", "Supprimables", "Serveur injoignable", "Filtre", "2 fichiers",
            "Prouvés sur 2 sources", "Âge du scan local", "3 min", "photo.jpg", "9 octets", "Au repos", "3")) {
            onNodeWithText(texte, useUnmergedTree = true).assertExists()
        }
        val image = onRoot().captureToImage().toAwtImage()
        ImageIO.write(image, "png", File("target/ecrans-page.png"))
        // Le halo de la clé active teintée déborde de sa plaque : 3 px au-dessus, plus sombre que 8 px au-dessus.
        val cle = onNode(hasText("Examiner") and hasClickAction()).fetchSemanticsNode().boundsInRoot
        // Reads the pixel at the key's horizontal center, y pixels above its top edge, and keeps
        // the red channel by shifting the ARGB int 16 bits and masking with 0xff.
        fun rouge(y: Int) = image.getRGB(cle.center.x.toInt(), cle.top.toInt() - y) shr 16 and 0xff
        // The failure message prints both red values so a broken glow shows its actual numbers.
        assertTrue("${rouge(8)} ${rouge(3)}", rouge(8) - rouge(3) > 20)

        onNodeWithText("Indécises").performClick()
        onNodeWithText("Examiner").performClick()
        onNodeWithText("Supprimer film.mp4").performClick()
        onNodeWithText("Sélectionner").performClick()
        onNodeWithContentDescription("Quitter").performClick()
        onNodeWithText("Tâches").performClick()
        // "tous" and "aller fichiers" are absent because their controls are never clicked; each
        // click maps to exactly one entry, in the same order as the clicks above.
        assertEquals(listOf("indecises", "examiner", "film.mp4", "titre", "quitter", "aller taches"), journal)
    }
}
