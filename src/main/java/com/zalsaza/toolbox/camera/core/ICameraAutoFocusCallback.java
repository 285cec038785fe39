package com.zalsaza.toolbox.camera.core;

/** Told when a focus pass ends. */
public interface ICameraAutoFocusCallback {
    void onAutoFocus(boolean success);
}
