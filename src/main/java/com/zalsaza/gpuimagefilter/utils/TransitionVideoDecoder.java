/*
 * Decodes the video track of a MediaExtractor through an ICodec that renders into an InputSurface,
 * and hands out that surface's texture id for each decoded frame. A caller picks a track with
 * selectVideoTrack, starts the codec through initDecoder, which creates the surface and configures
 * the codec, and then pulls frames with decodeFrame, decodeFrameTexture or seekAndDecode. The two
 * end-of-stream flags, the buffer info and the buffer wrapper are state shared by these calls.
 * seekAndDecode flushes the codec and clears both flags so decoding can resume. The class never
 * sets mInited itself, so decoding returns -1 until it is set to true from outside.
 */
package com.zalsaza.gpuimagefilter.utils;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import com.zalsaza.svplayer.CodecBufferCompatWrapper;
import com.zalsaza.svplayer.ICodec;
import com.zalsaza.svplayer.MediaCodecWrapperCompositor;
import com.zalsaza.svplayer.MediaDecoder;
import com.zalsaza.svplayer.MediaExtractor;
import com.zalsaza.svplayer.MediaExtractorCompositor;
import com.zalsaza.svplayer.MediaExtractorCompositorListener;
import com.zalsaza.svplayer.surface.InputSurface;
import com.zalsaza.toolbox.gles.utils.GlDebug;
import com.zalsaza.toolbox.gles.utils.VideoTexture;
import com.zalsaza.toolbox.log.GLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class TransitionVideoDecoder {
    private static final String TAG = "TransitionVideoDecoder";

    /**
     * The class only reads this flag; it gates decodeFrame, seekAndDecode and isFinished.
     */
    public AtomicBoolean mInited = new AtomicBoolean(false);
    public VideoTexture mVideoTexture;
    public MediaExtractor mExtractor;
    public InputSurface mInputSurface;
    public ICodec mCodec;
    public MediaCodec.BufferInfo mBufferInfo;
    public MediaFormat mTrackFormat;
    /**
     * Rebuilt on INFO_OUTPUT_BUFFERS_CHANGED and nulled by destroy.
     */
    public CodecBufferCompatWrapper mCodecBuffers;

    /**
     * Start as the track format's size, then are replaced by the cropped output size when the
     * codec reports a format change.
     */
    public int mVideoWidth;
    public int mVideoHeight;

    public String mMime;
    /**
     * Once set, no more input is queued; only seekAndDecode clears it.
     */
    public boolean mEndOfInputStream = false;
    /**
     * Set by an end-of-stream output buffer or by setEndOfOutputStream; cleared by seekAndDecode
     * or the setter.
     */
    public boolean mEndOfOutputStream = false;
    public long mDurationUs;
    /**
     * Starts as a heap buffer from selectVideoTrack, and decodeFrame then replaces it with each
     * codec input buffer it fills.
     */
    public ByteBuffer mInputBuffer;
    /**
     * A 4x4 texture transform, filled by updateSurfaceTexture.
     */
    public float[] mTransformMatrix = new float[16];

    /**
     * Queues at most one input sample per pass and returns once one output buffer is rendered.
     * Returns -1 when not inited, after output end of stream, after 20 empty polls, or on an empty
     * poll once input end of stream was sent. Exceptions are logged and count toward the 20 tries.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public int decodeFrame() {
        if (!mInited.get() || mEndOfOutputStream) {
            GLog.error("TransitionVideoDecoder", "Not inited yet." + "mInited " + mInited + " mEndOfOutputStream " + mEndOfOutputStream);
            return -1;
        }

        // Shared by empty output polls and caught exceptions, so 19 exceptions followed by one
        // timeout also end the call.
        int tryAgainTime = 0;
        while (!mEndOfOutputStream) {
            try {
                int timeout = 100;
                if (!mEndOfInputStream) {
                    int inputBufIndex = mCodec.dequeueInputBuffer(timeout);
                    // A negative index means no input buffer is free yet, and this pass only polls
                    // output.
                    if (inputBufIndex >= 0) {
                        ByteBuffer codecInputBuffer = mCodecBuffers.getInputBuffer(inputBufIndex);
                        mInputBuffer = codecInputBuffer;
                        int num = mExtractor.readSampleData(mInputBuffer, 0);
                        long sampleTime = mExtractor.getSampleTime();
                        int videoChangedType = mExtractor.videoChangedType();

                        // Types 1 and 2 do not advance the extractor. Type 2 sends end of stream
                        // to the codec but leaves mEndOfInputStream false, so later passes keep
                        // queuing input.
                        if (videoChangedType == 1) {
                            mCodec.queueInputBuffer(inputBufIndex, 0, num, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                        } else if (videoChangedType == 2) {
                            mCodec.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            int flag = 0;
                            // Here the queued size is reset to 0, so the final empty buffer never
                            // carries a negative size.
                            if (num < 0 || sampleTime == -1) {
                                mEndOfInputStream = true;
                                num = 0;
                                flag = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                                GLog.info(TAG,  "TransitionVideoDecoder mEndOfInputStream true.");
                            }
                            mCodec.queueInputBuffer(inputBufIndex, 0, num, sampleTime, flag);
                            mExtractor.advance();
                        }
                    }
                }

                int outputIndex = mCodec.dequeueOutputBuffer(mBufferInfo, timeout);
                // Any rendered buffer ends the call, including the end-of-stream one, so one call
                // yields at most one frame.
                if (outputIndex >= 0) {
                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        mEndOfOutputStream = true;
                        GLog.info(TAG,  "TransitionVideoDecoder mEndOfOutputStream true. ");
                    }
                    // Passing true renders the buffer to the configured surface; GL sees the frame
                    // only after updateSurfaceTexture.
                    mCodec.releaseOutputBuffer(outputIndex, true);
                    // The id comes from the input surface, not from the buffer, so it is -1 only
                    // when the surface is gone.
                    int texId = getInputTextureId();
                    if (texId == -1) {
                        GLog.error(TAG, "TransitionVideoDecoder decodeFrame: getTextureId() -1 ");
                    }
                    return texId;
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Crop bounds are inclusive: crop-left 0 and crop-right 1279 give a width of
                    // 1280.
                    MediaFormat format = mCodec.getOutputFormat();
                    mVideoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                    if (format.containsKey("crop-left") && format.containsKey("crop-right")) {
                        mVideoWidth = (format.getInteger("crop-right") + 1) - format.getInteger("crop-left");
                    }
                    mVideoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                    if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
                        mVideoHeight = (format.getInteger("crop-bottom") + 1) - format.getInteger("crop-top");
                    }
                    GLog.info(TAG, "TransitionVideoDecoder INFO_OUTPUT_FORMAT_CHANGED . width " + mVideoWidth + " height " + mVideoHeight);
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    GLog.info(TAG,  "TransitionVideoDecoder INFO_OUTPUT_BUFFERS_CHANGED .");
                    // The wrapper is rebuilt so later getInputBuffer calls read the codec's
                    // current buffer set.
                    mCodecBuffers = new CodecBufferCompatWrapper(mCodec);
                } else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    tryAgainTime++;
                    if (tryAgainTime == 20) {  //重试20次仍无输出帧
                        return -1;
                    }
                    if (mEndOfInputStream) return -1; //已发送EOS,直接返回
                    GLog.info(TAG,  "TransitionVideoDecoder INFO_TRY_AGAIN_LATER .tryAgainTime ");
                } else {
                    GLog.info(TAG,  "TransitionVideoDecoder Unknown  outputIndex " + outputIndex);
                }
            } catch (Exception e) {
                GLog.error(TAG, "error Exception: " + e + ", Message " + e.toString());
                if (++tryAgainTime >= 20) return -1;
            }
        }

        // Reached only if mEndOfOutputStream turns true outside the branches above, because the
        // end-of-stream branch returns directly.
        GLog.error(TAG, "TransitionVideoDecoder decodeFrame: return -1 ");
        return -1;
    }

    /**
     * Builds a codec only when none exists, using mMime when selectVideoTrack has set it. Returns
     * true if a codec was present or started, and false if startCodec fails or building the
     * wrapper throws IOException.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean initDecoder() {
        boolean result = false;
        try {
            if (mCodec == null) {
                if (!startCodec(mMime != null ? new MediaCodecWrapperCompositor(mMime, MediaDecoder.CodecType.VIDEO) : new MediaCodecWrapperCompositor())) {
                    return result;
                }
            }
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Any earlier surface is released first, so repeated calls replace the surface instead of
     * stacking them.
     */
    public final void createInputSurface() {
        if (mInputSurface != null) {
            mInputSurface.release();
        }
        mInputSurface = new InputSurface();
        mInputSurface.setup();
    }

    /**
     * If stop throws, the codec is released and the exception is rethrown. In that case the input
     * surface and texture are still released, and mCodec is cleared.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void destroy() {
        // Released outside the try, so a failing codec stop cannot skip it.
        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }

        try {
            if (mCodec != null) {
                mCodec.stop();
                mCodec.release();
                mCodec = null;
            }

        } catch (IllegalArgumentException e) {
            // The codec is still released when stop fails, and the field is cleared before
            // rethrowing.
            mCodec.release();
            mCodec = null;
            GLog.error(TAG, "destroy: invalid surface or format:" + e.getMessage());
            throw e;
        } catch (IllegalStateException e) {
            mCodec.release();
            mCodec = null;
            GLog.error(TAG, "destroy: illegal state:" + e.getMessage());
            throw e;
        } finally {
            releaseInputSurface();
            mInputBuffer = null;
            releaseVideoTexture();
            if (mCodecBuffers != null) {
                mCodecBuffers = null;
            }
        }
    }

    /**
     * Does nothing to the surface when mInputSurface is null.
     */
    public final void releaseInputSurface() {
        if (mInputSurface != null) {
            mInputSurface.release();
        }
        // Cleared in both cases, so getInputTextureId then returns -1.
        mInputSurface = null;
        GLog.info(TAG, "inputSurfaceRelease  ");
    }

    /**
     * Sized by the dimensions known when it is called; a later format change does not resize it.
     */
    public void initVideoTexture() {
        GlDebug.checkGlError("initVideoTexture begin");
        mVideoTexture = new VideoTexture(mVideoWidth, mVideoHeight);
        GlDebug.checkGlError("initVideoTexture end");
    }

    /**
     * The surface is created before the null checks, so a false return still leaves a fresh
     * surface. A compositor extractor gets codecs for its inputs, the track MIME made current,
     * configuration with the InputSurface object, and the wrapper as its listener. Any other
     * extractor configures the codec with the plain Surface.
     */
    public boolean startCodec(MediaCodecWrapperCompositor codecWrapper) {
        createInputSurface();
        if (codecWrapper == null || mTrackFormat == null) {
            return false;
        }

        this.mCodec = codecWrapper;
        GLog.info(TAG,  "Create MIME " + mMime + ", Decoder : " + mCodec.getName());

        if (mExtractor instanceof MediaExtractorCompositor) {
            try {
                codecWrapper.initCodecs((MediaExtractorCompositor) mExtractor);
            } catch (IOException e) {
                e.printStackTrace();
                // Cleared so that a later initDecoder call, which checks for null, tries again.
                mCodec = null;
                return false;
            }
            codecWrapper.makeCurrent(mTrackFormat.getString(MediaFormat.KEY_MIME));
            codecWrapper.configure(mTrackFormat, mInputSurface, null, 0);
            ((MediaExtractorCompositor) mExtractor).setListener(codecWrapper);
        } else {
            mCodec.configure(mTrackFormat, mInputSurface.getSurface(), null, 0);
        }

        // BufferInfo and the buffer wrapper exist only after start, and decodeFrame needs both.
        mCodec.start();
        mBufferInfo = new MediaCodec.BufferInfo();
        mCodecBuffers = new CodecBufferCompatWrapper(mCodec);
        return true;
    }

    /**
     * Latches the newest rendered frame into the surface texture and copies its transform into
     * mTransformMatrix. It throws if mInputSurface is null.
     */
    public void updateSurfaceTexture() {
        mInputSurface.getSurfaceTexture().updateTexImage();
        mInputSurface.getSurfaceTexture().getTransformMatrix(mTransformMatrix);
    }

    /**
     * Takes the first track whose MIME starts with "video", records its format, size, MIME and
     * duration, and returns true. It returns false when no track matches.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean selectVideoTrack(MediaExtractor extractor) {
        mExtractor = extractor;
        int trackIndex;
        for (trackIndex = 0; trackIndex < mExtractor.getTrackCount(); trackIndex++) {
            MediaFormat mediaFormat = mExtractor.getTrackFormat(trackIndex);
            String sMime = mediaFormat.getString(MediaFormat.KEY_MIME);
            if (sMime != null && sMime.startsWith("video")) {
                mExtractor.selectTrack(trackIndex);
                mTrackFormat = mediaFormat;
                mVideoWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                mVideoHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                mMime = sMime;
                mDurationUs = mediaFormat.getLong(MediaFormat.KEY_DURATION);
                // A buffer of width*height*4 bytes; for 1280x720 that is 3,686,400 bytes.
                mInputBuffer = ByteBuffer.allocate(mVideoWidth * mVideoHeight * 4);
                return true;
            }
        }

        if (extractor instanceof MediaExtractorCompositor && mCodec instanceof MediaExtractorCompositorListener) {
            ((MediaExtractorCompositor) extractor).setListener((MediaExtractorCompositorListener) mCodec);
        }
        return false;
    }

    /**
     * Setting true makes decodeFrame return -1 at once and isFinished report true. Setting false
     * lets decoding continue without a flush.
     */
    public void setEndOfOutputStream(boolean e) {
        this.mEndOfOutputStream = e;
    }

    /**
     * Seeks the extractor with the given mode, flushes the codec so no pre-seek buffers remain,
     * clears both end flags so input is queued again, then decodes one frame.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public int seekAndDecode(long seekTimeUs, int mode) {
        if (!mInited.get()) {
            GLog.error(TAG, "TransitionVideoDecoder seek To not init yet");
            return -1;
        }
        mExtractor.seekTo(seekTimeUs, mode);
        //flush before use.
        mCodec.flush();
        mEndOfInputStream = false;
        mEndOfOutputStream = false;
        return decodeFrame();
    }

    /**
     * Only reports the surface's texture id, not whether a frame was decoded.
     */
    public int getInputTextureId() {
        if (mInputSurface == null) {
            return -1;
        }
        return mInputSurface.getTextureId();
    }

    /**
     * Has no effect unless the codec is a MediaCodecWrapperCompositor, including when there is no
     * codec.
     */
    public void setCodecCacheDisabled(boolean disable) {
        if (mCodec instanceof MediaCodecWrapperCompositor) {
            ((MediaCodecWrapperCompositor) mCodec).disableCacheCodec(disable);
        }
    }

    /**
     * The field is cleared after release, so a second call does nothing.
     */
    public void releaseVideoTexture() {
        if (mVideoTexture != null) {
            mVideoTexture.release();
            mVideoTexture = null;
        }
    }

    /**
     * Runs updateSurfaceTexture after decodeFrame, so the returned id refers to the newly latched
     * frame. A -1 from decodeFrame skips the update.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public int decodeFrameTexture() {
        int texId = decodeFrame();
        if (texId >= 0) {
            updateSurfaceTexture();
            return getInputTextureId();
        }
        return -1;
    }

    /**
     * Also true whenever mInited is false, so a decoder that is not initialised reads as finished.
     */
    public boolean isFinished() {
        return mEndOfOutputStream || !mInited.get();
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }

    /**
     * Starts empty, and nothing in the class writes it.
     */
    public String mStatusMessage = "";
}
