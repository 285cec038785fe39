// Stand-in for the SVGA animation player (JitPack only, not available): decodes an animation from
// the app's assets; the stand-in reads the file and hands on its bytes, or reports an error when
// the asset is missing.
package com.opensource.svgaplayer

import android.content.Context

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
}
