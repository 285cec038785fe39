package storage

import android.content.Context
import java.io.File

object FileStore {
    /** The folder [dir] in the app's internal cache ([internal]) or its external cache, made if missing. */
    @JvmStatic
    fun getCacheDir(context: Context, internal: Boolean, dir: String): File {
        val root = if (internal) context.cacheDir else context.externalCacheDir ?: context.cacheDir
        return File(root, dir).apply { mkdirs() }
    }
}
