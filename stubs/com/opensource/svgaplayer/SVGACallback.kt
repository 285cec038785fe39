// Stand-in for the SVGA animation player (JitPack only, not available): an animation's progress listener.
package com.opensource.svgaplayer

interface SVGACallback {
    fun onFinished()
}
