package com.zalsaza.toolbox.camera.core;

import android.hardware.Camera;

import com.zalsaza.api.videorecord.CameraDataUtils;

/**
 * What is known about the open camera. reset() clears what an open fills in; the facing and the
 * mirror setting stay.
 */
public class CameraInfoHolder {
    public CameraDataUtils.CameraFacing facing = CameraDataUtils.CameraFacing.FacingFront;
    public CameraDataUtils.CameraState state = CameraDataUtils.CameraState.CameraStateClosed;
    public boolean mirror = false;
    public int previewWidth;
    public int previewHeight;
    /** Degrees the preview is turned to show upright. */
    public int displayOrientation;
    /** Camera1: the sensor orientation pictures are taken at. */
    public int orientation;
    public int rotation;
    public int sensorOrientation;
    public int displayRotation;
    public int resolutionMode;
    public int[] fpsBounds = new int[2];
    private long openId;
    private long frameIndex;

    public CameraDataUtils.CameraFacing getFacing() {
        return facing;
    }

    public void setFacing(CameraDataUtils.CameraFacing facing) {
        this.facing = facing;
    }

    public long getOpenId() {
        return openId;
    }

    public void setOpenId(long openId) {
        this.openId = openId;
    }

    public long getFrameIndex() {
        return frameIndex;
    }

    public void setFrameIndex(long frameIndex) {
        this.frameIndex = frameIndex;
    }

    /** Takes the preview size the camera was set to. */
    public void updateFromParameters(Camera.Parameters params) {
        Camera.Size size = params.getPreviewSize();
        if (size != null) {
            previewWidth = size.width;
            previewHeight = size.height;
        }
    }

    public void reset() {
        state = CameraDataUtils.CameraState.CameraStateClosed;
        previewWidth = 0;
        previewHeight = 0;
        displayOrientation = 0;
        orientation = 0;
        rotation = 0;
        sensorOrientation = 0;
        displayRotation = 0;
        fpsBounds = new int[2];
    }

    @Override
    public String toString() {
        return "CameraInfoHolder{facing=" + facing + ", state=" + state + ", preview=" + previewWidth + "x" + previewHeight
                + ", displayOrientation=" + displayOrientation + ", orientation=" + orientation + ", sensorOrientation=" + sensorOrientation
                + ", rotation=" + rotation + ", mirror=" + mirror + ", openId=" + openId + ", frameIndex=" + frameIndex + "}";
    }
}
