package fr.dorranix.safedelete.vues.contrat

import androidx.compose.ui.graphics.Color

/**
 * Un fait à afficher : un nom et sa valeur.
 *
 * @property nom le libellé du champ.
 * @property valeur la valeur déjà formatée, prête à afficher.
 * @property teinte une couleur optionnelle pour la valeur.
 */
public class Fait(
    public val nom: String,
    public val valeur: String,
    public val teinte: Color? = null,
)
