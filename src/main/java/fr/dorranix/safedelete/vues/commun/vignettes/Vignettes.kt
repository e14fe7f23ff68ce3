/*
 * Shows a square thumbnail for a media item, reading it from one process-wide image store keyed by
 * media id and loading it through the content resolver when it is missing. The composable reads
 * the store first. If nothing is there, an effect loads the thumbnail and bumps a counter when the
 * load returns a result, which re-keys the read so the next recomposition picks up the stored
 * bitmap. A play icon is overlaid for videos.
 */
package fr.dorranix.safedelete.vues.commun.vignettes

import android.os.CancellationSignal
import android.util.Size
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.dorranix.apercus.AtelierDApercus
import fr.dorranix.neon.Palette
import fr.dorranix.safedelete.mediatheque.Mediatheque
import fr.dorranix.safedelete.modele.Genre
import fr.dorranix.safedelete.modele.Media

/**
 * Built with an eighth of the heap's maximum memory and a weight of four bytes per pixel, so a
 * 132×132 bitmap counts as 69,696.
 */
private val APERCUS = AtelierDApercus<Long, ImageBitmap>(
    Runtime.getRuntime().maxMemory() / 8,
    { image -> image.width.toLong() * image.height * 4 },
)

/** Miniature d'un média, avec une icône de lecture pour les vidéos. */
@Composable
fun Vignette(
    media: Media,
    palette: Palette,
    taille: Dp = 44.dp,
    modifier: Modifier = Modifier,
) {
    val contexte = LocalContext.current
    // Requested thumbnail edge in pixels, e.g. 44dp at density 3 gives 132.
    val pixels = with(LocalDensity.current) { taille.roundToPx() }
    // Keyed on the id so the counter starts again at zero for each new media.
    val demandes = remember(media.id) { mutableIntStateOf(0) }
    // The counter is part of the key only so that a successful load forces lire to run again.
    val bitmap = remember(media.id, demandes.intValue) { APERCUS.lire(media.id) }

    if (bitmap == null) {
        // charge la miniature puis incrémente le compteur pour relire le cache
        LaunchedEffect(media.id) {
            // Shared with loadThumbnail; passing its cancel to charger gives charger a way to
            // cancel the platform request.
            val annulation = CancellationSignal()
            val chargee = APERCUS.charger(
                media.id,
                annulation::cancel,
                {
                    contexte.contentResolver.loadThumbnail(Mediatheque.uri(media), Size(pixels, pixels), annulation)
                        .asImageBitmap()
                },
            )
            if (chargee != null) {
                demandes.intValue++
            }
        }
    }

    // The neutral background fills the square while no bitmap is available.
    Box(
        modifier = modifier.size(taille).background(palette.neutre),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.size(taille),
                contentScale = ContentScale.Crop,
            )
        }

        // The icon is half the tile, e.g. 22dp for the default 44dp.
        if (media.genre == Genre.VIDEO) {
            Icon(
                imageVector = Icons.Filled.PlayArrow,
                contentDescription = "vidéo",
                modifier = Modifier.size(taille * 0.5f),
                tint = palette.surCouleur,
            )
        }
    }
}
