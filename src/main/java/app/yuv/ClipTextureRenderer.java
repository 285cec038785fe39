/*
 * Draws one texture into a sub-rectangle of the output, passing four clip values to the shader.
 * Each draw fetches or reuses a GL program, updates the inherited size state and matrices, and
 * sets the viewport from them. It then binds uniforms, attributes and the texture, draws a
 * four-vertex strip and unbinds again. setClip only stores values, and they take effect at the
 * next draw.
 */
package app.yuv;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.zalsaza.toolbox.gles.shaders.GLProgramManager;
import com.zalsaza.toolbox.gles.shaders.GLShaders;
import com.zalsaza.toolbox.gles.utils.ufdc5_2;

public class ClipTextureRenderer extends VideoRenderBase {

    public static final String TAG = OriginTextureRenderer.class.getSimpleName();

    public float clipBottom = 0.0f;
    public float clipTop = 0.0f;
    public float clipLeft = 0.0f;
    public float clipRight = 0.0f;

    public ClipTextureRenderer() {
        resetMatrices();
    }

    /**
     * The changed flag is cleared even when the target is neither TEXTURE_2D nor EXTERNAL_OES. In
     * that case program stays as it was, null on a first call, and draw then returns without
     * drawing.
     */
    public final void ensureProgram() {
        if (programManager == null) {
            programManager = new GLProgramManager();
            ownsProgramManager = true;
        }

        if (program == null || textureTargetChanged) {
            switch (textureTarget) {
                case GLES20.GL_TEXTURE_2D:
                    program = programManager.卵(GLProgramManager.ProgramType.CLIP_TEXTURE_FRAGMENT_PROGRAM);
                    break;
                case GLES11Ext.GL_TEXTURE_EXTERNAL_OES:
                    program = programManager.卵(GLProgramManager.ProgramType.CLIP_TEXTURE_FRAGMENT_EXT_PROGRAM);
                    break;
            }
            textureTargetChanged = false;
        }
    }

    /**
     * setSize marks the matrices stale only when one of the four sizes differs from the last call,
     * so updateMatrices recomputes the viewport and MVP only then and reuses them otherwise.
     */
    public void draw(int texture, float[] texMatrix, int width, int height, int vwidth, int vheight, boolean clear) {
        ensureProgram();
        if (program == null) {
            return;
        }

        setSize(width, height, vwidth, vheight);
        updateMatrices();

        GLES20.glViewport(viewportX, viewportY, viewportWidth, viewportHeight);
        if (clear) {
            GLES20.glClearColor(clearRed, clearGreen, clearBlue, clearAlpha);
            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
        }

        program.勺();
        program.器("uModelViewProjMatrix", 1, false, mvpMatrix);
        program.器("uTextureMatrix", 1, false, texMatrix);

        GLES20.glVertexAttribPointer(GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue(), 2, GLES20.GL_FLOAT, false, 0, ufdc5_2.器);
        GLES20.glEnableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue());

        GLES20.glVertexAttribPointer(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue(), 2, GLES20.GL_FLOAT, false, 0, ufdc5_2.ﯠ);
        GLES20.glEnableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue());

        // The clip uniforms are sent on every draw from the stored fields, so setClip makes no GL
        // calls and can run without a current context.
        program.ﺻ("uClipBottom", clipBottom);
        program.ﺻ("uClipLeft", clipLeft);
        program.ﺻ("uClipRight", clipRight);
        program.ﺻ("uClipTop", clipTop);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, texture);
        program.ﵔ("uInputImageTexture", 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Both attribute arrays are disabled and the texture is unbound from unit 0, so the next
        // renderer on this context starts from cleared state.
        GLES20.glDisableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue());
        GLES20.glDisableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue());
        GLES20.glBindTexture(textureTarget, 0);
        program.ﯠ();
    }

    public void setClip(float bottom, float top, float left, float right) {
        clipBottom = bottom;
        clipLeft = left;
        clipTop = top;
        clipRight = right;
    }

    @Override
    public void release() {
        super.release();
    }

    public void drawWithClear(int texture, float[] texMatrix, int width, int height, int vwidth, int vheight) {
        draw(texture, texMatrix, width, height, vwidth, vheight, true);
    }
}
