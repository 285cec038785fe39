package com.zalsaza.svplayer

import android.media.MediaFormat
import java.io.IOException
import java.nio.ByteBuffer

/** The platform extractor, plus videoChangedType for extractors that join several files. */
open class MediaExtractor {
    protected var extractor = android.media.MediaExtractor()

    @Throws(IOException::class)
    open fun setDataSource(path: String) = extractor.setDataSource(path)
    open fun getTrackCount(): Int = extractor.trackCount
    open fun getTrackFormat(index: Int): MediaFormat = extractor.getTrackFormat(index)
    open fun selectTrack(index: Int) = extractor.selectTrack(index)
    open fun readSampleData(buffer: ByteBuffer, offset: Int): Int = extractor.readSampleData(buffer, offset)
    open fun getSampleTime(): Long = extractor.sampleTime
    open fun advance(): Boolean = extractor.advance()
    open fun seekTo(timeUs: Long, mode: Int) = extractor.seekTo(timeUs, mode)
    open fun release() = extractor.release()

    /** What the last read was: 0 a sample, 1 the codec config of a new segment, 2 the end of a segment. */
    open fun videoChangedType(): Int = 0
}

/**
 * Several files read as one video, one after another. At the end of a segment one read is
 * reported as type 2 (end of segment); the next read gives the new segment's codec config (type
 * 1) and tells the listener; then its samples follow.
 */
class MediaExtractorCompositor @Throws(IOException::class) constructor(private val paths: List<String>) : MediaExtractor() {
    /** The video format of each segment. */
    val formats = ArrayList<MediaFormat>()
    private var listener: MediaExtractorCompositorListener? = null
    private var segment = 0
    private var changed = 0

    init {
        for (path in paths) {
            val probe = android.media.MediaExtractor()
            try {
                probe.setDataSource(path)
                formats.add(probe.getTrackFormat(videoTrack(probe)))
            } finally {
                probe.release()
            }
        }
        open(0)
    }

    fun setListener(listener: MediaExtractorCompositorListener?) {
        this.listener = listener
    }

    private fun videoTrack(e: android.media.MediaExtractor): Int =
        (0 until e.trackCount).firstOrNull { e.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video") == true } ?: 0

    private fun open(index: Int) {
        extractor.release()
        extractor = android.media.MediaExtractor()
        extractor.setDataSource(paths[index])
        extractor.selectTrack(videoTrack(extractor))
        segment = index
    }

    override fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        if (changed == 2) {
            open(segment + 1)
            changed = 1
            listener?.onVideoChanged(formats[segment])
            buffer.position(offset)
            for (key in listOf("csd-0", "csd-1")) formats[segment].getByteBuffer(key)?.let { buffer.put(it.duplicate()) }
            return buffer.position() - offset
        }
        changed = 0
        val size = extractor.readSampleData(buffer, offset)
        if (size < 0 && segment + 1 < paths.size) {
            changed = 2
            return 0
        }
        return size
    }

    override fun videoChangedType(): Int = changed
}
