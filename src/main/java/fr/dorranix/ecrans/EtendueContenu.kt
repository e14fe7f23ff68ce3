/*
 * Renders a page as a scrolling list inside the style's Etendue container, which receives the
 * current scrolling flag and a progress value from avancementDeListe. The list always starts with
 * the Chapeau header, then an optional empty-state item, then one LigneDeListe per element of
 * page.elements.
 */
package fr.dorranix.ecrans

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun <E : Any> EtendueContenu(etatListe: LazyListState, style: Style, page: Page<E>) {
    // Reading scroll state and layoutInfo here makes this composable recompose as the list moves,
    // keeping Etendue's inputs current.
    val enDefilement = etatListe.isScrollInProgress
    val avancement = avancementDeListe(
        etatListe.layoutInfo.totalItemsCount,
        etatListe.firstVisibleItemIndex,
        etatListe.canScrollBackward,
        etatListe.canScrollForward,
    )
    style.Etendue(Modifier.fillMaxSize(), enDefilement, avancement) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = etatListe,
            contentPadding = PaddingValues(bottom = 72.dp),
        ) {
            item(key = ClesDeListe.CHAPEAU) { Chapeau(page, style) }
            // The empty-state item is added only when videAMontrer returns non-null.
            page.videAMontrer()?.let { texte -> item(key = ClesDeListe.VIDE) { style.Vide(texte) } }
            // Each row's key comes from page.cleOuRang, given the element and its index.
            itemsIndexed(
                page.elements,
                key = { index, element -> page.cleOuRang(element, index) },
            ) { _, element ->
                LigneDeListe(page.rangee(element), style)
            }
        }
    }
}
