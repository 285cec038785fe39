package com.zalsaza.toolbox.gles.utils;

import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The full-frame quad as a triangle strip (bottom-left, bottom-right, top-left, top-right):
 * 器 its vertices, centred on the origin with side 1 (the model matrix scales them to the video
 * size), 卵 and ﯠ its texture coordinates, ﵔ the identity texture matrix.
 */
public class ufdc5_2 {
    public static final float[] 卵 = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    public static final FloatBuffer 器 = 滑(new float[]{-0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f});
    public static final FloatBuffer ﯠ = 滑(卵.clone());
    public static final float[] ﵔ = new float[16];

    static {
        Matrix.setIdentityM(ﵔ, 0);
    }

    /** The values in a direct buffer GL can read. */
    public static FloatBuffer 滑(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
