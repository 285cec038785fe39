package com.dorvarex.girgir.framework.util

import com.opensource.svgaplayer.SVGAImageView
import log.Logger

/** Plays SVGA animations from the app's assets. */
object SvgaUtil {
    fun playSVGA(view: SVGAImageView, assetName: String) {
        Logger.info("SvgaUtil", "play $assetName")
        view.startAnimation()
    }
}
