package app.yuv

import android.opengl.GLES11Ext
import android.opengl.Matrix
import com.dorvarex.girgir.StartTest
import com.zalsaza.toolbox.gles.utils.ufdc5_2
import com.zalsaza.toolbox.video.VideoModeUtils.VideoMode
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** GL has no implementation under Robolectric: the renderers run against the program stand-in, which keeps the uniforms they set. */
@RunWith(RobolectricTestRunner::class)
class RendererTest {
    private fun corner(mvp: FloatArray, x: Float, y: Float) = FloatArray(4).also { Matrix.multiplyMV(it, 0, mvp, 0, floatArrayOf(x, y, 0f, 1f), 0) }.take(2)

    @Test
    fun aCroppedTextureIsDrawnFittedToTheView() {
        StartTest.launch()
        val renderer = TextureRenderer()
        renderer.setCrop(100, 50, 800, 600, 1920, 1080)
        // The 800x600 region at (100, 50) from the top, in texture coordinates (origin bottom-left).
        assertArrayEquals(floatArrayOf(100 / 1920f, 430 / 1080f, 900 / 1920f, 430 / 1080f, 100 / 1920f, 1030 / 1080f, 900 / 1920f, 1030 / 1080f), renderer.texCoords, 1e-6f)
        assertArrayEquals(floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f), ufdc5_2.卵, 0f)

        renderer.drawWithClear(5, ufdc5_2.ﵔ, 1920, 1080, 720, 1280)
        assertEquals(listOf(0, 0, 720, 1280), listOf(renderer.viewportX, renderer.viewportY, renderer.viewportWidth, renderer.viewportHeight))
        val mvp = renderer.program.uniforms["uModelViewProjMatrix"] as FloatArray
        assertEquals(listOf(-1f, -1f), corner(mvp, -0.5f, -0.5f))
        assertEquals(listOf(1f, 1f), corner(mvp, 0.5f, 0.5f))
    }

    @Test
    fun fitModesRotationAndTextureTarget() {
        val renderer = TextureRenderer()
        renderer.drawWithClear(5, ufdc5_2.ﵔ, 1920, 1080, 720, 1280)
        // Landscape into portrait: full width, centred with bars above and below.
        assertEquals(listOf(0, 437, 720, 405), listOf(renderer.viewportX, renderer.viewportY, renderer.viewportWidth, renderer.viewportHeight))
        renderer.setVideoMode(VideoMode.AspectFill)
        renderer.updateMatrices()
        assertEquals(listOf(-778, 0, 2276, 1280), listOf(renderer.viewportX, renderer.viewportY, renderer.viewportWidth, renderer.viewportHeight))

        renderer.setVideoMode(VideoMode.AspectFit)
        renderer.setSwapSize(true)
        renderer.setRotation(90f)
        renderer.setFlipHorizontal(true)
        renderer.updateMatrices()
        assertEquals(listOf(0, 0, 720, 1280), listOf(renderer.viewportX, renderer.viewportY, renderer.viewportWidth, renderer.viewportHeight))
        // Flipped, then turned a quarter: the bottom-left corner ends top-right.
        assertEquals(listOf(1f, 1f), corner(renderer.mvpMatrix, -0.5f, -0.5f).map { Math.round(it).toFloat() })

        renderer.setTextureTarget(GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
        renderer.drawWithClear(5, ufdc5_2.ﵔ, 1920, 1080, 720, 1280)
        assertEquals("MVP_TEXTURE_EXT_PROGRAM", renderer.program.name)

        val clip = ClipTextureRenderer()
        clip.setClip(0.1f, 0.9f, 0.2f, 0.8f)
        clip.drawWithClear(5, ufdc5_2.ﵔ, 1920, 1080, 720, 1280)
        assertEquals(listOf(0.1f, 0.9f, 0.2f, 0.8f), listOf("uClipBottom", "uClipTop", "uClipLeft", "uClipRight").map { clip.program.uniforms[it] })
    }
}
