package fr.dorranix.ecrans

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Durée du fondu de la ligne éphémère, en millisecondes. */
const val FONDU_MS = 600

/** Lisible tant qu’elle a un texte et du temps devant elle. */
fun ephemereEstLisible(ephemere: Ephemere, maintenant: Long): Boolean =
    ephemere.texte.isNotBlank() && ephemere.tempsRestant(maintenant) > 0

/** Un pupitre non vide doit désigner un onglet courant valide. */
fun verifierLePupitre(nombreDOnglets: Int, ongletCourant: Int) {
    // Example: with 3 tabs the current tab must be 0, 1 or 2. An empty bar accepts the default -1.
    // Anything else throws IllegalArgumentException.
    require(nombreDOnglets == 0 || ongletCourant in 0 until nombreDOnglets) {
        "un pupitre non vide exige un onglet courant"
    }
}

/**
 * Le cadre des pages : coiffe, ligne éphémère, pupitre d’onglets et bouton de retour en haut,
 * autour d’un contenu rafraîchissable.
 *
 * @param page l’état de la page — chargement, erreur, rafraîchissement.
 * @param ephemere l’adresse éphémère du canal de travail.
 * @param repos ce que la ligne affiche quand l’adresse n’est plus lisible.
 * @param signaler reçoit les erreurs du retour en haut.
 * @param onglets le pupitre d’onglets, ou rien.
 * @param ongletCourant l’onglet sélectionné ; ignoré quand [onglets] est vide.
 * @param contenu la parole de la page, entre le canal et le pupitre.
 * @param cle ce qui ramène la liste en haut quand elle change. `null` : la liste ne remonte
 *        jamais d’elle-même.
 */
@Composable
fun <E : Any> Ecran(
    page: Page<E>,
    style: Style,
    ephemere: () -> Ephemere,
    repos: String,
    signaler: (Throwable) -> Unit,
    onglets: List<Onglet> = emptyList(),
    ongletCourant: Int = -1,
    contenu: (@Composable () -> Unit)? = null,
    cle: Any? = null,
) {
    // Checked on every recomposition, so a bad tab index fails during composition.
    verifierLePupitre(onglets.size, ongletCourant)
    val etatListe = rememberLazyListState()
    val portee = rememberCoroutineScope()

    // Le premier lancement ne fait que se noter : la liste s'ouvre déjà en haut. Seuls les
    // changements suivants de `cle` la ramènent au premier élément.
    val deja = remember { mutableStateOf(false) }
    LaunchedEffect(cle) {
        // `deja` outlives recompositions, so only a real change of `cle` scrolls back to the top.
        if (deja.value) etatListe.scrollToItem(0) else deja.value = true
    }
    // `derivedStateOf` : ne change que lorsque la liste quitte ou retrouve le haut, pas à chaque pixel.
    val descendue by remember {
        derivedStateOf { listeEstDescendue(etatListe.firstVisibleItemIndex, etatListe.firstVisibleItemScrollOffset) }
    }

    Scaffold(
        containerColor = style.fondDeLEcran,
        topBar = {
            style.Coiffe {
                Paperasses(
                    page = page,
                    style = style,
                )
            }
        },
        bottomBar = {
            Column {
                PoserLaLigneEphemere(style, ephemere, ligneActive = page.enRafraichissement, repos = repos)
                contenu?.invoke()
                if (onglets.isNotEmpty())
                    // Navigation-bar padding sits only on the tab bar, so it applies only when
                    // tabs are shown.
                    style.Pupitre(onglets, ongletCourant, Modifier.navigationBarsPadding())
            }
        },
        floatingActionButton = {
            if (descendue) {
                style.RetourEnHaut {
                    // The click handler is not a coroutine, so the scroll runs in the remembered
                    // scope. That scope is cancelled when Ecran leaves composition.
                    portee.launch { etatListe.retourEnHaut(signaler) }
                }
            }
        },
    ) { marges ->
        AvecRafraichissement(page, Modifier.padding(marges)) {
            EtendueContenu(etatListe, style, page)
        }
    }
}

/**
 * Avancement de la liste entre 0 et 1 : 0 tant qu’elle ne peut pas reculer, 1 quand elle ne
 * peut plus avancer, sinon la part de la première ligne visible dans le total.
 */
fun avancementDeListe(total: Int, premiereVisible: Int, peutReculer: Boolean, peutAvancer: Boolean): Float =
    if (total > 0 && peutReculer) {
        // Example: total 11, first visible 5, both directions open: 5 / 10 = 0.5. The divisor is
        // at least 1, so a single row never divides by zero.
        if (!peutAvancer) 1f
        else (premiereVisible.toFloat() / (total - 1).coerceAtLeast(1)).coerceIn(0f, 1f)
    } else 0f

// ─────────────────────────────────────────────── AvecRafraichissement ─────

/**
 * Enveloppe [contenu] d’un tirer-pour-rafraîchir quand la page sait se rafraîchir, d’une simple
 * [Box] sinon.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun <E> AvecRafraichissement(page: Page<E>, modifier: Modifier, contenu: @Composable () -> Unit) {
    val rafraichir = page.rafraichir
    if (rafraichir == null) {
        // Sans `rafraichir`, pas de geste de rafraîchissement à offrir.
        Box(modifier) { contenu() }
        return
    }
    PullToRefreshBox(
        isRefreshing = page.enRafraichissement,
        onRefresh = rafraichir,
        modifier = modifier,
    ) {
        contenu()
    }
}

// ─────────────────────────────────────── PoserLaLigneEphemere ─

/**
 * Pose la ligne éphémère et la mène jusqu’à sa chute.
 *
 * L’adresse reste lisible tant qu’il lui reste du temps ; ensuite elle s’efface en [FONDU_MS]
 * et la ligne montre [repos], estompé à 55 %, jusqu’à ce qu’une nouvelle adresse arrive.
 */
@Composable
fun PoserLaLigneEphemere(style: Style, ephemere: () -> Ephemere, ligneActive: Boolean, repos: String) {
    val courant = ephemere()

    // Une adresse déjà écoulée à son arrivée ne s'affiche pas.
    val jusRestant = remember(courant.identiteDEmission) {
        // Computed during composition so the first frame already shows the right state, before the
        // effect runs.
        mutableStateOf(ephemereEstLisible(courant, System.currentTimeMillis()))
    }
    // An address that has already expired starts muted, so `repos` shows at once with no fade.
    val muet = remember(courant.identiteDEmission) { mutableStateOf(!jusRestant.value) }
    // Attend la fin de l'adresse, la fait disparaître, puis montre `repos` une fois le fondu passé.
    LaunchedEffect(courant.identiteDEmission) {
        val tempsRestant = courant.tempsRestant(System.currentTimeMillis())
        jusRestant.value = ephemereEstLisible(courant, System.currentTimeMillis())
        muet.value = !jusRestant.value
        // An expired address never starts the timer, so `delay` only gets a positive duration.
        if (!jusRestant.value) return@LaunchedEffect
        delay(tempsRestant)
        jusRestant.value = false
        // Dropping `jusRestant` first fades the address out while its text is still shown. Only
        // after FONDU_MS does `muet` swap the text to `repos`, which then fades in to 0.55, or
        // stays at 0 when `repos` is blank.
        delay(FONDU_MS.toLong())
        muet.value = true
    }
    // Opacité : 1 pour l'adresse lisible, 0.55 pour un `repos` non vide, 0 sinon.
    val vie by animateFloatAsState(
        targetValue = when {
            jusRestant.value -> 1f
            muet.value && repos.isNotBlank() -> 0.55f
            else -> 0f
        },
        animationSpec = tween(FONDU_MS),
        label = "fondu",
    )
    style.LigneEphemere(
        if (muet.value) repos else courant.texte,
        vie,
        ligneActive,
        2,
    )
}

/** La liste a quitté le haut dès que la première ligne visible ou son décalage dépasse zéro. */
fun listeEstDescendue(indice: Int, decalage: Int): Boolean = indice > 0 || decalage > 0

/** Ramène la liste à sa première ligne ; une erreur du défilement est remise à [signaler]. */
suspend fun LazyListState.retourEnHaut(signaler: (Throwable) -> Unit) {
    try {
        animateScrollToItem(0)
    } catch (e: CancellationException) {
        // Leaving composition cancels the scroll; that is no error.
        throw e
    } catch (e: Exception) {
        signaler(e)
    }
}
