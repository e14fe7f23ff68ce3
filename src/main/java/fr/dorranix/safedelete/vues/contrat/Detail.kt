package fr.dorranix.safedelete.vues.contrat

import androidx.compose.ui.graphics.Color

/**
 * Une ligne de détail affichée sous la rangée.
 *
 * @property retrait décalage horizontal de la ligne, pour marquer la hiérarchie.
 */
public class Detail(
    public val texte: String,
    public val teinte: Color? = null,
    public val retrait: Int = 0,
)
