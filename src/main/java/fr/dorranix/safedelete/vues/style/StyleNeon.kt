/*
 * Renders each building block that the Style interface asks for (app bar, banners, toggles,
 * segmented switch, fact rows, buttons, checkboxes, empty state, status line, navigation bar,
 * dialogs, sheets and text fields) as Jetpack Compose content. Every colour comes from the Palette
 * and every text style from Types. Many blocks are stock Material components or plain boxes with
 * extra strokes drawn through drawBehind, drawWithCache or drawWithContent. The palette and the
 * apercuVisible flag are fixed at construction. Chiffre, Plaque and LigneEphemere pass the shared
 * fabriquerRythme factory to rememberBalise. The private top-level helpers at the end fill the
 * TopAppBar slots and the navigation items, and titreActions calls back into StyleNeon.Plaque.
 */
package fr.dorranix.safedelete.vues.style

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.dorranix.ecrans.Bandeau
import fr.dorranix.ecrans.Champ
import fr.dorranix.ecrans.Choix
import fr.dorranix.ecrans.Detail
import fr.dorranix.ecrans.Fait
import fr.dorranix.ecrans.Onglet
import fr.dorranix.ecrans.Plaque
import fr.dorranix.ecrans.Style
import fr.dorranix.ecrans.Ton
import fr.dorranix.neon.BoutonDePupitre
import fr.dorranix.neon.IntertitreDeConsole
import fr.dorranix.neon.MesureDuRythme
import fr.dorranix.neon.Palette
import fr.dorranix.neon.Plaquette
import fr.dorranix.neon.PoigneeDeFilament
import fr.dorranix.neon.Sens
import fr.dorranix.neon.Types
import fr.dorranix.neon.attenue
import fr.dorranix.neon.fondDAtelier
import fr.dorranix.neon.lanterne
import fr.dorranix.neon.plaqueGravee
import fr.dorranix.neon.regleDeBalise
import fr.dorranix.neon.rememberBalise
import fr.dorranix.rythme.Rythme
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.vues.commun.vignettes.Vignette

/**
 * Implémentation du style Neon : tout repose sur la [Palette] et les [Types].
 *
 * Sans aperçu visible ([apercuVisible] faux), le fond d'atelier ([fondDAtelier]) est plus intense.
 */
class StyleNeon(val palette: Palette, private val apercuVisible: Boolean = true) : Style {

    /** Fabrique le rythme de mesure des balises. */
    private val fabriquerRythme: () -> MesureDuRythme = {
        MesureParRythme(Rythme())
    }

    /**
     * Both backgrounds are getters, so each access reads the current property of the palette
     * instead of a value captured when the style was built.
     */
    override val fondDeLEcran get() = palette.corpsFond
    override val fondDesBarres get() = palette.navFond

    //region Coiffe
    @Composable
    override fun Coiffe(contenu: @Composable () -> Unit) {
        // The shadow modifier comes before the gradient background, so the navTexte-tinted glow is
        // drawn around the painted area rather than being covered by it.
        Column(
            modifier = Modifier
                .shadow(
                    elevation = 12.dp,
                    ambientColor = palette.navTexte,
                    spotColor = palette.navTexte,
                )
                .background(Brush.verticalGradient(listOf(palette.tubeHaut, palette.tubeBas))),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) { contenu() }
    }
    //endregion

    //region Titre
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Titre(titre: String, sousTitre: String?, onAllerEnArriere: (() -> Unit)?, plaque: Plaque?) {
        // Whether a back callback exists changes two colours. With null the bar is transparent and
        // the title uses enteteTexte; otherwise the bar uses navFond and the title uses navTexte.
        // Inside navigationIcon, `this` is already the StyleNeon because that slot has no
        // receiver. The actions slot runs with a RowScope receiver, so it needs this@StyleNeon.
        TopAppBar(
            title = { titreEtSousTitre(titre, sousTitre) },
            navigationIcon = { titreNavigation(onAllerEnArriere, this) },
            actions = { titreActions(plaque, this@StyleNeon) },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = if (onAllerEnArriere == null) Color.Transparent else palette.navFond,
                navigationIconContentColor = palette.navTexte,
                titleContentColor = if (onAllerEnArriere == null) palette.enteteTexte else palette.navTexte,
            ),
        )
    }
    //endregion

    //region Bandeau
    @Composable
    override fun Bandeau(bandeau: Bandeau) {
        // A grave banner switches all three of its tints: error text and error fill instead of
        // warning ones, and neVaPas instead of aRegarder for the border below.
        val grave = bandeau.grave
        val teinte = if (grave) palette.erreurTexte else palette.avertissementTexte
        val fond = if (grave) palette.erreur else palette.avertissement
        Box(
            modifier = Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 2.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The modifier order matters here. The 4dp bottom padding stays outside the cut-corner
            // fill. The stripes are painted over the fill but under the text. The border follows
            // the same cut shape, and only the last padding insets the text itself.
            Text(
                text = bandeau.texte,
                style = Types.corps,
                color = teinte,
                modifier = Modifier
                    .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 4.dp)
                    .fillMaxWidth()
                    .background(fond, CutCornerShape(topEnd = 10.dp))
                    .let {
                        // Rayures diagonales en fond quand le bandeau est grave.
                        if (!grave) it else it.drawBehind {
                            // Stripes are spaced 12dp apart and each runs at 45° from (x, height)
                            // to (x + height, 0). Starting x at -height makes the first stripe
                            // cross the lower-left corner. For example, with height 40px, width
                            // 200px and a step of 30px, x takes the values -40, -10, 20, …, 170,
                            // which gives eight stripes.
                            val pas = 12.dp.toPx()
                            var x = -size.height
                            while (x < size.width) {
                                // Each stripe is neVaPas at 8% alpha, a faint texture under text
                                // that already uses the error colours.
                                val trait = palette.neVaPas.copy(alpha = 0.08f)
                                drawLine(
                                    color = trait,
                                    start = Offset(x, size.height),
                                    end = Offset(x + size.height, 0f),
                                    strokeWidth = 4.dp.toPx()
                                )
                                x += pas
                            }
                        }
                    }
                    .border(1.dp, if (grave) palette.neVaPas else palette.aRegarder, CutCornerShape(topEnd = 10.dp))
                    .padding(horizontal = 8.dp, vertical = 6.dp)
            )
        }
    }
    //endregion


    @Composable
    override fun Etendue(
        modifier: Modifier,
        etendu: Boolean,
        proportion: Float,
        contenu: @Composable () -> Unit,
    ) {
        // The 0–1 value opens in 80ms but fades out over 800ms, so the scroll tab appears almost
        // at once and lingers after etendu turns false.
        val etendue by animateFloatAsState(
            targetValue = if (etendu) 1f else 0f,
            animationSpec = tween(durationMillis = if (etendu) 80 else 800),
            label = "jauge",
        )
        // The atelier background is 1.4 times as strong when no preview is shown. The tab is drawn
        // behind the content, on top of that background.
        val fond = modifier.fondDAtelier(palette, if (!apercuVisible) 1.4f else 1f).drawBehind {
            // The tab is skipped only when the animation has fully reached 0. While it fades out,
            // the alpha etendue × 0.55 shrinks toward zero.
            if (etendue == 0f) return@drawBehind
            // The tab is 48dp tall and slides over the height minus its own length, so proportion
            // 0 puts it at the top and 1 puts it flush with the bottom. For example, with height
            // 600px, a tab of 144px and proportion 0.5, the top edge sits at (600 − 144) × 0.5 =
            // 228px. Proportion is not clamped here.
            val onglet = 48.dp.toPx()
            // Onglet vertical le long du bord droit, placé selon la proportion
            val amplitude = size.height - onglet
            // The bar is 2dp wide and sits 3dp in from the right edge. In night palettes it uses
            // navTexte, otherwise navBouton.
            drawRoundRect(
                color = (if (palette.nuit) palette.navTexte else palette.navBouton)
                    .copy(alpha = etendue * 0.55f),
                topLeft = Offset(size.width - 3.dp.toPx(), amplitude * proportion),
                size = Size(2.dp.toPx(), onglet),
                cornerRadius = CornerRadius(1.dp.toPx()),
            )
        }
        Box(fond) { contenu() }
    }

    @Composable
    override fun Chiffre(texte: String) {
        // The balise is requested under the key "chiffre" together with the current text, and it
        // is built through fabriquerRythme.
        val balise = rememberBalise("chiffre", fabriquerRythme, texte)
        // balise.crans moves the halo colour from the theme primary towards palette.instable.
        val teinte = lerp(MaterialTheme.colorScheme.primary, palette.instable, balise.crans)
        // Shadow.blurRadius is measured in pixels, so the 6dp halo is converted with the current
        // density.
        val halo = with(LocalDensity.current) { 6.dp.toPx() }
        // A shadow with zero offset blurs evenly around each glyph. This gives a glow at 55% of
        // the interpolated colour instead of a dropped shadow.
        Text(
            text = texte,
            modifier = Modifier
                .padding(start = 16.dp, top = 12.dp, end = 16.dp)
                .regleDeBalise(balise, palette, 64.dp),
            color = palette.corpsTexte,
            style = Types.chiffreDeVue.copy(
                shadow = Shadow(
                    color = teinte.copy(alpha = 0.55f), offset = Offset.Zero, blurRadius = halo,
                ),
            ),
        )
    }

    /**
     * lignes.first reserves the minimum height and lignes.last caps the text, with an ellipsis
     * after that. For example, 1..3 shows one to three lines. A reversed range would give a
     * minLines above maxLines, which Compose's Text does not accept.
     */
    @Composable
    override fun Entete(texte: String, lignes: IntRange) = Text(
        text = texte,
        modifier = Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 2.dp),
        color = palette.corpsTexte,
        style = Types.corps,
        minLines = lignes.first,
        maxLines = lignes.last,
        overflow = TextOverflow.Ellipsis,
    )

    /**
     * The text is pinned to exactly one line, so a long warning ends in an ellipsis instead of
     * pushing the layout down.
     */
    @Composable
    override fun Avertissement(texte: String) = Text(
        text = texte,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp),
        color = palette.corpsTexte,
        style = Types.corps,
        minLines = 1,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )

    /**
     * Group labels use the subdued corpsDiscret colour with extra top spacing, to separate groups
     * visually.
     */
    @Composable
    override fun EtiquetteDeGroupe(texte: String) = Text(
        text = texte,
        modifier = Modifier.padding(start = 16.dp, top = 10.dp, bottom = 6.dp),
        color = palette.corpsDiscret,
        style = Types.etiquette,
    )

    @Composable
    override fun Touche(
        choix: Choix,
        selected: Boolean,
        modifier: Modifier,
    ) {
        // The shape is remembered so that the same Plaquette instance serves both the clip and the
        // border of this key.
        val shape = remember { Plaquette() }
        // The outer box keeps a 48dp tall slot, and the visible plate inside it is only 32dp.
        Box(modifier.height(48.dp), contentAlignment = Alignment.Center) {
            // Clipping comes before selectable, so the ripple follows the Plaquette outline.
            // Background and border follow it too, and drawWithCache recomputes the token geometry
            // only when the size changes.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(32.dp)
                    .clip(shape)
                    .selectable(selected, onClick = choix.choisir, role = Role.RadioButton)
                    .background(if (selected) palette.navBouton else palette.neutre)
                    .border(
                        width = if (selected) 1.5.dp else 1.dp,
                        color = if (selected) palette.navTexte else palette.corpsDiscret,
                        shape = shape,
                    )
                    .drawWithCache {
                        // Jeton vertical à gauche de la touche, sur toute la hauteur moins les marges.
                        val gaucheDuJeton = 6.dp.toPx()
                        // The token starts 6dp from the left edge and is 3dp wide. It starts 8dp
                        // from the top and its height leaves 8dp at the bottom as well. On the
                        // 32dp plate this gives a 16dp token, centred vertically.
                        val largeurDuJeton = 3.dp.toPx()
                        val hautDuJeton = 8.dp.toPx()
                        val hauteurDuJeton = size.height - 16.dp.toPx()
                        val trait = 1.dp.toPx()
                        // The choice between the two branches depends on `selected`, and the
                        // unselected outline also reads choix.garni at draw time.
                        onDrawBehind {
                            // The three selected layers shrink from outside in: the halo is 3 + 5
                            // = 8dp wide, the outline 3 + 2 = 5dp and the fill 3dp. Each layer
                            // covers the middle of the one before it.
                            if (selected) {
                                // halo translucide autour du jeton
                                drawRect(
                                    color = palette.navTexte.copy(alpha = 0.16f),
                                    topLeft = Offset(gaucheDuJeton - 2.5.dp.toPx(), hautDuJeton - 2f.dp.toPx()),
                                    size =
                                        Size(
                                            largeurDuJeton + 5.dp.toPx(),
                                            hauteurDuJeton + 4.dp.toPx(),
                                        ),
                                )
                                // liseré autour du jeton
                                drawRect(
                                    color = palette.navTexte.copy(alpha = 0.35f),
                                    topLeft = Offset(gaucheDuJeton - trait, hautDuJeton - trait),
                                    size =
                                        Size(
                                            largeurDuJeton + 2f * trait,
                                            hauteurDuJeton + 2f * trait,
                                        ),
                                )
                                // jeton plein
                                drawRect(
                                    color = palette.surCouleur,
                                    topLeft = Offset(gaucheDuJeton, hautDuJeton),
                                    size = Size(largeurDuJeton, hauteurDuJeton),
                                )
                            } else {
                                // non sélectionné : contour fin, atténué si le choix est vide
                                drawRect(
                                    color = palette.corpsDiscret.copy(alpha = if (choix.garni) 1f else 0.35f),
                                    topLeft = Offset(gaucheDuJeton, hautDuJeton),
                                    size = Size(largeurDuJeton, hauteurDuJeton),
                                    style = Stroke(trait),
                                )
                            }
                        }
                    },
                contentAlignment = Alignment.CenterStart,
            ) {
                // The 16dp start padding keeps the label clear of the token, which ends at 6 + 3 =
                // 9dp. With softWrap off and one line, long labels end in an ellipsis.
                Text(
                    text = choix.libelle,
                    modifier = Modifier.padding(start = 16.dp, end = 12.dp),
                    color = if (selected) palette.navBoutonTexte else palette.corpsDiscret,
                    style = Types.detail,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    softWrap = false,
                )
            }
        }
    }

    @Composable
    override fun Commutateur(choix: List<Choix>, index: Int) {
        // The remembered Plaquette is shared by the clip and the border, so both follow the same
        // outline.
        val forme = remember { Plaquette() }

        // The outer box is 48dp tall and the visible switch inside it is 40dp, with 16dp side
        // padding.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, bottom = 4.dp)
                .height(48.dp),
            contentAlignment = Alignment.Center,
        ) {
            // selectableGroup marks the row as one radio group, so the per-option selectable
            // semantics below are reported together.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .clip(forme)
                    .background(palette.neutre)
                    .border(1.dp, palette.corpsDiscret, forme)
                    .selectableGroup()
                    .drawWithCache {
                        // The segment width is the full width divided by the number of options.
                        // coerceAtLeast(1) avoids dividing by zero for an empty list. For example,
                        // 300px with 3 options gives 100px segments, and index 1 is filled from x
                        // = 100 to 200.
                        val largeurSegment = size.width / choix.size.coerceAtLeast(1)
                        // Separators are 1dp thick and stop 8dp short of the top and bottom edges.
                        val epaisseurSeparation = 1.dp.toPx()

                        // `index` is used as given, so it is expected to lie within 0 until
                        // choix.size. The layers paint in order: fill, separators, halo,
                        // indicator. The halo is inset 8dp on each side and spans from 5dp to
                        // 0.5dp above the bottom. The indicator is inset 10dp and spans from 4dp
                        // to 1.5dp above the bottom, so the halo rims it by 2dp on each side and
                        // 1dp above and below.
                        onDrawBehind {
                            // Fond du segment sélectionné
                            drawRect(
                                color = palette.navFond,
                                topLeft = Offset(largeurSegment * index, 0f),
                                size = Size(largeurSegment, size.height)
                            )

                            // Séparations verticales entre les segments
                            repeat(choix.size - 1) { separationIndex ->
                                val x = largeurSegment * (separationIndex + 1)
                                // repeat(choix.size − 1) draws lines at the inner boundaries only.
                                // For example, three options give lines at 1 × and 2 × the segment
                                // width. One option, or none, draws no separator.
                                drawLine(
                                    color = palette.corpsDiscret.copy(alpha = 0.45f),
                                    start = Offset(x, 8.dp.toPx()),
                                    end = Offset(x, size.height - 8.dp.toPx()),
                                    strokeWidth = epaisseurSeparation,
                                )
                            }

                            // Halo sous le segment sélectionné
                            drawRect(
                                color = palette.navTexte.copy(alpha = 0.25f),
                                topLeft = Offset(
                                    largeurSegment * index + 8.dp.toPx(),
                                    size.height - 5.dp.toPx()
                                ),
                                size = Size(
                                    largeurSegment - 16.dp.toPx(),
                                    4.5.dp.toPx()
                                ),
                            )

                            // Trait d'indication du segment sélectionné
                            drawRect(
                                color = palette.navTexte,
                                topLeft = Offset(
                                    largeurSegment * index + 10.dp.toPx(),
                                    size.height - 4.dp.toPx()
                                ),
                                size = Size(
                                    largeurSegment - 20.dp.toPx(),
                                    2.5.dp.toPx()
                                ),
                            )
                        }
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Each option gets weight 1f, so the child boxes line up exactly with the segments
                // painted behind them.
                choix.forEachIndexed { optionIndex, option ->
                    val selectionne = optionIndex == index

                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .selectable(
                                selected = selectionne,
                                role = Role.RadioButton,
                                onClick = {
                                    if (!selectionne) {
                                        // Tapping the option that is already selected does
                                        // nothing, so choisir only runs on an actual change.
                                        option.choisir()
                                    }
                                }
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A null fontWeight keeps the weight from Types.detail. Only the selected
                        // label is raised to Medium.
                        Text(
                            text = option.libelle,
                            color = if (selectionne) palette.navTexte else palette.corpsDiscret,
                            style = Types.detail,
                            fontWeight = if (selectionne) FontWeight.Medium else null
                        )
                    }
                }
            }
        }
    }

    @Composable
    override fun Fait(fait: Fait?) {
        // With a null fait the row still lays out two empty texts and an empty leader, so the row
        // keeps its place in the list but shows nothing.
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The name is drawn in corpsDiscret, while the value on the right takes its colour
            // from the fact's tone.
            Text(
                text = fait?.nom.orEmpty(),
                style = Types.corps,
                color = palette.corpsDiscret,
            )
            // Le trait pointillé entre nom et valeur.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(1.dp)
                    .padding(horizontal = 8.dp)
                    .drawBehind {
                        // Without a fact no dotted leader is drawn, so a placeholder row stays
                        // blank.
                        if (fait == null) return@drawBehind
                        // padding comes before drawBehind, so size.width here already excludes 8dp
                        // on each side and the dashes stop short of both texts. The dashes are 2dp
                        // long with 3dp gaps, drawn along the middle of the 1dp box.
                        drawLine(
                            color = palette.corpsDiscret.copy(alpha = 0.25f),
                            start = Offset(0f, size.height / 2),
                            end = Offset(size.width, size.height / 2),
                            strokeWidth = 1.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(
                                floatArrayOf(2.dp.toPx(), 3.dp.toPx()),
                            ),
                        )
                    },
            )
            // A missing tone falls back to NEUTRE, which teinte maps to corpsTexte.
            Text(
                text = fait?.valeur.orEmpty(),
                style = Types.titreDeRangee,
                color = teinte(fait?.ton ?: Ton.NEUTRE),
            )
        }
    }

    // ─── Plaque : le bouton de pupitre ──────────────────────────────────────

    @Composable
    override fun Plaque(
        plaque: Plaque,
        position: Int,
        reduit: Boolean,
        modifier: Modifier,
    ) {
        // The screen-level direction is converted to the neon enum that BoutonDePupitre expects.
        val sens = sens(plaque.sens)
        // A plaque without a suivi uses the literal key "plaque".
        val suivi = plaque.suivi ?: "plaque"
        // The plaque's activity, precision, label, direction and action identity go to
        // rememberBalise together with the key, just as Chiffre and LigneEphemere pass their text.
        val balise = rememberBalise(
            suivi,
            fabriquerRythme,
            plaque.actif,
            plaque.precision,
            plaque.libelle,
            sens,
            plaque.identiteDAction,
        )
        // The arguments are passed by position. A reduced plaque is fixed at 110dp wide. The
        // button is enabled only when the plaque is active and the balise also reports
        // rearmementPermis.
        BoutonDePupitre(
            plaque.libelle,
            sens,
            palette,
            balise,
            if (reduit) modifier.width(110.dp) else modifier,
            plaque.precision,
            position,
            plaque.actif && balise.rearmementPermis,
            reduit,
            plaque.faire,
        )
    }

    @Composable
    override fun Intertitre(texte: String) {
        // The console sub-heading gets 16dp side padding and 14dp above it to separate it from the
        // previous block.
        Box(Modifier.padding(start = 16.dp, end = 16.dp, top = 14.dp)) {
            IntertitreDeConsole(texte, palette, true)
        }
    }

    @Composable
    override fun TitreDeRangee(texte: String, ton: Ton?) {
        // With a null tone, Color.Unspecified lets Text fall back to the style or ambient colour.
        // MiddleEllipsis keeps both the start and the end of a long title visible.
        Text(
            text = texte,
            style = Types.titreDeRangee,
            color = if (ton == null) Color.Unspecified else teinte(ton),
            maxLines = 1,
            overflow = TextOverflow.MiddleEllipsis,
        )
    }

    @Composable
    override fun DetailDeRangee(detail: Detail) {
        // The indentation is 12dp per retrait level, so retrait 2 gives 24dp. Unlike teinte, a
        // NEUTRE detail is shown in corpsDiscret rather than corpsTexte.
        Text(
            text = detail.texte,
            style = Types.detail,
            color = if (detail.ton == Ton.NEUTRE) palette.corpsDiscret else teinte(detail.ton),
            modifier = Modifier.padding(start = (12 * detail.retrait).dp),
        )
    }

    @Composable
    override fun ValeurDeRangee(texte: String) {
        // Row values are always in the subdued colour, whatever the row's tone.
        Text(
            text = texte,
            style = Types.detail,
            color = palette.corpsDiscret,
        )
    }

    /**
     * A selected row gets navTexte at 8% alpha, and an unselected one stays transparent so the
     * screen background shows through.
     */
    @Composable
    override fun fondDeRangee(selectionne: Boolean): Color =
        if (selectionne) palette.navTexte.copy(alpha = 0.08f) else Color.Transparent

    @Composable
    override fun Apercu(cle: Any, taille: Dp, modifier: Modifier) {
        // Any key that is not a Media renders nothing at all.
        val media = cle as? Media ?: return
        Vignette(media, palette, taille, modifier)
    }

    // Case à cocher dessinée comme une plaque à coins coupés : fond,
    // voile et plaque intérieure quand elle est cochée, puis bord de contour.
    @Composable
    override fun Coche(
        coche: Boolean,
        modifier: Modifier,
    ) {
        // semantics comes before drawBehind, so the state description is attached to the same node
        // that paints the box.
        Box(
            modifier =
                modifier
                    // Annonce l'état coché ou non aux services d'accessibilité.
                    .semantics(mergeDescendants = false) {
                        // Screen readers announce these fixed French strings as the checked or
                        // unchecked state.
                        stateDescription = if (coche) "sélectionné" else "non sélectionné"
                    }.drawBehind {
                        // The stroke unit is 1dp and the corner cut is 6dp. The tint of the edge
                        // follows palette.nuit, as the Etendue tab does.
                        val traitPx = 1.dp.toPx()
                        val coinPx = 6.dp.toPx()
                        val teinteBord = if (palette.nuit) palette.navTexte else palette.navBouton
                        // Fond de la plaque (toujours présent, coché ou non).
                        drawPath(
                            path = plaque(coinPx, this, 0f),
                            color = palette.corpsFond,
                            alpha = 0.85f,
                        )
                        // Coché : voile de la couleur du bord, puis plaque
                        // intérieure pleine en retrait de 4 traits.
                        if (coche) {
                            // When checked, a 25% veil in the edge tint first covers the whole
                            // plate, then the solid inner plate is drawn.
                            drawPath(
                                path = plaque(coinPx, this, 0f),
                                color = teinteBord,
                                alpha = 0.25f,
                            )
                            // The inner plate is inset by four stroke units (4dp) on every side
                            // and keeps the same 6dp corner cut.
                            drawPath(
                                path = plaque(coinPx, this, 4 * traitPx),
                                color = teinteBord,
                            )
                        }
                        // Bord de contour.
                        drawPath(
                            path = plaque(coinPx, this, 0f),
                            color = teinteBord,
                            style =
                                Stroke(
                                    width = traitPx * 1.5f,
                                ),
                        )
                    },
        )
    }

    // Tracé de la plaque à coins coupés en haut-gauche et en bas-droite,
    // en retrait de `marge` par rapport aux bords de la zone dessinée.
    private fun plaque(
        coin: Float,
        scope: androidx.compose.ui.graphics.drawscope.DrawScope,
        marge: Float,
    ): Path =
        Path().apply {
            // The outline starts on the top edge, one corner-cut in from the left. It keeps the
            // top-right and bottom-left corners square and cuts the top-left and bottom-right
            // ones. For example, a 24 × 24 area with coin 6 and marge 0 gives the points (6,0),
            // (24,0), (24,18), (18,24), (0,24), (0,6). With marge 4 it gives (10,4), (20,4),
            // (20,14), (14,20), (4,20), (4,10).
            moveTo(marge + coin, marge)
            lineTo(scope.size.width - marge, marge)
            lineTo(scope.size.width - marge, scope.size.height - marge - coin)
            lineTo(scope.size.width - marge - coin, scope.size.height - marge)
            lineTo(marge, scope.size.height - marge)
            lineTo(marge, marge + coin)
            close()
        }

    // État vide : un cadre arrondi en pointillés autour d'une icône discrète
    // et d'un message court.
    @Composable
    override fun Vide(message: String) {
        // padding comes before drawBehind, so the frame is measured from the inner content area.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(start = 32.dp, top = 48.dp, end = 32.dp, bottom = 48.dp)
                    .drawBehind {
                        // The frame extends 20dp past the content on every side. The padding is
                        // 32dp on the sides and 48dp at the top and bottom, so the frame still
                        // stays inside the column's outer bounds.
                        val deport = 20.dp.toPx()
                        // The border is a 1dp stroke with 6dp dashes and 6dp gaps, at 40% of
                        // corpsDiscret, with 12dp corner radii.
                        drawRoundRect(
                            color = palette.corpsDiscret.copy(alpha = 0.4f),
                            topLeft = Offset(-deport, -deport),
                            size = Size(size.width + 2 * deport, size.height + 2 * deport),
                            cornerRadius = CornerRadius(12.dp.toPx()),
                            style =
                                Stroke(
                                    width = 1.dp.toPx(),
                                    pathEffect =
                                        PathEffect.dashPathEffect(
                                            floatArrayOf(
                                                6.dp.toPx(),
                                                6.dp.toPx(),
                                            ),
                                        ),
                                ),
                        )
                    },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon is decorative and has no content description, so only the message is read
            // out.
            Icon(
                imageVector = Icons.Filled.Info,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = palette.navTexte.copy(alpha = 0.45f),
            )
            Text(
                text = message,
                modifier = Modifier.padding(top = 12.dp),
                color = palette.corpsDiscret,
                textAlign = TextAlign.Center,
                style = Types.corps,
            )
        }
    }

    @Composable
    override fun LigneEphemere(texte: String, alpha: Float, actif: Boolean, lignes: Int) {
        // Balise de la ligne d'état, renouvelée à chaque nouveau texte.
        val balise = rememberBalise("ligne-d-etat", fabriquerRythme, texte)
        // Curseur clignotant en fin de ligne : alpha 1 ↔ 0 à rythme constant.
        val curseur = if (actif) {
            // A 500ms tween that reverses gives one full on-and-off blink each second.
            rememberInfiniteTransition("curseur").animateFloat(
                initialValue = 1f, targetValue = 0f,
                animationSpec = infiniteRepeatable(tween(500), RepeatMode.Reverse),
                label = "battement",
            )
        } else {
            // When inactive, a constant 0 state stands in, so both branches yield a float state
            // and curseur.value reads the same way in the draw block.
            remember { mutableFloatStateOf(0f) }
        }
        // alpha is applied after background and padding, so the navFond strip stays opaque while
        // the text, the witness mark and the balise rule fade.
        Row(
            Modifier
                .fillMaxWidth()
                // Même fond que la barre de navigation.
                .background(palette.navFond)
                .padding(horizontal = 16.dp, vertical = 6.dp)
                .alpha(alpha)
                .regleDeBalise(balise, palette, sousLaLigne = (-2).dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Le témoin : un tiret plein entouré d'un liseré translucide, dont la couleur
            // glisse de l'encre de navigation vers « instable » selon la présence de la balise.
            Box(
                Modifier
                    .width(3.dp)
                    .height(12.dp)
                    .drawBehind {
                        // presence.floatValue is read inside the draw lambda, so a change in the
                        // balise only triggers a redraw, not a recomposition.
                        val anneauPx = 1.dp.toPx()
                        val trame = lerp(
                            palette.navTexte, palette.instable, balise.presence.floatValue,
                        )
                        // Le liseré déborde du tiret d'un pixel-dp de chaque côté.
                        drawRect(
                            color = trame.copy(alpha = 0.35f),
                            topLeft = Offset(-anneauPx, -anneauPx),
                            size = Size(
                                size.width + anneauPx * 2, size.height + anneauPx * 2,
                            ),
                        )
                        // This fills the full 3 × 12dp box with the solid colour, on top of the
                        // wider translucent rim.
                        drawRect(trame)
                    },
            )
            // curseur.value is read at draw time, so blinking only redraws. The 2 × 14dp cursor
            // sits 4dp past the right edge of the text and is centred vertically. Setting minLines
            // equal to maxLines gives the line a fixed height whatever the text.
            Text(
                texte,
                modifier = Modifier
                    .padding(start = 10.dp)
                    .then(if (!actif) Modifier else Modifier.drawBehind {
                        drawRect(
                            color = palette.navTexte.copy(alpha = curseur.value),
                            topLeft = Offset(
                                size.width + 4.dp.toPx(),
                                size.height / 2 - 7.dp.toPx(),
                            ),
                            size = Size(2.dp.toPx(), 14.dp.toPx()),
                        )
                    }),
                color = MaterialTheme.colorScheme.primary,
                style = Types.detail,
                maxLines = lignes,
                minLines = lignes,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }

    /**
     * Pupitre Neon : barre de navigation Material sur le fond de navigation, avec un
     * soulignement animé sous l'onglet actif.
     */
    @Composable
    override fun Pupitre(onglets: List<Onglet>, position: Int, modifier: Modifier) {
        // Position animée du soulignement, en nombre d'onglets.
        val patin by animateFloatAsState(
            position.coerceAtLeast(0).toFloat(), tween(250), label = "patin",
        )
        // The colour is read once here, so the draw lambda below uses this local value instead of
        // reaching into the palette.
        val navTexte = palette.navTexte
        // drawWithContent draws the items first and the underline afterwards, so the underline
        // lies on top of the bar content.
        NavigationBar(
            modifier.drawWithContent {
                drawContent()
                // Soulignement sous l'onglet actif, posé sur un halo translucide plus large.
                val large = size.width / onglets.size.coerceAtLeast(1)
                // Each tab is size.width / count wide, and the underline is 42% of that, centred
                // on the animated tab position. For example, 1080px with 4 tabs and patin = 1
                // gives 270px tabs, a 113.4px underline and rectX = 270 × 1.5 − 56.7 = 348.3px.
                // Fractional patin values during the animation slide the underline between tabs.
                val rectLargeur = large * .42f
                val rectX = large * (patin + .5f) - rectLargeur / 2
                // The underline sits HAUT_DE_TOUCHE + 6dp, that is 15dp, below the top of the bar.
                val rectY = HAUT_DE_TOUCHE.toPx() + 6.dp.toPx()
                // The halo is 2dp wider on each side than the underline, starts 1dp above it and
                // is 4.5dp tall, so it also extends 1dp below the 2.5dp line.
                drawRect(
                    color = navTexte.copy(alpha = 0.25f),
                    topLeft = Offset(rectX - 2.dp.toPx(), rectY - 1.dp.toPx()),
                    size = Size(4.dp.toPx() + rectLargeur, 4.5f.dp.toPx()),
                )
                drawRect(
                    color = navTexte,
                    topLeft = Offset(rectX, rectY),
                    size = Size(rectLargeur, 2.5f.dp.toPx()),
                )
            },
            containerColor = palette.navFond,
            // Material appose sinon un voile tonal sur la surface.
            tonalElevation = 0.dp,
        ) {
            // Only the item whose index equals `position` is selected. A negative position selects
            // none, but the underline then rests on tab 0 because of the coercion.
            onglets.forEachIndexed { i, onglet ->
                NavigationBarItem(
                    selected = i == position,
                    onClick = { onglet.aller() },
                    icon = { onglet.SymboleOngletVif() },
                    label = { onglet.Legende() },
                    alwaysShowLabel = true,
                )
            }
        }
    }

    @Composable
    override fun RetourEnHaut(faire: () -> Unit) {
        val fond = palette.navFond
        val texte = palette.navTexte
        // The halo is painted by drawBehind ahead of the shadow layer, so the shadow's clipping
        // does not cut it. Its radius of 0.85 × the smaller side goes beyond the button's
        // half-size, so the glow spills past the edges.
        SmallFloatingActionButton(
                onClick = faire,
                modifier =
                        Modifier.drawBehind {
                                    // Halo radial de la couleur du texte, dessiné derrière le bouton.
                                    drawCircle(
                                            brush =
                                                    Brush.radialGradient(
                                                            listOf(
                                                                    palette.navTexte.copy(alpha = 0.35f),
                                                                    Color.Transparent
                                                            ),
                                                            center = center,
                                                            radius = size.minDimension * 0.85f
                                                    ),
                                            radius = size.minDimension * 0.85f
                                    )
                                }
                                .shadow(
                                        14.dp,
                                        FloatingActionButtonDefaults.smallShape,
                                        ambientColor = palette.navTexte,
                                        spotColor = palette.navTexte
                                ),
                containerColor = fond,
                contentColor = texte,
        ) {
            // This is the only icon here with a content description, so the button is announced as
            // "Haut de la liste".
            Icon(
                imageVector = Icons.Filled.KeyboardArrowUp,
                contentDescription = "Haut de la liste",
            )
        }
    }

    @Composable
    override fun Filet() {
        // The 1dp rule fades from navTexte at both ends to filament in the middle.
        Box(
                Modifier.fillMaxWidth()
                        .height(1.dp)
                        .background(
                                Brush.horizontalGradient(
                                        listOf(palette.navTexte, palette.filament, palette.navTexte)
                                )
                        )
        )
    }

    @Composable
    override fun CadreDeFenetre(sens: fr.dorranix.ecrans.Sens, contenu: @Composable () -> Unit) {
        // Only ARRET gets the arret tint. NEUTRE and AFFIRMATIF both use affirmatif.
        val teinte = if (sens == fr.dorranix.ecrans.Sens.ARRET) palette.arret else palette.affirmatif
        val forme = FORME_DE_FENETRE
        // clip comes before fondDAtelier, so the atelier background is trimmed to the cut-corner
        // window shape, and the border follows the same shape.
        val modifier =
                Modifier.fillMaxWidth().clip(forme).fondDAtelier(palette)
                        .border(1.5.dp, teinte.attenue(0.55f), forme)
        // The padding comes after the border, so the content is inset 18dp inside the drawn frame.
        Column(
                modifier = modifier.padding(horizontal = 18.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
        ) { contenu() }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun CadreDeFeuille(fermer: () -> Unit, contenu: @Composable () -> Unit) {
        // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping
        // at a half state.
        val etat = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // The top corners are cut by 22dp, the scrim uses palette.voile, and the default drag
        // handle is turned off.
        ModalBottomSheet(
                onDismissRequest = fermer,
                sheetState = etat,
                shape = CutCornerShape(topStart = 22.dp, topEnd = 22.dp),
                containerColor = palette.corpsFond,
                scrimColor = palette.voile,
                // La poignée par défaut est remplacée par PoigneeDeFilament dans le contenu.
                dragHandle = null,
        ) {
            // The atelier background sits inside the sheet, over the sheet's corpsFond container
            // colour.
            Box(Modifier.fillMaxWidth().fondDAtelier(palette)) {
                Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 32.dp)) {
                    // The filament handle is placed first in the column, where the default handle
                    // would otherwise be.
                    PoigneeDeFilament(palette)
                    contenu()
                }
            }
        }
    }

    @Composable
    override fun CadreDePlacard(actif: Boolean, contenu: @Composable () -> Unit) {
        // fondDAtelier comes before safeDrawingPadding, so the background covers the whole screen,
        // system bar areas included, while the content is inset. The padding comes after
        // verticalScroll, so it scrolls with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .fondDAtelier(palette)
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 32.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) { contenu() }
    }

    @Composable
    override fun GrandTitre(texte: String) {
        // Full-screen titles use Types.pleinEcran, with 6dp above and 14dp below.
        Text(
            text = texte,
            color = palette.corpsTexte,
            style = Types.pleinEcran,
            modifier = Modifier.padding(top = 6.dp, bottom = 14.dp),
        )
    }

    @Composable
    override fun Prose(texte: String, discrete: Boolean) {
        // `discrete` only switches the colour, between corpsDiscret and corpsTexte. The style is
        // corps in both cases.
        Text(
            text = texte,
            color = if (discrete) palette.corpsDiscret else palette.corpsTexte,
            style = Types.corps,
        )
    }

    @Composable
    override fun Note(texte: String) {
        // Notes are set apart by 16dp above them and use the smaller detail style.
        Text(
            text = texte,
            color = palette.corpsDiscret,
            style = Types.detail,
            modifier = Modifier.padding(top = 16.dp),
        )
    }

    @Composable
    override fun Encadre(accentue: Boolean, contenu: @Composable () -> Unit) {
        // Accentué : la plaque prend la teinte « ne va pas ».
        val teinteBord = if (accentue) palette.neVaPas else null
        // When not accentuated, plaqueGravee receives null as the edge tint.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .plaqueGravee(palette, teinteBord)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) { contenu() }
    }

    @Composable
    override fun Selectionnable(contenu: @Composable () -> Unit) {
        // Wrapping the content in SelectionContainer lets the user select and copy the text inside
        // it.
        SelectionContainer { contenu() }
    }

    @Composable
    override fun GrandApercu(cle: Any) {
        (cle as? Media)?.let { miniature -> Vignette(miniature, palette, taille = 96.dp, modifier = Modifier.lanterne(palette)) }
    }

    @Composable
    override fun Champ(champ: Champ) {
        // A secret field tags its semantics with ContentType.Password for autofill, masks its
        // input and asks for a password keyboard. Other fields get a Uri keyboard. The last field
        // shows Done and calls champ.valider. Only onDone is handled, so Next keeps the default
        // focus move.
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
            placeholder = { InviteDuChamp(champ) },
            visualTransformation = if (champ.secret) {
                // A new PasswordVisualTransformation is created on each recomposition while the
                // field is secret.
                PasswordVisualTransformation()
            } else {
                // Plain fields reuse the companion alias of VisualTransformation.None.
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

    /** L'invite d'un champ vide. */
    @Composable
    private fun InviteDuChamp(champ: Champ) {
        // The placeholder text uses corpsDiscret, so the hint reads as secondary to entered text.
        Text(text = champ.invite, color = palette.corpsDiscret, style = Types.corps)
    }

    /** Couleur de la palette associée à un ton. */
    @Composable
    private fun teinte(ton: Ton): Color = when (ton) {
        // The `when` covers all five tones, so adding a Ton value makes this mapping fail to
        // compile until it is handled.
        Ton.NEUTRE -> palette.corpsTexte
        Ton.DISCRET -> palette.corpsDiscret
        Ton.VA_BIEN -> palette.vaBien
        Ton.A_REGARDER -> palette.aRegarder
        Ton.NE_VA_PAS -> palette.neVaPas
    }

    /**
     * Both enums are named Sens, so the screen-level one is written with its full package name.
     * The three values map one to one.
     */
    private fun sens(s: fr.dorranix.ecrans.Sens): Sens = when (s) {
        fr.dorranix.ecrans.Sens.NEUTRE -> Sens.NEUTRE
        fr.dorranix.ecrans.Sens.AFFIRMATIF -> Sens.AFFIRMATIF
        fr.dorranix.ecrans.Sens.ARRET -> Sens.ARRET
    }

    companion object {
        /**
         * HAUT_DE_TOUCHE is the offset from the top that Pupitre uses to place its underline.
         */
        val HAUT_DE_TOUCHE = 9.dp
        val HAUTEUR_DE_TOUCHE = 62.dp
        /**
         * A single CutCornerShape of 20dp serves both the clip and the border of CadreDeFenetre.
         */
        val FORME_DE_FENETRE: CutCornerShape = CutCornerShape(20.dp)
        /**
         * This alias of VisualTransformation.None is what Champ passes for non-secret fields.
         */
        val VisualTransformationVide = VisualTransformation.None
    }
}

/** Le titre de la coiffe, avec son sous-titre dessous s'il y en a un. */
@Composable
private fun titreEtSousTitre(titre: String, sousTitre: String?) {
    // The title and subtitle are each limited to one line with an ellipsis. The subtitle row is
    // left out only when it is null, so an empty string still adds an empty second line.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(text = titre, style = Types.titreDeRangee, overflow = TextOverflow.Ellipsis, maxLines = 1)
        if (sousTitre != null) {
            Text(text = sousTitre, style = Types.etiquette, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }
}

/** La croix de sortie, quand la page se quitte. */
@Composable
private fun titreNavigation(quitter: (() -> Unit)?, style: StyleNeon) {
    // With no callback there is no close button. Titre also switches to a transparent bar and
    // enteteTexte in that case.
    if (quitter == null) return
    IconButton(onClick = quitter) {
        Icon(Icons.Outlined.Close, contentDescription = "Quitter", tint = style.palette.navTexte)
    }
}

/** La commande du titre, en plaque compacte. */
@Composable
private fun titreActions(plaque: Plaque?, style: StyleNeon) {
    // The action reuses StyleNeon.Plaque with position 0 and reduit = true, which fixes it at
    // 110dp wide, plus 12dp padding at the end.
    if (plaque != null) style.Plaque(plaque, 0, true, Modifier.padding(end = 12.dp))
}

/** L'icône de l'onglet, avec son badge quand il compte quelque chose. */
@Composable
private fun Onglet.SymboleOngletVif() {
    // The badge value is copied to a local so it can be compared after the null check. Only
    // strictly positive counts show a badge, and null, zero or negative values give a plain icon.
    val combien = badge
    if (combien != null && combien > 0) {
        BadgedBox(
            badge = {
                Badge(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ) { Text(combien.toString()) }
            },
        ) { Icon(icone, contentDescription = null) }
    } else {
        Icon(icone, contentDescription = null)
    }
}

/** Le libellé de l'onglet, sur une ligne. */
@Composable
private fun Onglet.Legende() {
    // Tab labels are limited to one line in the etiquette style, so long labels end in an ellipsis
    // instead of growing the bar.
    Text(text = libelle, style = Types.etiquette, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
