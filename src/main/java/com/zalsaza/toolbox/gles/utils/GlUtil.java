package com.zalsaza.toolbox.gles.utils;

import android.opengl.GLES20;

import com.zalsaza.toolbox.log.LogUtil;

/** GL checks. */
public class GlUtil {
    /** Logs any pending GL error with the operation it followed; true when there was one. */
    public static boolean checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            LogUtil.e("GlUtil", op + ": glError 0x" + Integer.toHexString(error));
            return true;
        }
        return false;
    }

    /** A new texture of the target, linear and clamped. */
    public static int createTexture(int target) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(target, ids[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(target, 0);
        return ids[0];
    }
}
