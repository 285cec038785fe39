/*
 * Drives one Android Camera2 device behind the CameraDominate interface and feeds its preview
 * frames to a data callback. openCamera picks a camera id by index and facing, chooses the preview
 * and picture sizes, builds a YUV ImageReader and an fps range, then asks CameraManager to open
 * the device, which finishes later in deviceStateCallback. The preview session starts only once
 * the device, the ImageReader and the preview texture all exist, so setPreviewTexture and the
 * device opening may come in either order. Zoom, focus, white balance and flash all edit the
 * shared requestBuilder under lock and then resend the repeating request.
 */
package com.zalsaza.toolbox.camera.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.util.Range;
import android.view.Surface;

import com.zalsaza.api.config.TakePictureConfig;
import com.zalsaza.api.config.TakePictureParam;
import com.zalsaza.api.videorecord.CameraDataUtils;
import com.zalsaza.facedetection.FaceDetectManager;
import com.zalsaza.toolbox.camera.utils.CameraUtils;
import com.zalsaza.toolbox.log.LogUtil;
import com.zalsaza.toolbox.statistics.ElapsedTimer;
import com.zalsaza.toolbox.statistics.StatisticsManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2ObjectImpl extends CameraDominate {
    //region static variables
    private static final String TAG = "Camera2ObjectImpl";

    /**
     * Maps each facing to its LENS_FACING constant. selectCamera uses it forwards to match a lens,
     * and backwards to set the facing when it falls back to the first camera id.
     */
    public static final HashMap<CameraDataUtils.CameraFacing, Integer> facingToLensId = new HashMap<>();
    //endregion

    static {
        facingToLensId.put(CameraDataUtils.CameraFacing.FacingBack, CameraCharacteristics.LENS_FACING_BACK);
        facingToLensId.put(CameraDataUtils.CameraFacing.FacingFront, CameraCharacteristics.LENS_FACING_FRONT);
    }

    public CameraManager cameraManager = null;
    public CameraDevice cameraDevice = null;
    /**
     * Set by selectCamera and read by openDevice, so selectCamera must succeed before the device
     * is opened.
     */
    public String cameraId;
    public int cameraIndex;
    public CameraCharacteristics cameraCharacteristics = null;
    public CameraDataUtils.CameraSize previewSize = null;
    /**
     * Set by configureFpsRange to the last advertised range. When that list is empty the field is
     * left as it was, and onConfigured skips the AE target fps only while it is null.
     */
    public Range<Integer> fpsRange = null;

    /**
     * The camera holds the texture only weakly, and createPreviewSession gives up once it has been
     * collected. The initial null referent means a first setPreviewTexture(null) returns early.
     */
    public WeakReference<SurfaceTexture> surfaceTextureRef = new WeakReference<>(null);
    public Surface previewSurface = null;
    public ImageReader imageReader = null;
    /**
     * Passed back into convertImageToBytes with each new image and replaced by whatever that call
     * returns. The data callback receives this field itself.
     */
    public byte[] lastFrameData = null;


    /**
     * createPreviewSession replaces this builder with a fresh TEMPLATE_PREVIEW one for every new
     * session. The crop region, AWB and metering regions set on an older builder therefore do not
     * carry over; onConfigured restores only the fps, focus mode and flash. While it is null, the
     * setters below do nothing.
     */
    public CaptureRequest.Builder requestBuilder = null;
    public CameraCaptureSession captureSession = null;

    public final ImageReader.OnImageAvailableListener mOnImageAvailableListener =
            new ImageReader.OnImageAvailableListener() {

                @Override
                public void onImageAvailable(final ImageReader reader) {
                    // acquireNextImage returns null when no new image is queued, and the callback
                    // then does nothing.
                    final Image image = reader.acquireNextImage();
                    if (image == null) {
                        return;
                    }
                    // YUV_888_Skip1 is the default format and is replaced by NV21 only when the
                    // face detector reports that it needs NV21.
                    CameraDataUtils.CameraDataFormat dataFormat = CameraDataUtils.CameraDataFormat.CameraDataYUV_888_Skip1;
                    if (FaceDetectManager.getInstance(context).requiresNv21()) {
                        dataFormat = CameraDataUtils.CameraDataFormat.CameraDataNV21;
                    }
                    lastFrameData = CameraUtils.convertImageToBytes(image, lastFrameData, dataFormat);
                    ICameraDataCallback dataCallback = cameraDataCallbackRef.get();
                    if(dataCallback != null) {
                        dataCallback.onCameraData(lastFrameData, dataFormat);
                    }
                    // The reader was created with at most three images. Each image must be closed,
                    // or acquireNextImage fails once three are held.
                    image.close();
                }

            };

    public ArrayList<CameraDataUtils.CameraSize> previewSizes = new ArrayList<>();
    public ArrayList<CameraDataUtils.CameraSize> pictureSizes = new ArrayList<>();
    public CameraDataUtils.CameraSize pictureSize = null;

    public final CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            // The check runs under lock because release may have closed the device between
            // createCaptureSession and this callback. A session configured after that point is not
            // stored.
            synchronized (lock) {
                if(cameraDevice == null) {
                    LogUtil.i(TAG, "Camera2 configured, but camera is closed");
                    return;
                }

                LogUtil.i(TAG,"Camera2.CameraCaptureSession configured");
                captureSession = session;
                if (fpsRange != null) {
                    requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
                }

                // captureSession is already set, so this call sends a repeating request itself.
                // setFlashMode sends it again with the flash settings added, and the request below
                // repeats it.
                applyAutoFocusMode();
                setFlashMode(flashMode);

                try {
                    captureSession.setRepeatingRequest(requestBuilder.build(), null, null);
                } catch (CameraAccessException e) {
                    LogUtil.e(TAG, "Failed to start camera preview because it couldn't access camera", e);
                } catch (IllegalStateException e) {
                    // This is thrown when the session is no longer valid.
                    LogUtil.e(TAG, "Failed to start camera preview.", e);
                }
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            LogUtil.e(TAG, "Failed to configure capture session.");
        }

        @Override
        public void onClosed(CameraCaptureSession session) {
            LogUtil.i(TAG, "Camera2.CameraCaptureSession closed");
            synchronized (lock) {
                // A new session may already have replaced this one, so the field is cleared only
                // when the closed session is the current one.
                if (captureSession != null && captureSession.equals(session)) {
                    captureSession = null;
                }
            }
        }
    };

    public final CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            // onError makes the same recordTime call, so the attempt is stamped on both success
            // and failure.
            StatisticsManager.getInstance().recordTime(0, System.currentTimeMillis());
            LogUtil.i(TAG, "Camera2 open:" + cameraDevice.getId());
            synchronized (lock) {
                // The parameter shadows the field, so the outer instance is named explicitly.
                Camera2ObjectImpl.this.cameraDevice = cameraDevice;
                Camera2ObjectImpl.this.cameraInfo.state = CameraDataUtils.CameraState.CameraStateOpen;
                // If no preview texture has been set yet, this returns without a session, and a
                // later setPreviewTexture starts it.
                createPreviewSession();
            }
            // The listener is notified outside the lock so that its code cannot run while the
            // camera state is locked.
            ICameraEventCallback eventCallback = eventCallbackRef.get();
            if (eventCallback != null) {
                eventCallback.onCameraOpenSuccess(cameraInfo.getFacing());
            }
        }

        @Override
        public void onClosed(CameraDevice cameraDevice) {
            // A null device is logged as id 0.
            LogUtil.i(TAG, "Camera2 close:" + ((cameraDevice != null) ? cameraDevice.getId() : 0));
            ICameraEventCallback eventCallback = eventCallbackRef.get();
            if (eventCallback != null) {
                eventCallback.onCameraRelease(cameraInfo.getFacing());
            }
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            LogUtil.i(TAG, "Camera2 disconnect");
            synchronized (lock) {
                // Clearing the field makes isCameraOpen report false. This callback sends no event
                // and does not change cameraInfo.state.
                cameraDevice.close();
                Camera2ObjectImpl.this.cameraDevice = null;
            }
        }

        @Override
        public void onError(CameraDevice cameraDevice, int errorCode) {
            StatisticsManager.getInstance().recordTime(0, System.currentTimeMillis());
            LogUtil.e(TAG, "Camera2 error:" + ((cameraDevice != null) ? cameraDevice.getId() : 0) + ", errorCode:" + errorCode);
            synchronized (lock) {
                if (cameraDevice != null) {
                    cameraDevice.close();
                }
                // The field is cleared even when the callback device is null, so any later session
                // setup sees the camera as closed.
                Camera2ObjectImpl.this.cameraDevice = null;
            }
            ICameraEventCallback eventCallback = eventCallbackRef.get();
            if (eventCallback != null) {
                eventCallback.onCameraOpenFail(cameraInfo.getFacing(), "errorCode:" + errorCode);
            }
        }
    };

    public AtomicBoolean opening = new AtomicBoolean(false);
    /**
     * Zoom level in tenths of the digital zoom factor, from 0 up to getMaxZoom. For example, a
     * maximum factor of 4.0 allows 0 to 40.
     */
    public int zoom = 0;

    /**
     * True when the camera accepts at least one AE metering region. It needs
     * cameraCharacteristics, which only selectCamera sets.
     */
    public final boolean supportsAeRegions() {
        Integer integer = cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        return integer != null && integer >= 1;
    }

    public final boolean supportsAfRegions() {
        Integer integer = cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        return integer != null && integer >= 1;
    }

    /**
     * Only the CameraManager is fetched here. Which camera to use is decided later, in
     * selectCamera during openCamera.
     */
    public Camera2ObjectImpl(Context context, CameraDataUtils.CameraFacing facing, ICameraEventCallback callback, int cameraIndex) {
        super(context, facing, callback);
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        this.cameraIndex = cameraIndex;
    }

    @Override
    public void setPreviewTexture(SurfaceTexture surfaceTexture) {
        synchronized (lock) {
            // Passing the texture already held returns without work, so the session is not rebuilt
            // for a repeated call.
            if (surfaceTextureRef.get() == surfaceTexture) {
                return;
            }
            // The old Surface is released before the new one is made, so only one preview Surface
            // exists at a time.
            if (previewSurface != null) {
                previewSurface.release();
                previewSurface = null;
            }
            surfaceTextureRef = new WeakReference<>(surfaceTexture);
            previewSurface = new Surface(surfaceTexture);
            createPreviewSession();
        }
    }

    @Override
    public void setAutoFocusCallback(ICameraAutoFocusCallback autoFocusCallback) {
        super.setAutoFocusCallback(autoFocusCallback);
        // The focus mode is reapplied at once, so the repeating request reflects the new callback
        // state.
        applyAutoFocusMode();
    }

    @Override
    public boolean setFlashMode(CameraDataUtils.FlashMode flashMode) {
        synchronized (lock) {
            // applyFlashMode returns false only when there is no builder yet. In that case nothing
            // is sent and false is returned.
            boolean applied = applyFlashMode(flashMode, requestBuilder);
            if (applied) {
                applyRepeatingRequest();
            }
            return applied;
        }
    }

    @Override
    public void setDisplayRotation(int displayRotation) {

    }

    @Override
    public void setAutoExposureLock(boolean lock) {
    }

    @Override
    public void takePicture(TakePictureParam pictureParam) {
    }

    @Override
    public int getCameraCount() {
        synchronized (lock) {
            try {
                String[] cameraIds = cameraManager.getCameraIdList();
                if (cameraIds == null) {
                    return 0;
                } else {
                    return cameraIds.length;
                }
            } catch (CameraAccessException e) {
                LogUtil.e(TAG, "getCameraCount error:" + e.getMessage());
                return 0;
            }
        }
    }

    @Override
    public int getMaxZoom() {
    	// Returns the maximum digital zoom factor times ten, truncated; for example 4.0 gives 40.
    	// Before a camera is selected it returns 0.
    	synchronized (lock) {
    		if (cameraCharacteristics != null) {
	            Float maxZoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
	            return (int)(maxZoom * 10);
    		} else {
    			return 0;
    		}
		}
    }

    @Override
    public int getZoomLevel() {
        synchronized (lock) {
            return zoom;
        }
    }

    @Override
    public void setZoom(int zoom) {
        synchronized (lock) {
            // Does nothing until a camera is selected and a request builder exists; the requested
            // zoom is not stored in that case.
            if (cameraCharacteristics != null && requestBuilder != null) {
                // The crop is computed in active-array pixel coordinates, as SCALER_CROP_REGION
                // requires.
                Rect m = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                // The float is scaled before truncation, so 4.5 gives 45 here, the same as getMaxZoom.
                int maxzoom = (int) (cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) * 10);
                if (zoom > maxzoom) {
                    zoom = maxzoom;
                } else if (zoom < 0) {
                    zoom = 0;
                }
                // Worked example: a 4000x3000 array with maxzoom 40 gives hscrop 1000, hcscroppixel
                // 3000 and an inset of 3000*zoom/80. So zoom 40 leaves x from 1500 to
                // 2500.
                int hscrop = m.width() * 10 / maxzoom;
                int vscrop = m.height() * 10 / maxzoom;
                int hcscroppixel = (m.width() - hscrop);
                int vcscroppixel = (m.height() - vscrop);
                // The inset grows with zoom and reaches half of hcscroppixel at maxzoom.
                int hscropdis = hcscroppixel * zoom / (2 * maxzoom);
                int vscropdis = vcscroppixel * zoom / (2 * maxzoom);
                Rect mZoomRect = new Rect(hscropdis, vscropdis, m.width() - hscropdis, m.height()
                        - vscropdis);
                requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, mZoomRect);
                // The clamped value is stored, so getZoomLevel returns the zoom that was actually
                // applied.
                this.zoom = zoom;
                applyRepeatingRequest();
            }
        }
    }

    @Override
    public void setAwbEnabled(boolean isEnable) {
        synchronized (lock) {
            // Without a builder the AWB setting is dropped. A later session also starts from the
            // template's default AWB.
            if (requestBuilder == null) {
                return;
            }
            if (isEnable) {
                requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
            } else {
                requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF);
            }

            applyRepeatingRequest();
        }
    }


    @Override
    public void focusAtPoint(float x, float y, int expectWidth, int expectHeight, final boolean needLock) {
        // Unlike the other setters this method does not take the lock. It needs a builder, and
        // with it cameraCharacteristics from selectCamera.
        if (requestBuilder == null) {
            return;
        }
        Rect p = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        // The axes are swapped: view x scales the array height and becomes the top edge, and view
        // y scales the width and becomes the left edge. For example, x 540 of expectWidth 1080 on
        // a 3000-pixel-high array gives 1500.
        int bottom = (int) ((x / (expectWidth)) * p.height());
        int right = (int) ((y / (expectHeight)) * p.width());
        // The square is 2 * meteringHalfSize on each side and starts meteringHalfSize above and
        // left of the point. Only its top and left are clamped at 0.
        MeteringRectangle focusArea = new MeteringRectangle(Math.max(right - meteringHalfSize, 0), Math.max(bottom - meteringHalfSize, 0), meteringHalfSize * 2, meteringHalfSize * 2,
                MeteringRectangle.METERING_WEIGHT_MAX - 1);
        // Only request autofocus if autofocus is currently supported.
        boolean afSupported = supportsAfRegions();
        if (afSupported) {
            requestBuilder.set(
                    CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{focusArea});
            // Switching to CONTROL_AF_MODE_AUTO replaces the continuous mode set by
            // applyAutoFocusMode; resetAutoFocus is what restores continuous focus.
            requestBuilder.set(
                    CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            requestBuilder.set(
                    CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
            requestBuilder.set(
                    CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
        }

        // If AE regions are supported, meter on the same area and start a precapture sequence.

        boolean aeSupported = supportsAeRegions();
        if (aeSupported) {
            requestBuilder.set(
                    CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{focusArea});
            // The AE precapture trigger starts metering on the same square that focus uses.
            requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        }


        // Send AF request to camera. The triggers are sent once; the repeating request keeps them idle.
        CaptureRequest triggerRequest = requestBuilder.build();
        // The builder is reset to IDLE only after triggerRequest has been built, so the one-shot
        // request still carries START and the repeating request never does.
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
        requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        applyRepeatingRequest();
        try {
            // Without a session the trigger is not sent, but the regions and AUTO mode stay in the
            // builder.
            if (captureSession != null) {
                captureSession.capture(triggerRequest, null, null);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resetAutoFocus() {
        // Only the AF mode is restored. The AF and AE regions and CONTROL_MODE set by focusAtPoint
        // stay in the builder.
        applyAutoFocusMode();
    }


    /**
     * Takes no lock of its own and is called by release under lock. The session's onClosed then
     * finds the field already null.
     */
    public void closeCaptureSession() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
    }

    @Override
    public void release() {
        LogUtil.i(TAG, "CameraObject.release. cameraFacing=" + cameraInfo.getFacing());

        // Teardown order is session, then device, then reader. Catching Throwable lets the
        // listener still be told of the release if one step throws.
        synchronized (lock) {
            try {
                closeCaptureSession();
                if (cameraDevice != null) {
                    // Closing the device also fires deviceStateCallback.onClosed, which sends
                    // onCameraRelease too, so listeners may receive that event twice.
                    cameraDevice.close();
                    cameraDevice = null;
                }
                if(imageReader != null) {
                    imageReader.close();
                    imageReader = null;
                }
                this.cameraInfo.reset();
                // The executor exists only when picture taking was enabled at open time, because
                // configurePictureSize creates it under the same condition.
                if(takePictureEnabled) {
                    if(pictureExecutor != null) {
                        pictureExecutor.shutdown();
                    }
                }
                LogUtil.i(TAG, "releaseCamera -- done");
            } catch (Throwable e) {
                LogUtil.e(TAG, "releaseCamera error! " + e);
            }
        }
        ICameraEventCallback eventCallback = eventCallbackRef.get();
        if (eventCallback != null) {
            eventCallback.onCameraRelease(cameraInfo.getFacing());
        }
    }

    @Override
    public boolean isCameraOpen() {
        // Reads cameraDevice without the lock; the field is set only from onOpened.
        return cameraDevice != null;
    }


    public void createPreviewSession() {
        // Each early return leaves the camera without a session. It runs again from onOpened and
        // from setPreviewTexture, both under lock, so the last prerequisite to arrive starts the
        // session.
        if (!isCameraOpen()) {
            return;
        }

        if (previewSurface == null || imageReader == null) {
            return;
        }

        SurfaceTexture surfaceTexture = surfaceTextureRef.get();
        if (surfaceTexture == null) {
            return;
        }

        // Makes the texture's buffers the chosen preview size, so the preview output matches what
        // the ImageReader receives.
        surfaceTexture.setDefaultBufferSize(previewSize.width, previewSize.height);

        try {
            // Both surfaces are request targets, so every repeating frame goes to the screen and
            // to the frame callback.
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(previewSurface);
            requestBuilder.addTarget(imageReader.getSurface());
            // The null handler makes session callbacks run on the calling thread's looper.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()), sessionStateCallback, null);
        } catch (CameraAccessException e) {
            LogUtil.e(TAG, "Failed to start camera session:" + e.getMessage());
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "Failed to start camera session:" + e.getMessage());
        } catch (Exception e) {
            LogUtil.e(TAG, "Failed to start camera session:" + e.getMessage());
        }
    }

    public final boolean openDevice() {
        try {
            // Opening is asynchronous: true only means the request was accepted. The result
            // arrives in deviceStateCallback, and other exceptions reach openCamera's catch.
            cameraManager.openCamera(cameraId, deviceStateCallback, null);
        } catch (CameraAccessException e) {
            LogUtil.e(TAG, "Failed to open camera:" + cameraId + ", ex:" + e.getMessage());
            return false;
        }
        return true;
    }

    public void fillPreviewSizes(StreamConfigurationMap streamConfigurationMap) {
        // The lists are cleared first so that reopening the camera does not add duplicate sizes.
        previewSizes.clear();
        android.util.Size[] supportSizeList = streamConfigurationMap.getOutputSizes(SurfaceTexture.class);
        for (android.util.Size size : supportSizeList) {
            previewSizes.add(new CameraDataUtils.CameraSize(size.getWidth(), size.getHeight()));
        }
    }

    /**
     * Collects the JPEG output sizes, the candidates for still pictures.
     */
    public void fillPictureSizes(StreamConfigurationMap streamConfigurationMap) {
        pictureSizes.clear();
        android.util.Size[] supportSizeList = streamConfigurationMap.getOutputSizes(ImageFormat.JPEG);
        for (android.util.Size size : supportSizeList) {
            pictureSizes.add(new CameraDataUtils.CameraSize(size.getWidth(), size.getHeight()));
        }
    }

    public final boolean configurePreviewSize(StreamConfigurationMap streamConfigurationMap) {
        fillPreviewSizes(streamConfigurationMap);
        // Asks CameraUtils for a size near expectWidth x expectHeight with a 0.05 tolerance. This
        // always returns true; openCamera rejects a zero width or height itself.
        previewSize = new CameraDataUtils.CameraSize(CameraUtils.selectPreviewSize(displayRotation, expectWidth, expectHeight, 0.05, previewSizes, resolutionMode));

        return true;
    }

    public final boolean configurePictureSize(StreamConfigurationMap streamConfigurationMap) {
        fillPictureSizes(streamConfigurationMap);
        // A picture size and a single-thread executor are set up only when picture taking is
        // enabled and configured. The size comes from either fixed dimensions or a target ratio,
        // each with a 0.05 tolerance.
        if(takePictureEnabled && takePictureConfig != null) {
            CameraDataUtils.CameraSize size = null;
            if(takePictureConfig.resolutionSetType == TakePictureConfig.ResolutionSetType.SET_RESOLUTION) {
                size = CameraUtils.selectFixedPictureSize(displayRotation, takePictureConfig.width, takePictureConfig.height, pictureSizes, 0.05, false);
            } else {
                size = CameraUtils.selectPictureSizeByRatio(pictureSizes, takePictureConfig.targetRatio, 0.05);
            }
            pictureSize = new CameraDataUtils.CameraSize(size);
            LogUtil.i(TAG, "setPictureSize " + size.width + "x" + size.height);
            pictureExecutor = Executors.newSingleThreadExecutor();
        }
        return true;
    }


    public final void configureFpsRange() {
        Range<Integer>[] list = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (list.length > 0) {
            // Takes the last advertised range as both the reported bounds and the target. An empty
            // list leaves fpsRange and fpsBounds unchanged.
            cameraInfo.fpsBounds[0] = list[list.length - 1].getLower();
            cameraInfo.fpsBounds[1] = list[list.length - 1].getUpper();
            fpsRange = new Range<Integer>(cameraInfo.fpsBounds[0], cameraInfo.fpsBounds[1]);
        }
    }


    public final void configureImageReader() {
        // An earlier reader is closed first, so only one reader and listener stay live.
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }

        // The reader is YUV_420_888 at the preview size and holds up to three images. It must
        // exist before the device opens, because createPreviewSession needs its surface.
        imageReader = ImageReader.newInstance(previewSize.width, previewSize.height, ImageFormat.YUV_420_888, 3);
        imageReader.setOnImageAvailableListener(mOnImageAvailableListener, null);
    }

    public final void updateCameraParams() {
        cameraInfo.sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // A result of -1 leaves the previous display orientation in place.
        int orientation = CameraUtils.getDisplayOrientation(displayRotation, cameraInfo);
        if (orientation != -1) {
            cameraInfo.displayOrientation = orientation;
            LogUtil.i(TAG, "[Camera] mDisplayOrientation=" + cameraInfo.displayOrientation);
        }
        cameraInfo.previewWidth = previewSize.width;
        cameraInfo.previewHeight = previewSize.height;

        LogUtil.i(TAG, "openCamera width:" + cameraInfo.previewWidth + ", height:" + cameraInfo.previewHeight + ", displayRotation:" + displayRotation);
        // At display rotation 0 or 180 a wider-than-tall size is reported swapped. For example,
        // 1920x1080 becomes previewWidth 1080 and previewHeight 1920.
        if (displayRotation == 0 || displayRotation == 180) {
            if (cameraInfo.previewWidth > cameraInfo.previewHeight) {
                cameraInfo.previewWidth = previewSize.height;
                cameraInfo.previewHeight = previewSize.width;
                LogUtil.i(TAG, "landscape view, so switch width with width:" + cameraInfo.previewWidth + ", height:" + cameraInfo.previewHeight + ", displayRotation:" + displayRotation);
            }
        }

        cameraInfo.displayRotation = displayRotation;
        cameraInfo.resolutionMode = resolutionMode;

        // 帧序号自增
        cameraInfo.setFrameIndex(frameCounter.addAndGet(1));
    }


    public void applyRepeatingRequest() {
        try {
            // Without a session this does nothing, and the builder changes wait for the next
            // onConfigured.
            if (captureSession == null) {
                return;
            }
            // The old repeating request is stopped before the builder's current state is sent as
            // the new one.
            captureSession.stopRepeating();
            captureSession.setRepeatingRequest(requestBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refresh the currently applied auto focus mode according to the states in the class.
     */
    public final void applyAutoFocusMode() {
        // The lock is the intrinsic monitor and is reentrant, so calls from onConfigured, which
        // already holds it, do not block.
        synchronized (lock) {
            if (requestBuilder == null) {
                return;
            }
            int[] af_nodes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            // Focus is turned off when no AF modes are listed or OFF is the only one. Otherwise
            // continuous-picture mode is used when pictures are enabled, and continuous-video mode
            // when they are not.
            if (af_nodes == null || af_nodes.length == 0 || (af_nodes.length == 1 && af_nodes[0] == CaptureRequest.CONTROL_AF_MODE_OFF)) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            } else {
                if (takePictureEnabled) {
                    requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                } else {
                    requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                }
            }
            applyRepeatingRequest();
        }
    }

    public final boolean applyFlashMode(CameraDataUtils.FlashMode flashMode, CaptureRequest.Builder builder) {
        synchronized (lock) {
            if (builder == null) {
                return false;
            }

            // Torch is the only case that uses FLASH_MODE. The other cases leave it off and let
            // the AE mode decide when the flash fires.
            switch (flashMode) {
                case FlashOff:
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    break;
                case FlashOn:
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    break;
                case FlashTorch:
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                    break;
                case FlashAuto:
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    break;
                case FlashRedEye:
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE);
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    break;
                default:
                    break;
            }
            // Returns true for every mode once a builder exists, including modes that fall to the
            // default branch unchanged.
            return true;
        }
    }

    @Override
    public long openCamera(CameraDataUtils.CameraOpenParams openParams) {
        ElapsedTimer timer = new ElapsedTimer();
        LogUtil.i(TAG, "[Camera] open camera, expectWidth=" + openParams.width + " expectHeight=" + openParams.height + ", displayRotation=" + openParams.displayRotation + ", resolutionMode=" + openParams.resolutionMode);
        synchronized (lock) {
            // Leftover state is released and checked again; if anything remains, opening stops
            // with -1. The nested release reenters the lock this thread already holds.
            if (cameraDevice != null || imageReader != null) {
                release();
                if (cameraDevice != null || imageReader != null) {
                    LogUtil.e(TAG, "camera already initialized, should release first!");
                    return -1;
                }
            }
            zoom = 0;
            opening.set(false);

            try {
                // The order matters: camera selection, then sizes, then reader and fps range, then
                // opening the device. Each step reads fields set by the one before it.
                if (!selectCamera()) {
                    LogUtil.e(TAG, "can not choose camera by facing!");
                    return -1;
                }

                expectWidth = openParams.width;
                expectHeight = openParams.height;
                displayRotation = openParams.displayRotation;
                resolutionMode = openParams.resolutionMode;

                StreamConfigurationMap streamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (streamConfigurationMap == null) {
                    LogUtil.e(TAG, "Failed to get configuration map: " + cameraId);
                    return -1;
                }

                configurePreviewSize(streamConfigurationMap);
                // A zero-sized result means no usable preview size, and opening stops before a
                // reader or device is created.
                if (previewSize.width == 0 || previewSize.height == 0) {
                    LogUtil.e(TAG, "No preview size for facing:" + cameraInfo.getFacing());
                    return -1;
                }

                configurePictureSize(streamConfigurationMap);
                configureImageReader();
                configureFpsRange();
                if (!openDevice()) {
                    LogUtil.e(TAG, "open camera failed for facing:" + cameraInfo.getFacing());
                    return -1;
                }
                // This runs right after the open request, before onOpened. The parameters and
                // onCameraPreviewParameter describe the chosen sizes, not a device that has
                // opened.
                updateCameraParams();
                LogUtil.i(TAG, "openCamera success!!!, " + cameraInfo.toString());
            } catch (Throwable e) {
                LogUtil.e(TAG, "[exception] openCamera error! " + e);
                cameraDevice = null;
                cameraInfo.state = CameraDataUtils.CameraState.CameraStateClosed;
                ICameraEventCallback eventCallback = eventCallbackRef.get();
                if (eventCallback != null) {
                    eventCallback.onCameraOpenFail(cameraInfo.getFacing(), "Unable to open camera");
                }
                return -1;
            }
        }

        LogUtil.logCost(this, "[camera] open camera2 cost:  " + timer.elapsedMillis());
        ICameraEventCallback eventCallback = eventCallbackRef.get();
        if (eventCallback != null) {
            eventCallback.onCameraPreviewParameter(cameraInfo.getFacing(), cameraInfo);
        }
        // Success returns the frame index that updateCameraParams just advanced, and every failure
        // returns -1.
        return cameraInfo.getFrameIndex();
    }


    public boolean selectCamera() {
        //获取可用相机设备列表
        try {
            int lensFacing = facingToLensId.get(cameraInfo.getFacing());
            String[] ids = cameraManager.getCameraIdList();
            if (ids.length == 0) { // No cameras
                LogUtil.e(TAG, "No camera available");
                return false;
            }
            // Camera ids that fail the index check are skipped, and the first remaining one whose
            // lens matches the requested facing wins. A null LENS_FACING ends the whole search
            // with false.
            for (String id : ids) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                if (!CameraUtils.isCameraIndexMatch(characteristics, cameraIndex)) {
                    continue;
                }
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing == null) {
                    LogUtil.e(TAG, "Unexpected state: LENS_FACING null");
                    return false;
                }
                if (facing == lensFacing) {
                    this.cameraId = id;
                    this.cameraCharacteristics = characteristics;
                    return true;
                }
            }

            // 没有找到和facing相同的摄像头，选取ID列表中的第一个
            this.cameraId = ids[0];
            this.cameraCharacteristics = cameraManager.getCameraCharacteristics(this.cameraId);
            if (!CameraUtils.isCameraIndexMatch(this.cameraCharacteristics, cameraIndex)) {
                return false;
            }
            Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing == null) {
                LogUtil.e(TAG, "Unexpected state: LENS_FACING null");
                return false;
            }

            // Reverse lookup from lens constant to facing. A lens in neither map entry is recorded
            // as FacingBack.
            for (Map.Entry<CameraDataUtils.CameraFacing, Integer> entry : facingToLensId.entrySet()) {
                if (entry.getValue() == facing.intValue()) {
                    cameraInfo.setFacing(entry.getKey());
                    return true;
                }
            }

            cameraInfo.setFacing(CameraDataUtils.CameraFacing.FacingBack);
        } catch (CameraAccessException e) {
            LogUtil.e(TAG, "Failed to get a list of camera devices ex:" + e.getMessage());
            return false;
        }
        return true;
    }

}
