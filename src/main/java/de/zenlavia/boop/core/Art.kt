/*
 * Fetches the board image and the four piece images from the server's /art path one after another
 * and publishes each decoded bitmap in a StateFlow map as soon as it arrives, so screens can draw
 * whatever has loaded so far. complete turns true only when all five names are in the map; loadAll
 * does not retry an image that failed.
 */
package de.zenlavia.boop.core

import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/** The board and piece art from the server, under "board" and [key]. */
class Art(private val base: String) {
    /**
     * Five names: "board", then from key kitten0, cat0, kitten1, cat1.
     */
    private val names = listOf("board") + listOf(0, 1).flatMap { p -> listOf(key(p, Kind.KITTEN), key(p, Kind.CAT)) }

    private val _images = MutableStateFlow<Map<String, ImageBitmap>>(emptyMap())
    val images: StateFlow<Map<String, ImageBitmap>> = _images

    val complete: Boolean get() = _images.value.keys.containsAll(names)

    /** One that fails stays missing and is logged. */
    suspend fun loadAll() {
        for (name in names) {
            try {
                val bitmap = withContext(Dispatchers.IO) {
                    // decodeStream returns null for data that is not an image; the elvis below
                    // turns that into an exception, so it is logged the same way as a network
                    // failure.
                    URL("$base/art/$name.png").openStream().use { BitmapFactory.decodeStream(it) }
                } ?: throw IllegalStateException("kein Bild")
                // A new map is assigned instead of changing the old one, so collectors of images
                // see every single addition.
                _images.value = _images.value + (name to bitmap.asImageBitmap())
            } catch (e: Exception) {
                Log.w("BoopArt", "$name nicht geladen: ${e.message}")
            }
        }
    }

    companion object {
        /**
         * key(1, Kind.CAT) gives "cat1"; any kind other than Kind.CAT gives a kitten name, e.g.
         * "kitten1".
         */
        fun key(owner: Int, kind: Int): String = (if (kind == Kind.CAT) "cat" else "kitten") + owner
    }
}
