package com.zalsaza.toolbox.gles.utils;

import android.opengl.GLES20;

/** A 2D texture of the current GL context, linear and clamped, made on the active texture unit. */
public class GlTexture {
    private int textureId;

    public GlTexture() {
        textureId = GlUtil.createTexture(GLES20.GL_TEXTURE_2D);
    }

    public int getTextureId() {
        return textureId;
    }

    public void release() {
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
    }
}
