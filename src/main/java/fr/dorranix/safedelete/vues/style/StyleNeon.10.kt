package fr.dorranix.safedelete.vues.style

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import fr.dorranix.ecrans.Champ
import fr.dorranix.ecrans.Style
import fr.dorranix.ecrans.Ton
import fr.dorranix.neon.Palette
import fr.dorranix.neon.Plaquette
import fr.dorranix.neon.Sens

class StyleNeon(
    private val palette: Palette,
) : Style {

    @Composable
    override fun Champ(champ: Champ) {
        // Secret fields are tagged with the password content type so autofill can fill them, and
        // other fields get no tag. Only the last field shows Done, and only Done calls valider.
        // Next keeps its default move to the following field. Capitalization and autocorrect are
        // off, so typed text reaches changer unaltered.
        OutlinedTextField(
            value = champ.valeur,
            onValueChange = champ.changer,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .then(
                    if (champ.secret) Modifier.semantics { contentType = ContentType.Password }
                    else Modifier
                ),
            placeholder = { StyleNeonChamp(champ) },
            visualTransformation = if (champ.secret) {
                // Masking is display-only: champ.valeur and changer still carry the clear text.
                PasswordVisualTransformation()
            } else {
                VisualTransformationVide
            },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrectEnabled = false,
                keyboardType = if (champ.secret) KeyboardType.Password else KeyboardType.Uri,
                imeAction = if (champ.dernier) ImeAction.Done else ImeAction.Next,
            ),
            keyboardActions = KeyboardActions(onDone = { champ.valider() }),
            singleLine = true,
            shape = Plaquette(),
            colors = TextFieldDefaults.colors(
                focusedTextColor = palette.corpsTexte,
                unfocusedTextColor = palette.corpsTexte,
                focusedContainerColor = palette.neutre,
                unfocusedContainerColor = palette.neutre,
                cursorColor = palette.navTexte,
                focusedIndicatorColor = palette.navTexte,
                unfocusedIndicatorColor = palette.corpsDiscret,
            ),
        )
    }

    /** Couleur de la palette associée à un ton. */
    @Composable
    private fun teinte(ton: Ton): Color = when (ton) {
        // The when is exhaustive, so a new Ton has no colour and fails to compile until it is
        // added here.
        Ton.NEUTRE -> palette.corpsTexte
        Ton.DISCRET -> palette.corpsDiscret
        Ton.VA_BIEN -> palette.vaBien
        Ton.A_REGARDER -> palette.aRegarder
        Ton.NE_VA_PAS -> palette.neVaPas
    }

    /**
     * Both Sens enums use the same constant names. The exhaustive when stops compiling until a new
     * constant is mapped here.
     */
    private fun sens(s: fr.dorranix.ecrans.Sens): Sens = when (s) {
        fr.dorranix.ecrans.Sens.NEUTRE -> Sens.NEUTRE
        fr.dorranix.ecrans.Sens.AFFIRMATIF -> Sens.AFFIRMATIF
        fr.dorranix.ecrans.Sens.ARRET -> Sens.ARRET
    }

    private companion object {
        val HAUT_DE_TOUCHE = 9.dp
        val HAUTEUR_DE_TOUCHE = 62.dp
        val FORME_DE_FENETRE = CutCornerShape(20.dp)

        // Transformation des champs en texte clair.
        val VisualTransformationVide = androidx.compose.ui.text.input.VisualTransformation.None
    }
}
