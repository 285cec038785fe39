// Stand-in for the SVGA animation player (JitPack only, not available): decodes an animation from
// the app's assets or a stream; the stand-in reads the file and hands on its bytes, or reports an
// error when it can't be read.
package com.opensource.svgaplayer

import android.content.Context
import java.io.InputStream

class SVGAVideoEntity(val data: ByteArray)

class SVGAParser(private val context: Context?) {
    interface ParseCompletion {
        fun onComplete(videoItem: SVGAVideoEntity)

        fun onError()
    }

    companion object

    /** [decodeFromAssets] under its obfuscated name. */
    fun 虜(name: String, callback: ParseCompletion) = decodeFromAssets(name, callback)

    fun decodeFromAssets(name: String, callback: ParseCompletion) {
        val data = runCatching { context!!.assets.open(name).use { it.readBytes() } }.getOrNull()
        if (data == null) callback.onError() else callback.onComplete(SVGAVideoEntity(data))
    }

    /** Reads [input] (closed after when [closeInputStream]); the stand-in keys no cache by [cacheKey]. */
    fun decodeFromInputStream(input: InputStream, cacheKey: String, callback: ParseCompletion, closeInputStream: Boolean) {
        val data = runCatching { input.readBytes().also { if (closeInputStream) input.close() } }.getOrNull()
        if (data == null) callback.onError() else callback.onComplete(SVGAVideoEntity(data))
    }
}
