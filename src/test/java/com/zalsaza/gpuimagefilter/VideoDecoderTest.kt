/*
 * Checks two video decoders and FrameIndex against a clip registered with Robolectric's media
 * shadows before each test. DecodeVideoWrapper is driven in the order initVideoExtractor,
 * createDecoder, then decodeFrame, with its initialized flag set by hand first.
 * TransitionVideoDecoder takes a track, then initDecoder, then decodeFrameTexture. A proxy codec
 * shows that decodeFrame gives up with -1 after a fixed number of calls, whether the codec throws
 * or never has buffers ready.
 */
package com.zalsaza.gpuimagefilter

import android.media.MediaCodec
import android.media.MediaFormat
import com.dorvarex.girgir.StartTest
import com.zalsaza.gpuimagefilter.utils.DecodeVideoWrapper
import com.zalsaza.gpuimagefilter.utils.FrameIndex
import com.zalsaza.gpuimagefilter.utils.FrameInfo
import com.zalsaza.gpuimagefilter.utils.TransitionVideoDecoder
import com.zalsaza.svplayer.ICodec
import com.zalsaza.svplayer.MediaExtractor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.lang.reflect.Proxy

/** Robolectric's extractor and codec stand in for the media device: a 320x240 clip of three 1000-byte samples. */
@RunWith(RobolectricTestRunner::class)
class VideoDecoderTest {
    /**
     * Path in the cache dir under which the clip's track is registered. No file is written there.
     */
    private lateinit var path: String

    @Before
    fun clip() {
        path = File(StartTest.launch().cacheDir, "clip.mp4").path
        // The duration is 2,000,000 µs, which the wrapper reports as endTimeMs 2000.
        val format = MediaFormat.createVideoFormat("video/avc", 320, 240).apply { setLong(MediaFormat.KEY_DURATION, 2_000_000) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, ByteArray(3000))
        // Input and output buffers of 1000 bytes. The callback copies each input buffer straight
        // to the output.
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(1000, 1000) { input, output -> output.put(input) })
    }

    @Test
    fun decodeAFilesFramesAndFindAFrameByTime() {
        val decoder = DecodeVideoWrapper(true)
        assertTrue(decoder.initVideoExtractor(path))
        assertEquals(listOf(320, 240, 2000), listOf(decoder.width, decoder.height, decoder.endTimeMs.toInt()))
        assertTrue(decoder.createDecoder())
        decoder.initialized.set(true)
        // Decodes until a negative result, capped at 10 calls so a decoder that never ends cannot
        // hang the test.
        val frames = generateSequence { decoder.decodeFrame().takeIf { it >= 0 } }.take(10).toList()
        // Every decoded frame is reported as the input surface's texture id.
        assertEquals(List(frames.size) { decoder.inputSurface.textureId }, frames)
        assertTrue(frames.size >= 3)
        decoder.destroy()

        // Frames 40 ms apart: 50 ms lands on the frame that covers it, 200 ms on none.
        val index = FrameIndex().apply { frameTimes = frames.indices.map { FrameInfo(it * 40L) } }
        // 50 ms falls between the frames at 40 and 80 ms, so the index is 1.
        assertEquals(1, index.findFrameIndex(50).index)
        // One step past the last frame's time, so found is false.
        assertFalse(index.findFrameIndex(frames.size * 40L + 40).found)
    }

    @Test
    fun aFileWithoutVideoLeavesADecoderThatDestroysCleanly() {
        val decoder = DecodeVideoWrapper(true)
        // No track is registered at this sibling path, so extractor set-up returns false.
        assertFalse(decoder.initVideoExtractor(File(path).resolveSibling("none.mp4").path))
        decoder.destroy()
        // destroy leaves handlerThread null even after a failed set-up.
        assertEquals(null, decoder.handlerThread)
    }

    @Test
    fun theTransitionDecoderDecodesTheTrackOntoItsSurface() {
        val decoder = TransitionVideoDecoder()
        assertTrue(decoder.selectVideoTrack(MediaExtractor().apply { setDataSource(path) }))
        assertTrue(decoder.initDecoder())
        decoder.mInited.set(true)
        val texture = decoder.decodeFrameTexture()
        assertEquals(decoder.mInputSurface.getTextureId(), texture)
        assertTrue(texture >= 0)
        decoder.destroy()
    }

    @Test
    fun aFailingOrStalledCodecIsRetriedABoundedNumberOfTimes() {
        // Counts every method call made on the proxy during one decodeFrame.
        var calls = 0
        for (stalled in listOf(false, true)) {
            calls = 0
            val decoder = TransitionVideoDecoder()
            // With stalled false, every call throws. With stalled true, no input buffer is ever
            // free and output always says try again later.
            decoder.mCodec = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ICodec::class.java)) { _, method, _ ->
                calls++
                when {
                    !stalled -> throw IllegalStateException("codec in error")
                    method.name == "dequeueInputBuffer" -> -1
                    else -> MediaCodec.INFO_TRY_AGAIN_LATER
                }
            } as ICodec
            decoder.mBufferInfo = MediaCodec.BufferInfo()
            decoder.mInited.set(true)
            assertEquals(-1, decoder.decodeFrame())
            // These counts pin the retry bound: 20 calls when each throws, 40 when the codec only
            // stalls. Changing the retry loop changes both numbers.
            assertEquals(if (stalled) 40 else 20, calls)
        }
    }
}
