package fr.dorranix.ecrans

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** La façon de dessiner. Chaque habillage apporte la sienne.
 *
 *  Les jetons globaux (fond des conteneurs) sont des propriétés ; tout le reste est un composant Composable. Un
 *  composant reçoit ce dont il a besoin en clair (texte, état, action) et l'habillage s'occupe du dessin. */
interface Style {
    // --- jetons globaux ---
    val fondDeLEcran: Color
    /**
     * Both backgrounds are plain properties, not composables, so code outside composition can read
     * them too.
     */
    val fondDesBarres: Color

    // --- mise en page ---

    /** Le cadre de la fenêtre de travail. */
    @Composable
    fun CadreDeFenetre(sens: Sens, contenu: @Composable () -> Unit)

    /** La coiffe de l'écran. */
    @Composable
    fun Coiffe(contenu: @Composable () -> Unit)

    /** Les onglets, avec celui qui est sélectionné. */
    @Composable
    fun Pupitre(
        onglets: List<Onglet>,
        selection: Int,
        modifier: Modifier,
    )

    /** Le gabarit d'un écran qu'on peut fermer. */
    @Composable
    fun CadreDeFeuille(
        onFermer: () -> Unit,
        contenu: @Composable () -> Unit,
    )

    /**
     * Visibility comes from the caller's visible flag; alpha and lignes are passed through for
     * the style to interpret.
     */
    @Composable
    fun LigneEphemere(
        texte: String,
        alpha: Float,
        visible: Boolean,
        lignes: Int,
    )

    /**
     * The cupboard frame gets its open state from the caller; contenu is whatever goes inside.
     */
    @Composable
    fun CadreDePlacard(
        visible: Boolean,
        contenu: @Composable () -> Unit,
    )

    /**
     * The plaque parameter's type is the class fr.dorranix.ecrans.Plaque, written in full; it is
     * not this method of the same name.
     */
    @Composable
    fun Plaque(
        plaque: fr.dorranix.ecrans.Plaque,
        niveau: Int,
        reduit: Boolean,
        modifier: Modifier,
    )

    @Composable
    fun RetourEnHaut(onClick: () -> Unit)

    @Composable
    fun Encadre(
        accentue: Boolean,
        contenu: @Composable () -> Unit,
    )

    @Composable
    fun Filet()

    @Composable
    fun Vide(texte: String)

    @Composable
    fun Avertissement(texte: String)

    /**
     * Open state and proportion both come from the caller; the style only draws them.
     */
    @Composable
    fun Etendue(
        modifier: Modifier,
        ouverte: Boolean,
        proportion: Float,
        contenu: @Composable () -> Unit,
    )

    // --- coiffe ---

    @Composable
    fun Titre(
        titre: String,
        sousTitre: String?,
        onClick: (() -> Unit)?,
        plaque: fr.dorranix.ecrans.Plaque?,
    )

    @Composable
    fun Bandeau(bandeau: Bandeau)

    // --- texte courant ---

    @Composable
    fun Entete(
        texte: String,
        plage: IntRange,
    )

    /** Une coche qui se dessine. */
    @Composable
    fun Coche(
        coche: Boolean,
        modifier: Modifier,
    )

    @Composable
    fun Touche(
        choix: Choix,
        actif: Boolean,
        modifier: Modifier,
    )

    /**
     * valeur is Any, so each style decides which kinds of value it can draw at the given size.
     */
    @Composable
    fun Apercu(
        valeur: Any,
        taille: Dp,
        modifier: Modifier,
    )

    @Composable
    fun Intertitre(texte: String)

    @Composable
    fun Chiffre(texte: String)

    /** Le nom d'un groupe. */
    @Composable
    fun EtiquetteDeGroupe(texte: String)

    @Composable
    fun Fait(fait: Fait?)

    /**
     * Takes any value, like Apercu; the style decides how to render it.
     */
    @Composable
    fun GrandApercu(valeur: Any)

    @Composable
    fun GrandTitre(texte: String)

    // --- rangées ---

    @Composable
    fun Commutateur(
        choix: List<Choix>,
        selection: Int,
    )

    /** Une rangée entière. */
    @Composable
    fun Champ(champ: Champ)

    /**
     * ton may be null, and the style must then draw the title with no tone at all.
     */
    @Composable
    fun TitreDeRangee(
        texte: String,
        ton: Ton?,
    )

    @Composable
    fun Prose(texte: String, dense: Boolean)

    @Composable
    fun Note(texte: String)

    @Composable
    fun DetailDeRangee(detail: Detail)

    /** La valeur d'une rangée. */
    @Composable
    fun ValeurDeRangee(texte: String)

    /** Le fond d'une rangée. */
    @Composable
    fun fondDeRangee(selectionne: Boolean): Color

    /**
     * Only wraps contenu; no action is passed, so any click handling stays inside contenu.
     */
    @Composable
    fun Selectionnable(contenu: @Composable () -> Unit)
}
