/*
 * Gives decoders one codec interface whether they drive a single platform decoder or a set of
 * them. MediaCodecWrapper forwards every ICodec call to one MediaCodec made for a mime type.
 * MediaCodecWrapperCompositor keeps one such wrapper per mime type and forwards each call to
 * whichever one is current. As the listener of a MediaExtractorCompositor, it makes current the
 * decoder for each new segment's mime type. initCodecs creates decoders for all of an extractor's
 * segment formats ahead of time, and release frees them all at once.
 */
package com.zalsaza.svplayer

import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import com.zalsaza.svplayer.surface.InputSurface
import java.io.IOException
import java.nio.ByteBuffer

/** The MediaCodec calls the decoders make, so a single codec and a codec set look the same. */
interface ICodec {
    fun getName(): String
    fun configure(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int)
    fun start()
    fun stop()
    fun release()
    fun flush()
    fun dequeueInputBuffer(timeoutUs: Long): Int
    fun queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int)
    fun dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int
    fun releaseOutputBuffer(index: Int, render: Boolean)
    fun getOutputFormat(): MediaFormat
    fun getInputBuffer(index: Int): ByteBuffer?
}

class MediaDecoder {
    enum class CodecType { AUDIO, VIDEO }
}

/** One platform decoder of the mime type. */
open class MediaCodecWrapper(private val mime: String) : ICodec {
    /**
     * The codec is made at construction, so creating a wrapper throws IOException when the
     * platform has no decoder for the mime type.
     */
    @JvmField
    val codec: MediaCodec = MediaCodec.createDecoderByType(mime)

    override fun getName(): String = codec.name ?: mime
    override fun configure(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) = codec.configure(format, surface, crypto, flags)
    override fun start() = codec.start()
    override fun stop() = codec.stop()
    override fun release() = codec.release()
    override fun flush() = codec.flush()
    override fun dequeueInputBuffer(timeoutUs: Long): Int = codec.dequeueInputBuffer(timeoutUs)
    override fun queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) =
        codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags)
    override fun dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int = codec.dequeueOutputBuffer(info, timeoutUs)
    override fun releaseOutputBuffer(index: Int, render: Boolean) = codec.releaseOutputBuffer(index, render)
    override fun getOutputFormat(): MediaFormat = codec.outputFormat
    override fun getInputBuffer(index: Int): ByteBuffer? = codec.getInputBuffer(index)
}

/** A codec's input buffers by index. */
class CodecBufferCompatWrapper(private val codec: ICodec) {
    fun getInputBuffer(index: Int): ByteBuffer? = codec.getInputBuffer(index)
}

/** Told when a MediaExtractorCompositor moves on to a segment of another format. */
interface MediaExtractorCompositorListener {
    fun onVideoChanged(format: MediaFormat)
}

/**
 * One decoder per mime type of a compositor's segments; calls go to the current one, which
 * follows the segments. With the codec cache disabled, the other decoders are released on a
 * switch.
 */
class MediaCodecWrapperCompositor() : ICodec, MediaExtractorCompositorListener {
    /**
     * Decoders by mime type; each type gets at most one, kept until a switch with the cache
     * disabled, or until release.
     */
    private val codecs = LinkedHashMap<String, MediaCodecWrapper>()
    /**
     * Where forwarded calls go; null before the first makeCurrent and after release.
     */
    private var current: MediaCodecWrapper? = null
    private var cacheDisabled = false

    @Throws(IOException::class)
    constructor(mime: String, type: MediaDecoder.CodecType) : this() {
        makeCurrent(mime)
    }

    @Throws(IOException::class)
    fun initCodecs(extractor: MediaExtractorCompositor) {
        // Formats without a mime type are skipped, and segments sharing a mime type share one
        // decoder.
        for (format in extractor.formats) {
            val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
            if (!codecs.containsKey(mime)) codecs[mime] = MediaCodecWrapper(mime)
        }
    }

    fun makeCurrent(mime: String) {
        // With the cache on, segments in video/avc, video/hevc, video/avc order need two decoders,
        // and the third switch reuses the first.
        val codec = codecs.getOrPut(mime) { MediaCodecWrapper(mime) }
        // filterValues makes a copy first, so removing from codecs inside forEach does not change
        // the map being iterated; afterwards only the new current decoder is held.
        if (cacheDisabled) codecs.filterValues { it !== codec }.forEach { (key, other) -> other.release(); codecs.remove(key) }
        current = codec
    }

    /**
     * Passes the InputSurface's Surface, which is null until that InputSurface is set up.
     */
    fun configure(format: MediaFormat, surface: InputSurface, crypto: MediaCrypto?, flags: Int) =
        configure(format, surface.getSurface(), crypto, flags)

    fun disableCacheCodec(disable: Boolean) {
        cacheDisabled = disable
    }

    override fun onVideoChanged(format: MediaFormat) {
        format.getString(MediaFormat.KEY_MIME)?.let { makeCurrent(it) }
    }

    /**
     * Every forwarded call except getName and release goes through here, so they throw
     * IllegalStateException while no decoder is current.
     */
    private fun codec(): MediaCodecWrapper = current ?: throw IllegalStateException("no current codec")

    override fun getName(): String = current?.getName() ?: "compositor"
    /**
     * Configures only the current decoder; one made current later by a switch is not configured by
     * this call.
     */
    override fun configure(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) = codec().configure(format, surface, crypto, flags)
    override fun start() = codec().start()
    override fun stop() = codec().stop()
    /**
     * Releases every held decoder, current or not.
     */
    override fun release() {
        codecs.values.forEach { it.release() }
        codecs.clear()
        current = null
    }
    override fun flush() = codec().flush()
    override fun dequeueInputBuffer(timeoutUs: Long): Int = codec().dequeueInputBuffer(timeoutUs)
    override fun queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) =
        codec().queueInputBuffer(index, offset, size, presentationTimeUs, flags)
    override fun dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int = codec().dequeueOutputBuffer(info, timeoutUs)
    override fun releaseOutputBuffer(index: Int, render: Boolean) = codec().releaseOutputBuffer(index, render)
    override fun getOutputFormat(): MediaFormat = codec().getOutputFormat()
    override fun getInputBuffer(index: Int): ByteBuffer? = codec().getInputBuffer(index)
}
