package cn.nortedex.monitoring

import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Small LRU cache for package icons, sized by the bitmaps' pixel bytes.
 */
object AppIconCache {
    private const val MAX_BYTES = 4 * 1024 * 1024
    private val icons = object : LruCache<String, ImageBitmap>(MAX_BYTES) {
        // Counts 4 bytes per pixel, so the 4 MiB budget fits four 512×512 icons.
        override fun sizeOf(key: String, value: ImageBitmap) = value.width * value.height * 4
    }

    fun get(key: String): ImageBitmap? = icons[key]

    fun put(key: String, icon: ImageBitmap) {
        icons.put(key, icon)
    }
}
