/*
 * Keeps one CameraDominate per camera facing in a concurrent map and routes most camera operations
 * to the instance for the current facing through getDominate, which subclasses implement and which
 * creates instances lazily. Camera events arrive through the ICameraEventCallback methods and are
 * passed on to a listener held only weakly, so a listener that has been collected stops receiving
 * them without error. Changing cameraFacing changes which instance later calls reach; switchCamera
 * flips it, releases every instance, then has the new facing's instance capture and open.
 */
package com.zalsaza.toolbox.camera.core;

import android.content.Context;
import android.graphics.SurfaceTexture;

import com.zalsaza.api.config.TakePictureConfig;
import com.zalsaza.api.config.TakePictureParam;
import com.zalsaza.api.videorecord.CameraDataUtils;
import com.zalsaza.api.videorecord.ITakePictureListener;
import com.zalsaza.toolbox.log.LogUtil;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseCameraDominate implements ICameraEventCallback {
    /**
     * Keyed by cameraFacing.getValue(); getDominate fills it, and releaseDominates releases
     * entries without removing them, so later lookups return the released instances.
     */
    public ConcurrentHashMap<Integer, CameraDominate> dominates = new ConcurrentHashMap<>(0);
    public CameraDataUtils.CameraFacing cameraFacing = CameraDataUtils.CameraFacing.FacingFront;
    /**
     * Starts as a reference to null, so events are dropped until setEventCallback is called.
     */
    public WeakReference<ICameraEventCallback> eventCallback = new WeakReference<>(null);
    public Context context = null;

    @Override
    public void onCameraOpenFail(CameraDataUtils.CameraFacing cameraFacing, String message) {
        // Fetched once into a local so the referent cannot be cleared between the null check and
        // the call.
        ICameraEventCallback hood = eventCallback.get();
        if(hood != null) {
            hood.onCameraOpenFail(cameraFacing, message);
        }
    }

    @Override
    public void onCameraOpenSuccess(CameraDataUtils.CameraFacing cameraFacing) {
        ICameraEventCallback hood = eventCallback.get();
        if(hood != null) {
            hood.onCameraOpenSuccess(cameraFacing);
        }
    }

    @Override
    public void onCameraPreviewParameter(CameraDataUtils.CameraFacing cameraFacing, CameraInfoHolder cameraInfoHolder) {
        ICameraEventCallback hood = eventCallback.get();
        if(hood != null) {
            hood.onCameraPreviewParameter(cameraFacing, cameraInfoHolder);
        }
    }

    @Override
    public void onCameraRelease(CameraDataUtils.CameraFacing cameraFacing) {
        ICameraEventCallback hood = eventCallback.get();
        if(hood != null) {
            hood.onCameraRelease(cameraFacing);
        }
    }
    public abstract void capturePicture(TakePictureConfig uuid);

    public void setEventCallback(ICameraEventCallback eventCallback) {
        // Passing null is allowed and simply stops event forwarding.
        this.eventCallback = new WeakReference<>(eventCallback);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns the dominate for the current camera facing, creating it on first use.
     */
    public abstract CameraDominate getDominate();

    public CameraDataUtils.CameraFacing getCameraFacing() {
        return cameraFacing;
    }


    public void setAutoFocusCallback(ICameraAutoFocusCallback autoFocusCallback) {
        getDominate().setAutoFocusCallback(autoFocusCallback);
    }

    public abstract void configureTakePicture(TakePictureParam pictureParam);

    public int getMaxZoom() {
        return getDominate().getMaxZoom();
    }

    public abstract void setPreviewTexture(SurfaceTexture surfaceTexture);

    public final void releaseDominates() {
        // Iterates the map's weakly consistent view, so an instance added during the loop may or
        // may not be released.
        for(Map.Entry<Integer,CameraDominate> entry : dominates.entrySet()) {
            entry.getValue().release();
        }
    }

    public void setCameraFacing(CameraDataUtils.CameraFacing cameraFacing) {
        this.cameraFacing = cameraFacing;
        LogUtil.info("BaseCameraDominate", "setCameraFacing cameraFacing:"+cameraFacing);
    }

    public void setAwbEnabled(boolean previewMirror) {
        getDominate().setAwbEnabled(previewMirror);
    }

    public int getZoomLevel() {
        return getDominate().getZoomLevel();
    }

    public void setDisplayRotation(int orientation) {
        getDominate().setDisplayRotation(orientation);
    }

    public void toggleCameraFacing() {
        // Only front and back swap; any other facing value is left as it is.
        if(cameraFacing == CameraDataUtils.CameraFacing.FacingFront) {
            cameraFacing = CameraDataUtils.CameraFacing.FacingBack;
        } else if(cameraFacing == CameraDataUtils.CameraFacing.FacingBack) {
            cameraFacing = CameraDataUtils.CameraFacing.FacingFront;
        }
    }

    public void setMirror(boolean recordingMode) {
        getDominate().setMirror(recordingMode);
    }

    public void takePicture(ITakePictureListener takePictureListener) {
        getDominate().takePicture(takePictureListener);
    }

    public void setZoom(int recordingMode) {
        getDominate().setZoom(recordingMode);
    }

    public void focusAtPoint(float x, float y, int rotationDegree, int surfaceWidth, boolean recordingMode) {
        getDominate().focusAtPoint(x, y, rotationDegree, surfaceWidth, recordingMode);
    }

    public long getFrameTimestamp(CameraDataUtils.CameraOpenParams openParams) {
        // Opens the camera for the current facing and returns the long that openCamera yields.
        return getDominate().openCamera(openParams);
    }

    public void resetAutoFocus() {
        getDominate().resetAutoFocus();
    }

    public void setCameraDataCallback(ICameraDataCallback cameraDataCallback) {
        getDominate().startDataCallback(cameraDataCallback);
    }

    public int getCameraCount() {
        return getDominate().getCameraCount();
    }

    public void switchCamera(CameraDataUtils.CameraOpenParams cameraOpen, TakePictureConfig uuid) {
        CameraDominate dominate = getDominate();
        // With one camera or none there is nothing to switch to, so the facing is left untouched.
        if (dominate.getCameraCount() <= 1) {
            LogUtil.e("BaseCameraDominate", "switchCamera failed");
            return;
        }

        // The facing flips before the open check, so if the camera is closed the method returns
        // with the new facing already set and no camera opened.
        toggleCameraFacing();

        // dominate was fetched before the flip, so this checks the camera of the old facing.
        if(dominate.isCameraOpen()) {
            prepareSwitch();
        } else {
            LogUtil.e("BaseCameraDominate", "switchCamera fail : camera is not open");
            return;
        }

        // Runs after the flip and the release, so getDominate resolves to the new facing's
        // instance, created now if that facing has not been used yet.
        capturePicture(uuid);
        getFrameTimestamp(cameraOpen);
    }

    public boolean setFlashMode(CameraDataUtils.FlashMode flashMode) {
        return getDominate().setFlashMode(flashMode);
    }

    /**
     * Subclasses can override to add work before a switch; the default releases every facing's
     * instance.
     */
    public void prepareSwitch() {
        releaseDominates();
    }
}
