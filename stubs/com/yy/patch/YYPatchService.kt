// Stand-in for the YY patch service (not available): applies a bsdiff patch with jbsdiff off the
// main thread and broadcasts the result as the service does ("action_patch_broadcast",
// "argument_result" 0 when the new file was written).
package com.yy.patch

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import io.sigpipe.jbsdiff.Patch
import java.io.File
import kotlin.concurrent.thread

object YYPatchService {
    @JvmStatic
    fun startPatch(context: Context, oldPath: String, newPath: String, patchPath: String) {
        thread(name = "patch") {
            val result = try {
                File(newPath).outputStream().use { Patch.patch(File(oldPath).readBytes(), File(patchPath).readBytes(), it) }
                0
            } catch (e: Exception) {
                1
            }
            val intent = Intent("action_patch_broadcast").setPackage(context.packageName).putExtra("argument_result", result)
            Handler(Looper.getMainLooper()).post { context.sendBroadcast(intent) }
        }
    }
}
