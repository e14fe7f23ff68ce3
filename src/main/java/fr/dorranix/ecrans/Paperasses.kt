package fr.dorranix.ecrans

import androidx.compose.runtime.Composable

/**
 * La tête de la page, posée dans la coiffe : le titre et son sous-titre, la sortie
 * ([Page.quitter]) et la commande du titre, puis les bandeaux.
 */
@Composable
internal fun <E> Paperasses(page: Page<E>, style: Style) {
    style.Titre(page.titre, page.sousTitre, page.quitter, page.actionDuTitre)
    for (bandeau in page.bandeaux) style.Bandeau(bandeau)
}
