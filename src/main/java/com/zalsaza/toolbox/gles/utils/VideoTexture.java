/*
 * Allocates an empty width x height RGBA texture and attaches it as colour attachment 0 of a new
 * framebuffer, so draws made while that framebuffer is bound land in the texture. The constructor
 * needs a current GL context and leaves both objects unbound. release deletes them and zeroes
 * their ids, so repeat calls do nothing.
 */
package com.zalsaza.toolbox.gles.utils;

import android.opengl.GLES20;

/** A width x height RGBA texture with a framebuffer to draw decoded frames into. */
public class VideoTexture {
    public final int width;
    public final int height;
    public int textureId;
    public int framebufferId;

    public VideoTexture(int width, int height) {
        this.width = width;
        this.height = height;
        textureId = GlUtil.createTexture(GLES20.GL_TEXTURE_2D);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Null data reserves the storage without uploading any pixels.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        framebufferId = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void release() {
        if (framebufferId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebufferId}, 0);
            framebufferId = 0;
        }
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
    }
}
