package com.zalsaza.toolbox.camera.core;

import com.zalsaza.api.videorecord.CameraDataUtils;

/** Receives each preview frame; data is only valid during the call. */
public interface ICameraDataCallback {
    void onCameraData(byte[] data, CameraDataUtils.CameraDataFormat format);
}
