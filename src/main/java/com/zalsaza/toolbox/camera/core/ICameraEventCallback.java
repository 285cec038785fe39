/*
 * Receives camera lifecycle events, each tagged with the facing it concerns; BaseCameraDominate
 * both implements it and forwards each event to another implementation.
 */
package com.zalsaza.toolbox.camera.core;

import com.zalsaza.api.videorecord.CameraDataUtils;

public interface ICameraEventCallback {
    void onCameraOpenFail(CameraDataUtils.CameraFacing cameraFacing, String message);
    void onCameraOpenSuccess(CameraDataUtils.CameraFacing cameraFacing);
    void onCameraPreviewParameter(CameraDataUtils.CameraFacing cameraFacing, CameraInfoHolder cameraInfoHolder);
    void onCameraRelease(CameraDataUtils.CameraFacing cameraFacing);
}
