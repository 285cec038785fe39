/*
 * Decodes the first video track of a file with MediaCodec onto a Surface whose SurfaceTexture
 * feeds an external GL texture, one frame per decodeFrame call. initVideoExtractor picks the
 * track, reads size, rotation and duration, allocates frameBuffer and starts a handler thread.
 * createDecoder then builds the input surface through that thread and configures the codec to
 * render into it. decodeFrame and seekTo feed samples and render one output buffer, then latch it
 * into the texture through awaitNewImage. They return -1 until the public initialized flag is set
 * by a caller, since no method here sets it. destroy stops the codec first, then releases the
 * surfaces and the handler thread.
 */
package com.zalsaza.gpuimagefilter.utils;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

import com.zalsaza.svplayer.CodecBufferCompatWrapper;
import com.zalsaza.svplayer.MediaCodecWrapper;
import com.zalsaza.toolbox.gles.utils.ExternalTexture;
import com.zalsaza.toolbox.gles.utils.GlUtil;
import com.zalsaza.toolbox.gles.utils.VideoTexture;
import com.zalsaza.toolbox.log.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the frame listener so that each buffer the codec renders to the surface signals
 * onFrameAvailable. The SurfaceTexture is created on the handler thread, so these callbacks run on
 * that thread's looper.
 */
public class DecodeVideoWrapper implements SurfaceTexture.OnFrameAvailableListener{
    /**
     * Handled by the handler built in initVideoExtractor: the first code builds the SurfaceTexture
     * and Surface, the second releases them.
     */
    private static final int MSG_FRAME_AVAILABLE = 100;
    private static final int MSG_RELEASE = 101;

    public ExternalTexture inputSurface;
    public SurfaceTexture surfaceTexture;
    public Surface surface;
    public VideoTexture videoTexture;

    public MediaExtractor extractor;
    public MediaCodecWrapper codec;
    public MediaCodec.BufferInfo bufferInfo;
    public CodecBufferCompatWrapper codecBuffers;
    public HandlerThread handlerThread;
    public Handler handler;
    public String mimeType;
    public MediaFormat videoFormat;
    public int width;
    public int height;
    public boolean isReleased = false;

    /**
     * startTimeMs stays 0 unless set by a caller. endTimeMs adds the track duration in
     * milliseconds, so a 5,000,000 us track gives an endTimeMs of 5000.
     */
    public long startTimeMs;
    public long endTimeMs;

    public int rotation = 0;

    /**
     * Filled from the SurfaceTexture on every latch; it is the 4x4 texture-coordinate transform
     * for the latest frame.
     */
    public float[] transformMatrix = new float[16];

    public long durationUs;

    /**
     * Sized width*height*4 in initVideoExtractor and needed non-null by decodeFrame's guard;
     * decodeFrame later points it at codec input buffers.
     */
    public ByteBuffer frameBuffer;

    public boolean endOfInputStream = false;
    public boolean endOfOutputStream = false;

    public AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * When true, awaitNewImage skips waiting for onFrameAvailable and latches straight away.
     */
    public boolean synchronous;
    public Object frameLock = new Object();
    /**
     * Guarded by frameLock; set on the handler thread and cleared by awaitNewImage.
     */
    public boolean frameAvailable = false;

    public Object inputSurfaceLock = new Object();
    /**
     * Guarded by inputSurfaceLock; it turns true after the handler thread has built the surface
     * and false after it has released it.
     */
    public boolean inputSurfaceReady = false;

    public DecodeVideoWrapper(boolean synchronous) {
        this.synchronous = synchronous;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // In synchronous mode the flag is left alone, because awaitNewImage never waits on it.
        if (!synchronous) {
            synchronized (frameLock) {
                // Still being set means the previous frame was never consumed by awaitNewImage.
                if (frameAvailable) {
                    Logger.error("DecodeVideoWrapper", "mFrameAvailable already set, frame could be dropped");
                }
                frameAvailable = true;
                frameLock.notifyAll();
            }
        }
    }

    /**
     * Blocks in two-second waits until onFrameAvailable sets the flag. A timeout or an interrupt
     * forces the flag true, so the loop ends and the current texture contents are latched anyway.
     */
    public void awaitNewImage() {
        if (!synchronous) {
            final int TIMEOUT_MS = 2000;
            synchronized (frameLock) {
                while (!frameAvailable) {
                    try {
                        // Wait for onFrameAvailable() to signal us.  Use a timeout to avoid
                        // stalling if it doesn't arrive.
                        frameLock.wait(TIMEOUT_MS);
                        if (!frameAvailable) {
                            // TODO: if "spurious wakeup", continue while loop
                            frameAvailable = true;
                            Logger.error("DecodeVideoWrapper", "awaitNewImage frame wait timed out");
                        }
                    } catch (InterruptedException ie) {
                        frameAvailable = true;
                        Logger.error("DecodeVideoWrapper", "awaitNewImage failed");
                    }
                }
                // Consumes the signal so the next call waits for a new frame.
                frameAvailable = false;
            }
        }

        // Latch the data.
        surfaceTexture.updateTexImage();
        // updateTexImage acts on the texture in the GL context current on the calling thread, so
        // this must run on the thread that owns inputSurface's texture.
        surfaceTexture.getTransformMatrix(transformMatrix);
    }

    /**
     * Uses the current width and height, which a format change in decodeFrame may have updated to
     * the cropped size; it needs a current GL context.
     */
    public void initVideoTexture(){
        GlUtil.checkGlError("initVideoTexture begin");
        videoTexture = new VideoTexture(width, height);
        GlUtil.checkGlError("initVideoTexture end");
    }

    public void releaseVideoTexture() {
        if (videoTexture != null) {
            videoTexture.release();
            videoTexture = null;
        }
    }

    /*
        Decodes until the next frame is rendered to the input surface and returns its texture id, or -1.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public int decodeFrame() {
        // frameBuffer is null before initVideoExtractor finds a track and after destroy. After end
        // of stream, every call returns -1 here until seekTo clears the flag.
        if (!initialized.get() || endOfOutputStream || frameBuffer == null){
            Logger.error("DecodeVideoWrapper", "Not inited yet.");
            return -1;
        }

        // Each pass queues at most one input sample and polls for one output buffer, both with
        // 1000 us timeouts, until a frame is rendered, the stream ends or an exception occurs.
        while (!endOfOutputStream) {
            try {
                {
                    if (!endOfInputStream) {
                        int inputIndex = codec.dequeueInputBuffer(1000);
                        if (inputIndex >= 0) {
                            frameBuffer = codecBuffers.getInputBuffer(inputIndex);
                            int sampleSize = extractor.readSampleData(frameBuffer, 0);
                            long sampleTime = extractor.getSampleTime();
                            int flag = 0;
                            // readSampleData returns a negative size when no samples remain; an
                            // empty buffer carrying the end-of-stream flag is queued instead so
                            // the decoder can drain.
                            if (sampleSize < 0) {
                                flag = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                                endOfInputStream = true;
                                Logger.info("DecodeVideoWrapper", " mEndOfInputStream true.");
                                sampleSize = 0;
                            }
                            codec.queueInputBuffer(inputIndex, 0, sampleSize, sampleTime, flag);
                            // Moves the extractor to the next sample so the next queued input
                            // follows this one.
                            extractor.advance();
                        }
                    }
                }

                int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 1000);
                if (outputIndex >= 0) {
                    // The end-of-stream flag may come on a buffer that is still rendered. Later
                    // calls then stop at the guard.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        endOfOutputStream = true;
                        Logger.info("DecodeVideoWrapper", " mEndOfOutputStream true. ");
                    }
                    // Passing true renders the buffer to the surface, which fires onFrameAvailable
                    // on the handler thread.
                    codec.releaseOutputBuffer(outputIndex, true);
                    // No new frame is awaited for the end-of-stream buffer, but the texture id is
                    // still returned.
                    if (!endOfOutputStream){
                        awaitNewImage();
                    }
                    return inputSurface.getTextureId();
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = codec.getOutputFormat();
                    width = newFormat.getInteger(MediaFormat.KEY_WIDTH);
                    if (newFormat.containsKey("crop-left") && newFormat.containsKey("crop-right")) {
                        width = newFormat.getInteger("crop-right") + 1 - newFormat.getInteger("crop-left");
                    }
                    height = newFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    if (newFormat.containsKey("crop-top") && newFormat.containsKey("crop-bottom")) {
                        height = newFormat.getInteger("crop-bottom") + 1 - newFormat.getInteger("crop-top");
                    }
                    Logger.info("DecodeVideoWrapper", "INFO_OUTPUT_FORMAT_CHANGED . width " + width + " height " + height);
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    Logger.info("DecodeVideoWrapper", "INFO_OUTPUT_BUFFERS_CHANGED .");
                } else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Logger.info("DecodeVideoWrapper", "INFO_TRY_AGAIN_LATER");
                } else {
                    Logger.info("DecodeVideoWrapper", "outputIndex info:" + outputIndex);
                }
            } catch (Exception ex) {
                Logger.error("DecodeVideoWrapper", "Exception: " + ex + ", Message " + ex.getMessage());
                break;
            }
        }

        return -1;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final void releaseInputSurface(){
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (handler != null){
            handler.sendEmptyMessage(MSG_RELEASE);
        }
        synchronized (inputSurfaceLock){
            while (inputSurfaceReady){
                try {
                    inputSurfaceLock.wait(2500);
                    if (inputSurfaceReady) {
                        inputSurfaceReady = false;
                        Logger.error("DecodeVideoWrapper", "frame wait timed out");
                    }
                } catch (InterruptedException ie) {
                    inputSurfaceReady = false;
                    Logger.error("DecodeVideoWrapper", "inputSurfaceRelease failed");
                }
            }
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handlerThread.quitSafely();
            try {
                handlerThread.join();
            } catch (InterruptedException e){
                Logger.error("DecodeVideoWrapper", "inputSurfaceRelease:" + e.toString());
                e.printStackTrace();
            }

            handler = null;
            handlerThread = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean initVideoExtractor(String filePath) {
        boolean rst = false;
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(filePath);
        } catch (IOException ex) {
            Logger.error("DecodeVideoWrapper", "Exception: " + ex.getMessage());
            return rst;
        }

        try {
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Only the first track whose MIME type starts with "video" is selected; other
                // tracks stay unselected and are never read.
                if (mime != null && mime.startsWith("video")) {
                    extractor.selectTrack(i);

                    videoFormat = format;
                    mimeType = mime;
                    width = format.getInteger(MediaFormat.KEY_WIDTH);
                    height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    // Rotation is only recorded here for callers; the decode path does not apply
                    // it.
                    if (format.containsKey("rotation-degrees")) {
                        rotation = format.getInteger("rotation-degrees");
                    }
                    durationUs = format.getLong(MediaFormat.KEY_DURATION);
                    endTimeMs = startTimeMs + durationUs / 1000;
                    // A 1920x1080 track allocates 8,294,400 bytes.
                    frameBuffer = ByteBuffer.allocate(width * height * 4);
                    rst = true; //true to init sucess
                    Logger.info("DecodeVideoWrapper", "initVideoExtractor videoWidth:" + width + ", videoHeight:" + height);
                    break;
                }
            }
        } catch (IllegalArgumentException e){
            Logger.info("DecodeVideoWrapper", "initVideoExtractor path:" + filePath + ", ex:"+e.getMessage());
        }

        handlerThread = new HandlerThread("FrameAvailableThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()){
            @Override
            public void handleMessage(Message inputMessage) {
                switch (inputMessage.what) {
                    case MSG_FRAME_AVAILABLE:
                        // The SurfaceTexture is created here so that its frame callbacks come to
                        // this looper. The thread blocked in awaitNewImage could not deliver them
                        // itself.
                        surfaceTexture = new SurfaceTexture(inputSurface.getTextureId());
                        surface = new Surface(surfaceTexture);
                        surfaceTexture.setOnFrameAvailableListener(DecodeVideoWrapper.this);

                        // Wakes setupInputSurface, which waits on this lock for the surface.
                        synchronized(inputSurfaceLock){
                            inputSurfaceReady = true;
                            inputSurfaceLock.notifyAll();
                        }
                        Logger.info("DecodeVideoWrapper", "FrameAvailableThread init surface");
                        break;
                    case MSG_RELEASE:
                        // Releasing the Surface before its SurfaceTexture mirrors the creation
                        // order in reverse.
                        if (surface != null){
                            surface.release();
                            surface = null;
                        }

                        if (surfaceTexture != null) {
                            surfaceTexture.release();
                            surfaceTexture = null;
                        }

                        // Wakes releaseInputSurface, which waits for this flag to turn false.
                        synchronized(inputSurfaceLock){
                            inputSurfaceReady = false;
                            inputSurfaceLock.notifyAll();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        return rst;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void destroy() {
        Logger.info("DecodeVideoWrapper", "DecodeVideoWrapper destroy");
        extractor.release();
        extractor = null;

        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException ex) {
                Logger.error("DecodeVideoWrapper", "Decode video wrapper ex:" + ex.getMessage());
            }
            codec.release();
            codec = null;
        }
        releaseInputSurface();
        frameBuffer = null;

        releaseVideoTexture();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public int seekTo(long timeMs){

        if(!initialized.get()){
            Logger.error("DecodeVideoWrapper", "seek To not init yet");
            return -1;
        }

        try {
            extractor.seekTo(timeMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            // Flush discards queued input and output buffers. Clearing both flags lets
            // decodeFrame's guard and loop run again after end of stream.
            codec.flush();
            endOfInputStream = false;
            endOfOutputStream = false;
        } catch (IllegalStateException ex){
            Logger.error("DecodeVideoWrapper", "seek To failed ex:" + ex.getMessage());
            return -1;
        }

        return decodeFrame();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean createDecoder(){
        setupInputSurface();
        if (codec == null) {
            try {
                codec = new MediaCodecWrapper(mimeType);
                Logger.info("DecodeVideoWrapper", "Create MIME " + mimeType + ", Decoder : " + codec.getName());
                codec.configure(videoFormat, surface, null, 0);
                codec.start();
                bufferInfo = new MediaCodec.BufferInfo();
                // Wraps the started codec's buffer access; decodeFrame takes input buffers from
                // it.
                codecBuffers = new CodecBufferCompatWrapper(codec);
                return true;
            } catch(Exception ex) {
                Logger.error("DecodeVideoWrapper", "Exception :" +ex.getMessage());
                if (codec != null) {
                    codec.release();
                    codec = null;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Creates the GL texture on the calling thread, then waits in 2.5 s steps for the handler
     * thread to wrap it in a SurfaceTexture and Surface. A timeout or an interrupt forces the flag
     * true, so the method returns even if surface was never built.
     */
    public final void setupInputSurface(){
        inputSurface = new ExternalTexture(true);

        if (handler != null){
            handler.sendEmptyMessage(MSG_FRAME_AVAILABLE);
        }

        synchronized(inputSurfaceLock){
            while (!inputSurfaceReady){
                try {
                    inputSurfaceLock.wait(2500);
                    if (!inputSurfaceReady) {
                        inputSurfaceReady = true;
                        Logger.error("DecodeVideoWrapper", "frame wait timed out");
                    }
                } catch (InterruptedException ie) {
                    inputSurfaceReady = true;
                    Logger.error("DecodeVideoWrapper", "inputSurfaceSetup failed");
                }
            }
        }
    }

    /**
     * Affects only later awaitNewImage calls; a wait already in progress is not released.
     */
    public void setSynchronous(boolean synchronous) {
        this.synchronous = synchronous;
    }

    /**
     * Returns the extractor's timestamp, in microseconds, for the next sample to be queued, not
     * the last frame rendered.
     */
    public long getSampleTime(){
        return extractor.getSampleTime();
    }
}
