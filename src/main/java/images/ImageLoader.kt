/*
 * Downloads on the IO dispatcher into a partial file, which is then renamed over the cached copy.
 * Whatever cached copy exists is then decoded, so an unreachable URL still gives the last good
 * image.
 */
package images

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.URL

/**
 * Fetches url into the app's cache file fileName and decodes it. When the fetch fails, the copy
 * cached by an earlier fetch is used; null when neither gives an image.
 */
suspend fun loadImage(context: Context, url: String, fileName: String): Bitmap? = withContext(Dispatchers.IO) {
    val cached = File(context.cacheDir, fileName)
    try {
        // Written beside the cached copy first, so a failed fetch leaves that copy whole.
        val part = File(context.cacheDir, "$fileName.part")
        URL(url).openStream().use { input -> part.outputStream().use { input.copyTo(it) } }
        part.renameTo(cached)
    } catch (e: Exception) {
        // Any failure, network or file, is only printed, and the code falls through to the cache.
        e.printStackTrace()
    }
    // decodeFile gives null for a file that is not an image.
    if (cached.exists()) BitmapFactory.decodeFile(cached.path) else null
}
