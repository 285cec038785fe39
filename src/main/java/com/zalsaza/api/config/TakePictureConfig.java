package com.zalsaza.api.config;

/** How still pictures are taken: a fixed resolution or a target aspect ratio, and the shutter. */
public class TakePictureConfig {
    public enum ResolutionSetType {
        SET_RESOLUTION,
        SET_RATIO
    }

    public ResolutionSetType resolutionType = ResolutionSetType.SET_RATIO;
    public ResolutionSetType resolutionSetType = ResolutionSetType.SET_RATIO;
    public int width;
    public int height;
    public int resizeMode;
    public float targetRatio;
    public boolean shutterEnabled;
}
