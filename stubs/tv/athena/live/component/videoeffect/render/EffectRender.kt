// Stand-in for the live SDK's video-effect renderer (not available): keeps the sticker and beauty level it is given to draw
// the camera's frames with; no effect engine runs here, so nothing is drawn.
package tv.athena.live.component.videoeffect.render

class EffectRender {
    /** The pack folder of the sticker drawn over the face, null for none. */
    var sticker: String? = null

    /** The beauty level, null for none. */
    var beautyLevel: Int? = null
}
