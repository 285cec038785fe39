package com.zalsaza.toolbox.gles.utils;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/** A texture a decoder or camera renders into: external OES, or 2D when oes is false. */
public class ExternalTexture {
    private int textureId;

    public ExternalTexture(boolean oes) {
        textureId = GlUtil.createTexture(oes ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D);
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
