/*
 * Holds a video filter's color settings (shader path, contrast, saturation, LUT path and effects)
 * behind accessors, and tries to load the native media library when the class is initialized. A
 * failed load is logged, and a failure whose message matches the ABI mismatch text raises a flag
 * in FilterModel.NativeState.
 */
package com.zalsaza.mediaprocess;

import com.zalsaza.toolbox.log.LogUtil;
import java.util.List;

public class VideoColorFilter implements IVideoFilter {
    public static final String LOG_TAG = "\ufa79";

    static {
        try {
            // The flag is cleared first, so it ends true only when this load attempt fails with
            // the mismatch message.
            FilterModel.NativeState.setAbiMismatch(false);
            System.loadLibrary("ycmedia");
        } catch (UnsatisfiedLinkError e) {
            LogUtil.e(LOG_TAG, "LoadLibrary failed, UnsatisfiedLinkError " + e.getMessage());
            // e_machine 40 is EM_ARM: the native library does not match the running ABI
            if (e.getMessage() != null && !e.getMessage().isEmpty() && e.getMessage().contains("unexpected e_machine: 40")) {
                FilterModel.NativeState.setAbiMismatch(true);
            }
        }
    }

    public String shaderPath;
    public float contrast;
    public float saturation;

    public String name;
    public String label;

    public int level;
    public List<FilterModel.Effect> effects;

    public String getShaderPath() {
        return shaderPath;
    }

    public void setContrast(float constrast) {
        this.contrast = constrast;
    }

    public float getContrast() {
        return contrast;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public float getSaturation() {
        return saturation;
    }

    public List<FilterModel.Effect> getEffects() {
        return effects;
    }

    public void setShaderPath(String path) {
        this.shaderPath = path;
    }

    public String lutPath;

    public String getLutPath() {
        return lutPath;
    }

    public boolean isNeutral() {
        // This is an exact float comparison, where 0.0f and -0.0f both pass but a value like
        // 0.001f does not; shaderPath and effects are not checked.
        if (saturation == 0.0f && contrast == 0.0f && lutPath == null) {
            return true;
        }
        return false;
    }
}
