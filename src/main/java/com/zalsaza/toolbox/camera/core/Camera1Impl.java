/*
 * Drives one device camera through the legacy android.hardware.Camera API: it opens the camera,
 * configures it, streams NV21 preview frames to a data callback, handles tap-to-focus, metering,
 * zoom, flash and exposure, and takes JPEG pictures. openCamera must run first, because every
 * other operation returns early or does nothing while camera is null. Access to camera goes
 * through the inherited lock. Settings changes read, edit and write back: getCameraParameters
 * fetches the current settings, helpers edit that object, and applyParameters sends it to the
 * camera. takePicture snapshots the picture settings in a PictureParams, switches to photo
 * settings and captures. pictureCallback then restores the snapshot, writes the JPEG and hands the
 * saved path to a single-thread executor.
 */
package com.zalsaza.toolbox.camera.core;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;

import com.zalsaza.api.config.PropUsedMultipleMessage;
import com.zalsaza.api.config.TakePictureConfig;
import com.zalsaza.api.config.TakePictureParam;
import com.zalsaza.api.videorecord.CameraDataUtils;
import com.zalsaza.api.videorecord.ITakePictureListener;
import com.zalsaza.toolbox.camera.utils.CameraUtils;
import com.zalsaza.toolbox.log.LogUtil;
import com.zalsaza.toolbox.statistics.ElapsedTimer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Besides driving the camera, the class receives two platform callbacks: onPreviewFrame for each
 * filled preview buffer and onAutoFocus for each focus sweep started by triggerAutoFocus.
 */
public class Camera1Impl extends CameraDominate implements Camera.PreviewCallback, Camera.AutoFocusCallback {
    /**
     * Sentinel for PictureParams fields that were never captured, and for a display orientation
     * that CameraUtils could not compute.
     */
    public static final int INVALID_VALUE = -1;
    private static final String TAG = "Camera1ObjectImpl";
    /**
     * Null whenever the camera is closed; isCameraOpen reports exactly this, and each operation
     * checks it under lock before touching the hardware.
     */
    public Camera camera = null;
    /**
     * True from the start of a focusAndMetering request until onAutoFocus or an early exit clears
     * it; while it is true, new focusAndMetering requests are dropped.
     */
    public AtomicBoolean focusing = new AtomicBoolean(false);
    /**
     * Maps driver focus coordinates, which span -1000..1000 on both axes, onto view pixels;
     * prepareMatrix rebuilds it for each touch.
     */
    public Matrix previewMatrix = new Matrix();
    /**
     * Inverse of previewMatrix, used to turn a touch point in view pixels back into driver
     * coordinates; it keeps its old value if inversion fails.
     */
    public Matrix inverseMatrix = new Matrix();
    /**
     * When true, onAutoFocus cancels autofocus after each result, and focusAndMetering keeps the
     * current focus mode instead of switching to FOCUS_MODE_AUTO.
     */
    public boolean needCancelFocus = false;
    /**
     * Areas last applied by focusAndMetering; a non-null value makes the next request clear both
     * kinds of area before setting new ones.
     */
    public List<Camera.Area> focusAreas = null;
    public List<Camera.Area> meteringAreas = null;
    /**
     * Snapshot of the pre-capture settings; it is non-null from takePicture until pictureCallback
     * restores it and drops it.
     */
    public PictureParams pictureParams = null;
    /**
     * Open request kept for setPreviewFrameRate, which takes its frameRate; while it is null, 30
     * fps is requested.
     */
    public CameraDataUtils.CameraOpenParams cameraParams = null;
    /**
     * Frames seen since construction; only used to log every 300th frame.
     */
    public long frameCount = 0;
    /**
     * Has an empty body; takePicture passes it only when takePictureConfig.shutterEnabled is set,
     * and otherwise passes null.
     */
    public Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {

        }
    };
    /**
     * Receives the JPEG bytes of a capture started by takePicture, on the platform's callback
     * thread.
     */
    public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The snapshot is restored before saving, so preview and video resume with the focus
            // mode and picture settings they had before the capture; clearing the field makes the
            // restore happen once.
            if (pictureParams != null) {
                pictureParams.restoreParameters();
                pictureParams = null;
            }

            // The camera may be released between capture and this callback, so the field is read
            // through getCameraOf rather than trusting the callback argument.
            if (getCameraOf(Camera1Impl.this) != null && data != null && camera != null) {
                Camera.Parameters cameraParams = getCameraParametersOf(Camera1Impl.this);
                if (cameraParams == null) {
                    return;
                }
                Camera.Size sz = cameraParams.getPictureSize();
                LogUtil.i(TAG, "jpgCB onPictureTaken size : " + sz.width + " x " + sz.height);
                // The path is captured as a final local because the background task runs later,
                // and a newer takePicture may replace takePictureParam by then.
                final String path = takePictureParam.path;
                // Only JPEG data is written; configurePictureParameters sets JPEG whenever
                // takePictureConfig exists.
                if (cameraParams.getPictureFormat() == ImageFormat.JPEG) {

                    // Any nonzero return from the writer counts as failure; it is reported with -1
                    // and the path, and post-processing is skipped.
                    if (ImageSaver.JpegFileWriter.save(path, data) != 0) {
                        notifyTakePictureResult(-1, path, false);
                        return;
                    }
                    // The executor is created in takePicture and shut down and nulled by
                    // releaseCamera, so after a release the saved file gets no post-processing.
                    if (executor != null) {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                handlePictureSaved(path);
                            }
                        });
                    }
                }
            } else {
                LogUtil.e(TAG, "onPictureTaken camera released ! return.");
            }
        }
    };

    /**
     * Only hands its arguments to the superclass; no hardware is touched until openCamera.
     */
    public Camera1Impl(Context context, CameraDataUtils.CameraFacing cameraFacing, ICameraEventCallback eventCallback) {
        super(context, cameraFacing, eventCallback);
    }

    /**
     * Static accessor used by the anonymous picture callback and by PictureParams to read settings
     * from the outer instance.
     */
    public static Camera.Parameters getCameraParametersOf(Camera1Impl object) {
        return object.getCameraParameters();
    }

    public static Camera getCameraOf(Camera1Impl object) {
        return object.camera;
    }

    /**
     * On success it returns the open id that initCameraSettings assigned; any failure returns -1.
     * Steps run under lock in this order: close any open camera, open by facing, edit one settings
     * object, send it once, derive orientation and size, then mark the camera open and notify.
     */
    @Override
    public long openCamera(CameraDataUtils.CameraOpenParams cameraOpenParams) {
        ElapsedTimer timer = new ElapsedTimer();
        // Stored before the helpers run because setPreviewFrameRate reads the frame rate from this
        // field.
        cameraParams = cameraOpenParams;
        LogUtil.i(TAG, "[Camera] open camera, expectWidth=" + cameraOpenParams.expectWidth + " expectHeight=" + cameraOpenParams.expectHeight + ", displayRotation=" + cameraOpenParams.displayRotation + ", resolutionMode=" + cameraOpenParams.facing);

        synchronized (lock) {
            // If already have camera opened, let's close it first.
            if (camera != null) {
                // Java monitors are reentrant, so calling releaseCamera while holding lock is
                // allowed; it also fires onCameraRelease for the old camera.
                releaseCamera();
                // releaseCamera catches its own errors before nulling camera, so a failed release
                // still leaves camera set and the open is refused.
                if (camera != null) {
                    LogUtil.e(TAG, "camera already initialized, should release first!");
                    return -1;
                }
            }

            // Clears a focusing flag left over from the previous camera, which would otherwise
            // drop the first focusAndMetering.
            this.focusing.set(false);
            try {
                LogUtil.i(TAG, "cameraInfo:" + cameraInfo.toString());
                camera = CameraUtils.openCamera(cameraInfo.getFacing().getValue());
                if (camera == null) {
                    LogUtil.e(TAG, "Unable to open camera");
                    ICameraEventCallback eventCallback = eventCallbackRef.get();
                    if (eventCallback != null) {
                        eventCallback.onCameraOpenFail(cameraInfo.getFacing(), "Unable to open camera");
                    }
                    return -1;
                }
                Camera.Parameters params = getCameraParameters();
                if (params == null) {
                    LogUtil.e(TAG, "camera parameters is null");
                    return -1;
                }
                // These fields feed the helpers below: setPreviewSize reads the requested size,
                // rotation and facing, and initCameraSettings reads rotation and facing.
                previewWidth = cameraOpenParams.expectWidth;
                previewHeight = cameraOpenParams.expectHeight;
                displayRotation = cameraOpenParams.displayRotation;
                cameraFacing = cameraOpenParams.facing;
                // Read before setFocusModeForPicture changes the mode, so it holds the driver's
                // own default.
                defaultFocusMode = params.getFocusMode();
                LogUtil.i(TAG, "mDefaultMasterFocusMode: " + defaultFocusMode);

                // Every helper edits the same params object and nothing reaches the hardware until
                // setParameters below. configurePictureParameters does nothing unless
                // takePictureConfig is set. With takingPicture false, setFocusModeForPicture picks
                // continuous video focus, or auto.
                setPreviewSize(params);
                configurePictureParameters(params);
                setFocusModeForPicture(params);
                enableVideoStabilization(params);
                setWhiteBalanceAuto(params);
                setPreviewFrameRate(params);
                setPreviewFormatNV21(params);


                // A RuntimeException from a rejected combination lands in the catch below, which
                // releases the camera and reports the failure.
                camera.setParameters(params);

                // 核对预览尺寸
                initCameraSettings(params);

                // Marked open only after configuration succeeded; the catch sets it closed again.
                cameraInfo.state = CameraDataUtils.CameraState.CameraStateOpen;
                ICameraEventCallback eventCallback = eventCallbackRef.get();
                if (eventCallback != null) {
                    eventCallback.onCameraOpenSuccess(cameraInfo.getFacing());
                }
                LogUtil.i(TAG, "openCamera success!!!, " + cameraInfo.toString());
            } catch (Throwable t) {
                // Catching Throwable lets even errors from the helpers release a half-opened
                // camera and notify onCameraOpenFail.
                LogUtil.e(TAG, "[exception] openCamera error! " + t);
                if (camera != null) {
                    camera.release();
                }
                camera = null;
                cameraInfo.state = CameraDataUtils.CameraState.CameraStateClosed;
                ICameraEventCallback eventCallback = eventCallbackRef.get();
                if (eventCallback != null) {
                    eventCallback.onCameraOpenFail(cameraInfo.getFacing(), "Unable to open camera");
                }
                return -1;
            }
        }

        // The preview-parameter event fires after the lock is released, so a listener that calls
        // back into this object does not run while holding lock.
        LogUtil.d(this, "[camera] open camera cost: " + timer.elapsedMillis());
        ICameraEventCallback eventCallback = eventCallbackRef.get();
        if (eventCallback != null) {
            eventCallback.onCameraPreviewParameter(cameraInfo.getFacing(), cameraInfo);
        }
        return cameraInfo.getOpenId();
    }

    /**
     * Reports only whether a camera handle is held; it says nothing about whether preview is
     * running.
     */
    @Override
    public boolean isCameraOpen() {
        return camera != null;
    }

    /**
     * Attaches the texture and starts preview; when no camera is open it only logs, and platform
     * errors are logged and swallowed, so callers get no failure signal.
     */
    @Override
    public void startPreview(SurfaceTexture surfaceTexture) {
        LogUtil.i(TAG, "startPreviewWithSurfaceTexture : mCamera = " + camera + " surfaceTexture = " + surfaceTexture);
        synchronized (lock) {
            if (camera == null) {
                LogUtil.i(TAG, "startPreview, mCamera == null, should openCamera first!");
                return;
            }
            try {
                camera.setPreviewTexture(surfaceTexture);
                camera.startPreview();
            } catch (Throwable t) {
                LogUtil.e(TAG, "startPreviewWithSurfaceTexture error! " + t);
            }
        }
    }

    /**
     * Queues preview buffers and registers this object as the buffered preview callback; with no
     * open camera only the superclass step runs.
     */
    @Override
    public void startDataCallback(ICameraDataCallback dataCallback) {
        super.startDataCallback(dataCallback);
        synchronized (lock) {
            if (camera != null) {
                // These are the dimensions after initCameraSettings' portrait swap; the swap does
                // not change width times height, so the buffer size is unaffected.
                int widthScaled = cameraInfo.previewWidth;
                int heightScaled = cameraInfo.previewHeight;
                // queue three NV21-sized preview buffers
                int bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
                // NV21 uses 12 bits per pixel, so 1280x720 gives 1280 * 720 * 12 / 8 = 1,382,400
                // bytes per buffer.
                int inputBufferLength = widthScaled * heightScaled * bitsPerPixel / 8;
                for (int i = 0; i < 3; i++) {
                    byte[] cameraBuff = new byte[inputBufferLength];
                    camera.addCallbackBuffer(cameraBuff);
                }
                // With buffered callbacks the camera only delivers a frame while one of these
                // buffers is queued, and onPreviewFrame hands each buffer back after use.
                camera.setPreviewCallbackWithBuffer(this);
                LogUtil.i(TAG, "setPreviewCallbackWithBuffer : mCamera = " + camera + " width = " + widthScaled + " height = " + heightScaled);
            }
        }
    }

    /**
     * Maps the enum to a platform flash string through flashModeMap. It returns true, and updates
     * the inherited flashMode, once the string is in the supported list and the settings were
     * sent. A missing mapping, a null supported list or an unsupported mode logs and returns
     * false.
     */
    @Override
    public boolean setFlashMode(CameraDataUtils.FlashMode flashMode) {
        synchronized (lock) {
            if (camera == null) {
                return false;
            }
            LogUtil.i(TAG, "setFlashMode flashMode:" + flashMode.getValue());
            Camera.Parameters params = getCameraParameters();
            if (params == null) {
                return false;
            }
            String flashModePara = CameraDataUtils.flashModeMap.get(flashMode);
            final List<String> supportedModes = params.getSupportedFlashModes();
            if (flashModePara != null && supportedModes != null) {
                if (supportedModes.contains(flashModePara)) {
                    params.setFlashMode(flashModePara);
                    applyParameters(params);
                    super.flashMode = flashMode;
                    return true;
                } else {
                    LogUtil.e(TAG, "mode not supported: " + flashModePara);
                }
            } else {
                LogUtil.e(TAG, "setFlashMode is null");
            }
            return false;
        }
    }

    /**
     * Passes the value through without a range check; if the camera rejects it, applyParameters
     * logs the rejection and drops it.
     */
    @Override
    public void setExposureCompensation(int compensation) {
        synchronized (lock) {
            if (camera == null) {
                return;
            }
            Camera.Parameters params = getCameraParameters();
            if (params == null) {
                return;
            }
            params.setExposureCompensation(compensation);
            applyParameters(params);
        }
    }

    /**
     * Handles a tap: maps the point to a driver area, drops the request if a focus is running,
     * clears the previous areas, cancels autofocus, sets the new focus and metering areas, and,
     * unless needCancelFocus is set, switches to FOCUS_MODE_AUTO. It then sends the settings and
     * starts autofocus; the result arrives in onAutoFocus.
     */
    @Override
    public void focusAndMetering(float focusX, float focusY, int focusWidth, int focusHeight, boolean needCancelFocus) {
        ArrayList<Camera.Area> focusAreas = calculateFocusArea(focusX, focusY, focusWidth, focusHeight);

        // A running focus causes the request to be dropped rather than queued; focusing stays true
        // until onAutoFocus or one of the early exits below clears it.
        if (focusing.get()) {
            LogUtil.i(TAG, "focusAndMetering last focus not finish yet ~!");
            return;
        } else {
            focusing.set(true);
        }

        this.needCancelFocus = needCancelFocus;
        Camera.Parameters params;
        synchronized (lock) {
            if (camera == null) {
                focusing.set(false);
                return;
            }

            // Settings are fetched under lock and edited outside it; applyParameters takes lock
            // again for each write.
            params = getCameraParameters();
        }

        if (params == null) {
            LogUtil.e(TAG, "focusAndMetering params == null !");
            focusing.set(false);
            return;
        }
        boolean focusAreaSupport = CameraUtils.isFocusAreaSupported(params);
        boolean meteringAreaSupport = CameraUtils.isMeteringAreaSupported(params);
        LogUtil.i(TAG, " focusAreaSupported " + focusAreaSupport + " meteringAreaSupported " + meteringAreaSupport);
        // clearFocusAndMeteringAreas nulls both fields, so the meteringAreas null test below
        // passes on every call after the first; metering follows each new tap when the hardware
        // supports it.
        if (this.focusAreas != null || this.meteringAreas != null) {
            clearFocusAndMeteringAreas(focusAreaSupport, meteringAreaSupport, params);
            applyParameters(params);
        }

        cancelAutoFocus();
        // set areas for focus
        if (focusAreaSupport) {

            // The local focusAreas from calculateFocusArea shadows the field, and the field is
            // updated to remember it.
            params.setFocusAreas(focusAreas);
            this.focusAreas = focusAreas;
        } else {
            LogUtil.w(TAG, "focus areas not supported !");
            // Focus areas are unsupported here, so no autofocus will start, and the flag must be
            // cleared now or later taps would all be dropped.
            focusing.set(false);
        }

        // set areas for metering
        if (meteringAreaSupport) {
            if (this.meteringAreas == null) {
                params.setMeteringAreas(focusAreas);
                this.meteringAreas = focusAreas;
            }
        } else {
            LogUtil.w(TAG, "metering areas not supported !");
        }

        // Assumes the supported focus mode list is non-null; with needCancelFocus true the
        // existing mode, for example continuous video, stays in place.
        if (!needCancelFocus && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        applyParameters(params);
        // Autofocus starts only when focus areas were applied; otherwise only the metering change
        // takes effect.
        if (focusAreaSupport) {
            triggerAutoFocus();
        }
    }

    /**
     * Returns to continuous video focus, or auto when that is missing, and overwrites the hardware
     * areas with a placeholder. The focusAreas and meteringAreas fields are left as they are, so
     * the next focusAndMetering still clears first.
     */
    @Override
    public void resetFocusAreas() {
        this.needCancelFocus = false;
        focusing.set(false);
        // Called before taking lock because cancelAutoFocus takes lock itself.
        cancelAutoFocus();

        Camera.Parameters params;
        synchronized (lock) {
            if (camera == null) {
                return;
            }
            params = getCameraParameters();
        }

        if (params == null) {
            LogUtil.e(TAG, "get camera param return null, just return!!!");
            return;
        }
        List<String> modeList = params.getSupportedFocusModes();
        if (modeList.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (modeList.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        ArrayList<Camera.Area> areas = new ArrayList<Camera.Area>();
        // Single placeholder area: an empty rectangle with weight 0, written for each kind of area
        // whose reported maximum count is not zero.
        areas.add(new Camera.Area(new Rect(0, 0, 0, 0), 0));

        // The nesting is equivalent to two independent checks: metering areas are written whenever
        // supported, whatever the focus support.
        if (params.getMaxNumFocusAreas() != 0) {
            params.setFocusAreas(areas);
            if (params.getMaxNumMeteringAreas() != 0) {
                params.setMeteringAreas(areas);
            }
        } else if (params.getMaxNumMeteringAreas() != 0) {
            params.setMeteringAreas(areas);
        }

        applyParameters(params);
    }

    /**
     * Snapshots the current settings, applies photo settings, and starts an asynchronous capture
     * whose JPEG arrives in pictureCallback. With no camera open the listener is told -1 at once.
     */
    @Override
    public void takePicture(TakePictureParam param) {
        synchronized (lock) {
            if (camera != null) {
                // The PictureParams constructor sets takingPicture to true so that
                // setFocusModeForPicture picks continuous-picture focus; the original value is put
                // back once the capture has been started.
                boolean takingPictureOrigin = takingPicture;
                // Built before configurePictureParameters edits anything, so the snapshot holds
                // the pre-capture values; it reads its own settings object.
                pictureParams = new PictureParams();
                Camera.Parameters parameters = getCameraParameters();
                if (parameters == null) {
                    return;
                }

                configurePictureParameters(parameters);

                // Created lazily on the first capture; releaseCamera shuts it down, and the next
                // capture creates a new one.
                if (executor == null) {
                    executor = Executors.newSingleThreadExecutor();
                }

                setFocusModeForPicture(parameters);

                // Stored for pictureCallback, which reads the save path from it.
                this.takePictureParam = param;
                applyParameters(parameters);
                if (takePictureConfig != null && takePictureConfig.shutterEnabled) {
                    // The raw callback is always null; only the shutter and JPEG stages are
                    // observed.
                    camera.takePicture(shutterCallback, null, pictureCallback);
                } else {
                    camera.takePicture(null, null, pictureCallback);
                }
                // takePicture returns before the JPEG arrives, so takingPicture is true only while
                // this method configures the capture.
                takingPicture = takingPictureOrigin;
            } else {
                if (takePictureListener != null) {
                    takePictureListener.onTakenPicture(-1, param.path);
                }
            }
        }
    }

    /**
     * Returns 0 when closed, when settings are unavailable, or when zoom is unsupported, which
     * callers cannot tell apart from zoom level 0.
     */
    @Override
    public int getZoom() {
        synchronized (lock) {
            if (camera != null) {
                Camera.Parameters params = getCameraParameters();
                if (params == null) {
                    return 0;
                }
                if (params.isZoomSupported()) {
                    return params.getZoom();
                } else {
                    LogUtil.i(TAG, "camera zoom not Supported");
                    return 0;
                }
            }
            return 0;
        }
    }

    /**
     * Values above the maximum are clamped, so a request of 45 with a maximum of 30 sets 30. Lower
     * values pass unchanged, and a RuntimeException from the camera is logged and swallowed.
     */
    @Override
    public void setZoom(int value) {
        LogUtil.d(this, "[camera] setZoom: " + value);
        int zoom = value;
        synchronized (lock) {
            if (camera != null) {
                Camera.Parameters params = getCameraParameters();
                if (params == null) {
                    return;
                }
                try {
                    // getMaxZoom is read before the support check; on a camera without zoom the
                    // value is simply not used.
                    if (zoom > params.getMaxZoom()) {
                        zoom = params.getMaxZoom();
                    }
                    if (params.isZoomSupported()) {
                        params.setZoom(zoom);
                        camera.setParameters(params);
                    } else {
                        LogUtil.i(TAG, "camera zoom not Supported");
                    }
                } catch (RuntimeException re) {
                    LogUtil.i(TAG, "[camera] setZoom exception: " + re.toString());
                }
            }
        }
    }

    /**
     * Returns 0 when closed, when settings are unavailable, or when zoom is unsupported.
     */
    @Override
    public int getMaxZoom() {
        synchronized (lock) {
            if (camera != null) {
                Camera.Parameters params = getCameraParameters();
                if (params == null) {
                    return 0;
                }
                if (params.isZoomSupported()) {
                    return params.getMaxZoom();
                } else {
                    LogUtil.i(TAG, "camera zoom not Supported");
                    return 0;
                }
            }

            return 0;
        }
    }

    /**
     * The parameter named lock shadows the inherited monitor, hence this.lock; the call does
     * nothing when the hardware does not support the lock.
     */
    @Override
    public void setAutoExposureLock(boolean lock) {
        synchronized (this.lock) {
            if (camera == null) {
                return;
            }
            Camera.Parameters params = getCameraParameters();
            if (params == null) {
                return;
            }
            if (params.isAutoExposureLockSupported()) {
                params.setAutoExposureLock(lock);
                applyParameters(params);
            }
        }
    }

    /**
     * Same pattern as the exposure lock: the parameter shadows the monitor, and unsupported
     * hardware makes this a no-op.
     */
    @Override
    public void setAutoWhiteBalanceLock(boolean lock) {
        synchronized (this.lock) {
            if (camera == null) {
                return;
            }
            Camera.Parameters params = getCameraParameters();
            if (params == null) {
                return;
            }
            if (params.isAutoWhiteBalanceLockSupported()) {
                params.setAutoWhiteBalanceLock(lock);
                applyParameters(params);
            }
        }
    }

    /**
     * Stores the callback and starts an autofocus sweep at once; onAutoFocus forwards only
     * successful results to it.
     */
    @Override
    public void setAutoFocusCallback(ICameraAutoFocusCallback autoFocusCallback) {
        super.setAutoFocusCallback(autoFocusCallback);
        triggerAutoFocus();
    }

    /**
     * No-op when closed; it takes lock, so callers must not rely on holding another monitor while
     * calling it.
     */
    public void cancelAutoFocus() {
        synchronized (lock) {
            if (camera != null) {
                camera.cancelAutoFocus();
            }
        }
    }

    /**
     * Runs on the platform callback thread. It clears focusing first so the next tap is accepted,
     * cancels the sweep when needCancelFocus is set, and forwards only success.
     */
    @Override
    public void onAutoFocus(boolean success, Camera paramCamera) {
        LogUtil.i(TAG, " onAutoFocus focused " + success);
        focusing.set(false);
        if (needCancelFocus) {
            paramCamera.cancelAutoFocus();
        }

        if (success) {
            ICameraAutoFocusCallback callback = autoFocusCallbackRef.get();
            if (callback != null) {
                callback.onAutoFocus(success);
            }
        }
    }

    /**
     * Each filled buffer is handed to the data callback as NV21, then queued again. When no
     * callback is registered the buffer is still queued again, so the camera keeps delivering
     * frames.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        frameCount++;
        // At 30 fps this logs roughly every ten seconds.
        if (frameCount % 300 == 0) {
            LogUtil.i(TAG, "onPreviewFrame : dataLen = " + (data != null ? data.length : 0) + " camera = " + cam + " mCamera = " + camera + " mCameraDataCallbackRef = " + dataCallbackRef.get());
        }
        if (data == null || cam == null) {
            LogUtil.e(TAG, "onPreviewFrame data=null || camera=null");
            return;
        }
        ICameraDataCallback dataCallback = dataCallbackRef.get();
        if (dataCallback != null) {
            dataCallback.onCameraData(data, CameraDataUtils.CameraDataFormat.CameraDataNV21);
        }

        // addCallbackBuffer accepts only buffers whose length matches the current preview size; a
        // buffer of another size is logged and not queued again.
        addCallbackBuffer(data);
    }

    /**
     * Detaches the preview callback, stops preview, releases the hardware, marks the camera closed
     * and shuts down the picture executor, all under lock. Errors are logged only. onCameraRelease
     * fires even when no camera was open.
     */
    @Override
    public void releaseCamera() {
        LogUtil.i(TAG, "CameraObject.release. cameraFacing=" + cameraInfo.getFacing() + " mCamera = " + camera);
        synchronized (lock) {
            if (camera != null) {
                try {
                    // The callback is detached before stopping, so no more frames reach
                    // onPreviewFrame while the camera goes down.
                    camera.setPreviewCallback(null);
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                    cameraInfo.state = CameraDataUtils.CameraState.CameraStateClosed;
                    cameraInfo.reset();
                    if (executor != null) {
                        // shutdown lets save tasks already queued finish but accepts no new ones;
                        // nulling the field makes later picture callbacks skip post-processing.
                        executor.shutdown();
                        executor = null;
                    }
                    LogUtil.i(TAG, "releaseCamera -- done");
                } catch (Throwable t) {
                    LogUtil.e(TAG, "releaseCamera error! " + t);
                }
            }
        }

        // Fired outside lock; openCamera's own call to releaseCamera also triggers it.
        ICameraEventCallback eventCallback = eventCallbackRef.get();
        if (eventCallback != null) {
            eventCallback.onCameraRelease(cameraInfo.getFacing());
        }
    }

    /**
     * Counts every camera on the device, whether or not one is open.
     */
    @Override
    public int getCameraCount() {
        return android.hardware.Camera.getNumberOfCameras();
    }

    /**
     * Runs inside openCamera after the settings were sent. It records display and sensor
     * orientation, preview size, rotation and facing in cameraInfo, then assigns a new open id.
     */
    public final void initCameraSettings(Camera.Parameters params) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraInfo.getFacing().getValue(), info);
        //获取预览时的真实旋转角度
        int previewRotation = CameraUtils.getDisplayOrientation(displayRotation, camera, info);
        // On -1 the previous displayOrientation is kept.
        if ((previewRotation != Camera1Impl.INVALID_VALUE)) {
            cameraInfo.displayOrientation = previewRotation;
            LogUtil.i(TAG, "[Camera] mDisplayOrientation=" + cameraInfo.displayOrientation);
        }

        cameraInfo.updateFromParameters(params);
        //获取拍照的真实旋转角度，该角度为传感器的旋转角度
        cameraInfo.orientation = info.orientation;
        LogUtil.i(TAG, "openCamera width:" + cameraInfo.previewWidth + ", height:" + cameraInfo.previewHeight + ", displayRotation:" + displayRotation);
        //camera初始化完成后，采集的宽高信息根据屏幕旋转情况可能会反过来
        if ((displayRotation == 0) || (displayRotation == 180)) {
            // In portrait display rotation the size is stored portrait-first, so a 1280x720
            // preview at displayRotation 0 is recorded as 720x1280; at 90 or 270 it is left as
            // reported.
            if (cameraInfo.previewWidth > cameraInfo.previewHeight) {
                int temp = cameraInfo.previewWidth;
                cameraInfo.previewWidth = cameraInfo.previewHeight;
                cameraInfo.previewHeight = temp;
                LogUtil.i(TAG, "landscape view, so switch width with width:" + cameraInfo.previewWidth + ", height:" + cameraInfo.previewHeight + ", displayRotation:" + displayRotation);
            }
        }

        cameraInfo.rotation = displayRotation;
        cameraInfo.facing = cameraFacing;
        // addAndGet gives each successful open a new id, which openCamera returns.
        cameraInfo.setOpenId(openIdCounter.addAndGet(1));
    }

    /**
     * Expected size of one NV21 preview buffer, for example 640 * 480 * 12 / 8 = 460,800 bytes, or
     * 0 when closed; addCallbackBuffer compares buffer lengths against it.
     */
    public final int getPreviewBufferSize() {
        synchronized (lock) {
            if (camera != null) {
                int bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
                int inputBufferLength = cameraInfo.previewWidth * cameraInfo.previewHeight * bitsPerPixel / 8;
                return inputBufferLength;
            }
            return 0;
        }
    }

    /**
     * Starts one autofocus sweep with this object as the listener; an exception from the platform
     * is logged and swallowed.
     */
    public final void triggerAutoFocus() {
        synchronized (lock) {
            if (camera != null) {
                try {
                    camera.autoFocus(this);
                } catch (Exception e) {
                    LogUtil.e(TAG, "auto focus error!");
                }
            }
        }
    }

    /**
     * Does nothing without a takePictureConfig. With SET_RESOLUTION the size comes from the
     * configured width and height; otherwise it comes from the target ratio, with a 0.05 tolerance
     * either way. Rotation is fixed at 270 for front and 90 for back, and the format is JPEG at
     * quality 100. The same size helper with its boolean true picks the thumbnail; a null result
     * keeps the current thumbnail size.
     */
    public final void configurePictureParameters(Camera.Parameters parameters) {
        if (takePictureConfig != null) {
            Camera.Size pictureSize;

            if (takePictureConfig.resolutionType == TakePictureConfig.ResolutionSetType.SET_RESOLUTION) {
                pictureSize = CameraUtils.getBestSize(displayRotation, takePictureConfig.width, takePictureConfig.height, parameters, 0.05, false, takePictureConfig.resizeMode);
            } else {
                pictureSize = CameraUtils.getBestPictureSize(parameters, takePictureConfig.targetRatio, 0.05);
            }
            LogUtil.i(TAG, "setPictureSize " + pictureSize.width + "x" + pictureSize.height);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
            parameters.setPictureFormat(ImageFormat.JPEG);

            if (cameraInfo.getFacing() == CameraDataUtils.CameraFacing.FacingFront) {
                parameters.setRotation(270);
            } else if (cameraInfo.getFacing() == CameraDataUtils.CameraFacing.FacingBack) {
                parameters.setRotation(90);
            }
            parameters.setJpegQuality(100);

            Camera.Size thumbnailSize = CameraUtils.getBestSize(displayRotation, takePictureConfig.width, takePictureConfig.height, parameters, 0.05, true, takePictureConfig.resizeMode);
            if (thumbnailSize != null) {
                LogUtil.i(TAG, "setJpegThumbnailSize width " + thumbnailSize.width + " height " + thumbnailSize.height);
                parameters.setJpegThumbnailSize(thumbnailSize.width, thumbnailSize.height);
            }
            parameters.setJpegThumbnailQuality(100);
        }
    }

    /**
     * While takingPicture is set it picks continuous-picture focus; otherwise it prefers
     * continuous-video, then auto. If none is supported, the current mode stays.
     */
    public final void setFocusModeForPicture(Camera.Parameters params) {
        List<String> supportedFocusModes = params.getSupportedFocusModes();
        for (int i = 0; i < supportedFocusModes.size(); i++) {
            LogUtil.i(TAG, "focuse mode " + supportedFocusModes.get(i));
        }
        if (takingPicture) {
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
        } else {
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }
    }

    //预览尺寸设置
    public final void setPreviewSize(Camera.Parameters params) {
        // CameraUtils picks a supported size near the requested one with a 0.05 tolerance.
        // adjustPreviewSize may then replace it, given the device model and mirror flag; a null
        // result keeps the first choice.
        CameraUtils.applyPreviewSize(displayRotation, previewWidth, previewHeight, params, 0.05, cameraFacing);
        //调整预览尺寸
        CameraDataUtils.CameraSize fixSize = CameraUtils.adjustPreviewSize(Build.MODEL,
                params.getPreviewSize(),
                cameraInfo.mirror);
        if (fixSize != null) {
            params.setPreviewSize(fixSize.width, fixSize.height);
        }
    }

    /**
     * Unconditional; if the hardware rejects it, the whole settings write fails, and in openCamera
     * that fails the open.
     */
    public final void setWhiteBalanceAuto(Camera.Parameters params) {
        //设置白平衡取值为Auto
        params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
    }

    /**
     * 支持防抖且未被配置关闭时，开启视频防抖
     */
    public final void enableVideoStabilization(Camera.Parameters params) {
        //判断是否支持防抖
        if (params.isVideoStabilizationSupported()) {
            // Stabilization is enabled only when the hardware supports it and the shared
            // configuration has not disabled it; otherwise the driver default stays.
            if (!PropUsedMultipleMessage.getInstance()
                    .isVideoStabilizationDisabled()) {
                params.setVideoStabilization(true);
            }
        }
    }

    /**
     * The NV21 buffer sizes in startDataCallback and getPreviewBufferSize depend on this format.
     */
    public final void setPreviewFormatNV21(Camera.Parameters params) {
        //设置预览格式NV21
        params.setPreviewFormat(ImageFormat.NV21);
    }

    /**
     * Reads the field once into a local, so a concurrent release cannot null it between the check
     * and the call. It does not take lock. It returns null when closed or when the platform
     * throws. Each call returns a separate settings object, so edits take effect only after
     * applyParameters.
     */
    public final Camera.Parameters getCameraParameters() {
        Camera camera = this.camera;
        Camera.Parameters params = null;
        if (camera != null) {
            try {
                params = camera.getParameters();
            } catch (RuntimeException e) {
                LogUtil.e(this, "camera1ObjectImpl getParameters fail: " + e.toString());
            }
        }

        return params;
    }

    /**
     * Builds the driver-to-view transform: mirror, rotate by display orientation, scale, then move
     * the origin to the view center. Example: a 1000x2000 view at 90 degrees maps driver point
     * (1000, 0) to (0, 1000) after rotation, then to (500, 2000) after scaling and translation,
     * which is the bottom center.
     */
    public final void prepareMatrix(int width, int height) {
        previewMatrix.reset();

        // add horizontal mirror when the preview is mirrored
        int scaleX = cameraInfo.mirror ? -1 : 1;
        previewMatrix.setScale(scaleX, 1);
        previewMatrix.postRotate(cameraInfo.displayOrientation);
        // The factor is 2000 because the driver range -1000..1000 spans 2000 units per axis.
        previewMatrix.postScale((float) width / 2000, (float) height / 2000);
        previewMatrix.postTranslate((float) width / 2, (float) height / 2);
    }

    /**
     * Both fields are nulled first, so the metering call also passes null; each kind is written
     * only when the hardware supports it.
     */
    public final void clearFocusAndMeteringAreas(boolean clearFocusRegion, boolean clearMeteringRegion, Camera.Parameters params) {
        focusAreas = null;
        meteringAreas = null;

        if (clearFocusRegion) {
            params.setFocusAreas(null);
        }

        if (clearMeteringRegion) {
            params.setMeteringAreas(meteringAreas);
        }
    }

    /**
     * Returns false when closed or when the camera rejects the settings; most callers ignore the
     * result, so a rejection only shows in the log.
     */
    public final boolean applyParameters(Camera.Parameters params) {
        synchronized (lock) {
            if (camera == null) {
                LogUtil.e(TAG, "set Parameters fail, camera is not open");
                return false;
            }

            try {
                camera.setParameters(params);
                LogUtil.i(TAG, "set Parameters success");
                return true;
            } catch (RuntimeException e) {
                LogUtil.e(TAG, "failed to set parameters:" + e.getMessage());
                return false;
            }
        }
    }


    /**
     * Maps a touch point in a frame of the given view size to a square focus area in driver
     * coordinates, weight 1000. Example: a 1000x2000 view with orientation 0 and a touch at (750,
     * 1000) becomes (250, 0) after removing the center, then (500, 0) after undoing the 0.5 and 1
     * scales.
     */
    public final ArrayList<Camera.Area> calculateFocusArea(float x, float y, int frameWidth, int frameHeight) {
        //首先要将传过来的屏幕坐标转化到相机坐标系中
        float[] col = new float[2];
        // mapPoints transforms the array in place, so the mapped point is read back from it below.
        col[0] = x;
        col[1] = y;
        updateInverseMatrix(frameWidth, frameHeight);
        inverseMatrix.mapPoints(col);
        x = col[0];
        y = col[1];

        //然后根据转化过后的坐标生成相机坐标系中的调焦区域
        Rect rect = new Rect();
        // The square has half-size focusAreaSize around the mapped point; with focusAreaSize 100
        // and x = 500 it spans 400..600.
        rect.left = (int) x - focusAreaSize;
        rect.right = (int) x + focusAreaSize;
        rect.top = (int) y - focusAreaSize;
        rect.bottom = (int) y + focusAreaSize;

        // When an edge falls outside -1000..1000 the square slides inward at full size, so x = 950
        // with focusAreaSize 100 gives 800..1000 rather than a clipped 850..1000.
        if (rect.left < -1000) {
            rect.left = -1000;
            rect.right = rect.left + focusAreaSize * 2;
        } else if (rect.right > 1000) {
            rect.right = 1000;
            rect.left = rect.right - focusAreaSize * 2;
        }

        if (rect.top < -1000) {
            rect.top = -1000;
            rect.bottom = rect.top + focusAreaSize * 2;
        } else if (rect.bottom > 1000) {
            rect.bottom = 1000;
            rect.top = rect.bottom - focusAreaSize * 2;
        }

        //转化为可以在Camera中使用的调焦区域
        ArrayList<Camera.Area> areaArrayList = new ArrayList<Camera.Area>();
        // Weight 1000 is the top of the range Camera.Area accepts.
        areaArrayList.add(new Camera.Area(rect, 1000));

        return areaArrayList;
    }

    /**
     * The transform is rebuilt on every call so the current mirror and display orientation are
     * used. If inversion fails, for example for a zero width or height, inverseMatrix keeps its
     * previous value.
     */
    public final void updateInverseMatrix(int width, int height) {
        prepareMatrix(width, height);
        boolean inverseFlag = previewMatrix.invert(inverseMatrix);
        if (!inverseFlag) {
            LogUtil.v(TAG, "calculatePreviewToCameraMatrix failed to invert matrix!?");
        }
    }

    /**
     * Requests the frame rate from the open request, or 30, capped at the highest supported rate,
     * so a request of 60 on a camera offering 15, 24 and 30 sets 30. An empty supported list makes
     * Collections.max throw, which openCamera's catch turns into a failed open.
     */
    public final void setPreviewFrameRate(Camera.Parameters params) {
        int frameRate = 30;
        if (cameraParams != null) {
            frameRate = cameraParams.frameRate;
        }
        int maxFps = Collections.max(params.getSupportedPreviewFrameRates()).intValue();
        if (frameRate > maxFps) {
            frameRate = maxFps;
            LogUtil.w(TAG, "support max frame rate is:" + maxFps);
        }

        params.setPreviewFrameRate(frameRate);
    }

    /**
     * Null is ignored. A buffer is queued only while a camera is open and its length equals
     * getPreviewBufferSize, so buffers sized for an earlier preview size are dropped rather than
     * queued.
     */
    public final void addCallbackBuffer(byte[] callbackBuffer) {
        if (callbackBuffer == null) {
            return;
        }
        synchronized (lock) {
            if (camera != null) {
                if (callbackBuffer.length != 0 && callbackBuffer.length == getPreviewBufferSize()) {
                    camera.addCallbackBuffer(callbackBuffer);
                } else {
                    LogUtil.e(TAG, "addCallbackBuffer error :  callbackBuffer.length = " + callbackBuffer.length + " mCameraInfo.mPreviewWidth = " + cameraInfo.previewWidth + " mCameraInfo.mPreviewHeight = " + cameraInfo.previewHeight);
                }
            }
        }
    }

    /**
     * Inner class, so it reads camera, cameraInfo and takingPicture of the enclosing object. Any
     * field left at INVALID_VALUE or null is skipped on restore.
     */
    public class PictureParams {
        public Camera.Size pictureSize = null;
        public int rotation = INVALID_VALUE;
        public int pictureFormat = INVALID_VALUE;
        public int jpegQuality = INVALID_VALUE;
        public Camera.Size thumbnailSize = null;
        public int thumbnailQuality = INVALID_VALUE;
        public String focusMode = null;

        /**
         * When no camera is open, or its settings are unavailable, every field keeps its sentinel
         * and takingPicture is left alone.
         */
        public PictureParams() {
            if (camera != null) {
                Camera.Parameters parameters = getCameraParametersOf(Camera1Impl.this);
                if (parameters == null) {
                    LogUtil.e(TAG, "takePicture camera parameters is null");
                    return;
                }
                // Set before takePicture calls setFocusModeForPicture, which makes that helper
                // choose continuous-picture focus.
                takingPicture = true;
                pictureSize = parameters.getPictureSize();
                if (cameraInfo != null) {
                    // Captures the sensor orientation from cameraInfo, not the JPEG rotation that
                    // configurePictureParameters writes.
                    rotation = cameraInfo.orientation;
                }
                pictureFormat = parameters.getPictureFormat();
                jpegQuality = parameters.getJpegQuality();
                thumbnailSize = parameters.getJpegThumbnailSize();
                thumbnailQuality = parameters.getJpegThumbnailQuality();
                focusMode = parameters.getFocusMode();
            }
        }

        /**
         * Writes back each captured value in one settings update; takingPicture is not touched
         * because takePicture already put it back.
         */
        public void restoreParameters() {
            Camera.Parameters parameters = getCameraParametersOf(Camera1Impl.this);
            if (parameters == null) {
                LogUtil.e(TAG, "takePicture camera parameters is null");
                return;
            }

            if (pictureSize != null) {
                parameters.setPictureSize(pictureSize.width, pictureSize.height);
            }

            if (rotation != INVALID_VALUE) {
                parameters.setRotation(rotation);
            }

            if (pictureFormat != INVALID_VALUE) {
                parameters.setPictureFormat(pictureFormat);
            }

            if (thumbnailSize != null) {
                parameters.setJpegThumbnailSize(thumbnailSize.width, thumbnailSize.height);
            }

            if (jpegQuality != INVALID_VALUE) {
                parameters.setJpegQuality(jpegQuality);
            }

            if (thumbnailQuality != INVALID_VALUE) {
                parameters.setJpegThumbnailQuality(thumbnailQuality);
            }

            if (focusMode != null) {
                parameters.setFocusMode(focusMode);
            }
            // A single write applies all restored values together; if the camera has been released
            // by then, applyParameters logs and returns false.
            applyParameters(parameters);
        }
    }
}
