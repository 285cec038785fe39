/*
 * Creates an external GL texture and wraps it in a SurfaceTexture and a Surface, so a decoder can
 * render frames into the texture. The getters return null until setup runs. release frees the
 * Surface, SurfaceTexture and texture in reverse order of creation and clears all three.
 */
package com.zalsaza.svplayer.surface

import android.graphics.SurfaceTexture
import android.view.Surface
import com.zalsaza.toolbox.gles.utils.ExternalTexture

/** An external texture with the SurfaceTexture and Surface a decoder renders into. */
class InputSurface {
    private var texture: ExternalTexture? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var surface: Surface? = null

    fun setup() {
        val tex = ExternalTexture(true)
        texture = tex
        surfaceTexture = SurfaceTexture(tex.textureId).also { surface = Surface(it) }
    }

    fun getSurface(): Surface? = surface
    fun getSurfaceTexture(): SurfaceTexture? = surfaceTexture
    /**
     * -1 means there is no texture, before setup or after release.
     */
    fun getTextureId(): Int = texture?.textureId ?: -1

    fun release() {
        surface?.release()
        surfaceTexture?.release()
        texture?.release()
        surface = null
        surfaceTexture = null
        texture = null
    }
}
