package com.zalsaza.toolbox.gles.utils;

/** A quad's 4 vertices as a triangle strip, each x, y, s, t: a half-size square over the whole texture. */
public class GlCoordinates {
    public static final float[] BASE_VERTICES = {
            -0.5f, -0.5f, 0f, 0f,
            0.5f, -0.5f, 1f, 0f,
            -0.5f, 0.5f, 0f, 1f,
            0.5f, 0.5f, 1f, 1f};

    public static final float[] INITIAL_VERTICES = BASE_VERTICES.clone();
}
