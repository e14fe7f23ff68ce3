// Stands in for Android Compose's androidx.compose.ui.graphics.asImageBitmap (ui-graphics-android),
// which the desktop Compose build used here does not have: it copies an android.graphics.Bitmap's
// pixels into a Compose ImageBitmap.
package androidx.compose.ui.graphics

import java.awt.image.BufferedImage

/** Une ImageBitmap Compose faite des pixels de ce Bitmap Android. */
fun android.graphics.Bitmap.asImageBitmap(): ImageBitmap {
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    image.setRGB(0, 0, width, height, pixels, 0, width)
    return image.toComposeImageBitmap()
}
