package com.zalsaza.toolbox.camera.core;

import android.content.Context;
import android.graphics.SurfaceTexture;

import com.zalsaza.api.config.TakePictureConfig;
import com.zalsaza.api.config.TakePictureParam;
import com.zalsaza.api.videorecord.CameraDataUtils;
import com.zalsaza.api.videorecord.ITakePictureListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One camera of one facing. Camera1Impl and Camera2ObjectImpl each implement half of the names
 * below; the other half forwards to the name the back end implements (release and releaseCamera,
 * setPreviewTexture and startPreview, focusAtPoint and focusAndMetering, resetAutoFocus and
 * resetFocusAreas, getZoomLevel and getZoom, setAwbEnabled and setAutoWhiteBalanceLock).
 */
public abstract class CameraDominate {
    /** Ids handed out by successful opens, shared by all cameras. */
    public static final AtomicLong openIdCounter = new AtomicLong(0);
    public static final AtomicLong frameCounter = new AtomicLong(0);

    public final Object lock = new Object();
    public Context context;
    public CameraInfoHolder cameraInfo = new CameraInfoHolder();
    public WeakReference<ICameraEventCallback> eventCallbackRef;
    public WeakReference<ICameraDataCallback> dataCallbackRef = new WeakReference<>(null);
    public WeakReference<ICameraDataCallback> cameraDataCallbackRef = dataCallbackRef;
    public WeakReference<ICameraAutoFocusCallback> autoFocusCallbackRef = new WeakReference<>(null);

    public int previewWidth;
    public int previewHeight;
    public int expectWidth;
    public int expectHeight;
    public int displayRotation;
    public CameraDataUtils.CameraFacing cameraFacing;
    public int resolutionMode;
    public String defaultFocusMode;
    public CameraDataUtils.FlashMode flashMode = CameraDataUtils.FlashMode.FlashOff;

    public TakePictureConfig takePictureConfig;
    public TakePictureParam takePictureParam;
    public ITakePictureListener takePictureListener;
    public boolean takePictureEnabled = false;
    public boolean takingPicture = false;
    public ExecutorService executor;
    public ExecutorService pictureExecutor;

    /** Half size of a tap's focus square, in the camera's -1000..1000 space. */
    public int focusAreaSize = 100;
    /** Half size of a tap's metering square, in sensor pixels. */
    public int meteringHalfSize = 150;

    public CameraDominate(Context context, CameraDataUtils.CameraFacing cameraFacing, ICameraEventCallback eventCallback) {
        this.context = context;
        this.cameraFacing = cameraFacing;
        cameraInfo.setFacing(cameraFacing);
        eventCallbackRef = new WeakReference<>(eventCallback);
    }

    public abstract long openCamera(CameraDataUtils.CameraOpenParams openParams);

    public abstract boolean isCameraOpen();

    public abstract int getCameraCount();

    public abstract int getMaxZoom();

    public abstract void setZoom(int zoom);

    public abstract boolean setFlashMode(CameraDataUtils.FlashMode flashMode);

    public abstract void setAutoExposureLock(boolean lock);

    public abstract void takePicture(TakePictureParam pictureParam);

    public void release() {
        releaseCamera();
    }

    public void releaseCamera() {
        release();
    }

    public void setPreviewTexture(SurfaceTexture surfaceTexture) {
        startPreview(surfaceTexture);
    }

    public void startPreview(SurfaceTexture surfaceTexture) {
        setPreviewTexture(surfaceTexture);
    }

    public void focusAtPoint(float x, float y, int viewWidth, int viewHeight, boolean needLock) {
        focusAndMetering(x, y, viewWidth, viewHeight, needLock);
    }

    public void focusAndMetering(float x, float y, int viewWidth, int viewHeight, boolean needCancelFocus) {
        focusAtPoint(x, y, viewWidth, viewHeight, needCancelFocus);
    }

    public void resetAutoFocus() {
        resetFocusAreas();
    }

    public void resetFocusAreas() {
        resetAutoFocus();
    }

    public int getZoomLevel() {
        return getZoom();
    }

    public int getZoom() {
        return getZoomLevel();
    }

    /** Auto white balance on is the white balance unlocked. */
    public void setAwbEnabled(boolean enabled) {
        setAutoWhiteBalanceLock(!enabled);
    }

    public void setAutoWhiteBalanceLock(boolean lock) {
        setAwbEnabled(!lock);
    }

    /** Camera2 meters through its focus regions; only Camera1 takes a compensation. */
    public void setExposureCompensation(int compensation) {
    }

    /** The screen rotation, in degrees; pictures are sized for it. */
    public void setDisplayRotation(int displayRotation) {
        this.displayRotation = displayRotation;
        cameraInfo.rotation = displayRotation;
    }

    /** Whether the preview is shown mirrored; tap coordinates are mapped with it. */
    public void setMirror(boolean mirror) {
        cameraInfo.mirror = mirror;
    }

    /** The settings pictures are taken with; a config turns picture taking on. */
    public void capturePicture(TakePictureConfig config) {
        takePictureConfig = config;
        takePictureEnabled = config != null;
    }

    public void takePicture(ITakePictureListener listener) {
        takePictureListener = listener;
    }

    public void startDataCallback(ICameraDataCallback dataCallback) {
        dataCallbackRef = new WeakReference<>(dataCallback);
        cameraDataCallbackRef = dataCallbackRef;
    }

    public void setAutoFocusCallback(ICameraAutoFocusCallback autoFocusCallback) {
        autoFocusCallbackRef = new WeakReference<>(autoFocusCallback);
    }

    /** Runs once the picture file is written. */
    public void handlePictureSaved(String path) {
        notifyTakePictureResult(0, path, true);
    }

    /** Tells the listener; a picture not kept has its file removed. */
    public void notifyTakePictureResult(int result, String path, boolean keepFile) {
        if (!keepFile && path != null) {
            new File(path).delete();
        }
        ITakePictureListener listener = takePictureListener;
        if (listener != null) {
            listener.onTakenPicture(result, path);
        }
    }
}
