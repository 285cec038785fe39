package app.file

import android.content.Context
import java.io.File

object FileStore {
    /** The folder [dir] in the app's internal files ([internal]) or its external files, made if missing. */
    @JvmStatic
    fun getFileInDir(context: Context, internal: Boolean, dir: String): File {
        val root = if (internal) context.filesDir else context.getExternalFilesDir(null) ?: context.filesDir
        return File(root, dir).apply { mkdirs() }
    }
}
