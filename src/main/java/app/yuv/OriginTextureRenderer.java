/*
 * Draws one texture with geometry and matrices supplied by the caller, picking the 2D or
 * external-OES program from the inherited texture target. It neither sets a viewport nor computes
 * matrices, so the caller owns both. When clear is true, it first fills the target with the
 * inherited clear color.
 */
package app.yuv;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.zalsaza.toolbox.gles.shaders.GLProgramManager;
import com.zalsaza.toolbox.gles.shaders.GLShaders;

import java.nio.FloatBuffer;

public class OriginTextureRenderer extends RendererBase {

    /**
     * A program is fetched again whenever the target flag is set. A target other than the two
     * handled leaves program as it was, and a null program makes draw a no-op.
     */
    public final void ensureProgram() {
        if (programManager == null) {
            programManager = new GLProgramManager();
            ownsProgramManager = true;
        }

        if (program == null || textureTargetChanged) {
            switch (textureTarget) {
                case GLES20.GL_TEXTURE_2D:
                    program = programManager.卵(GLProgramManager.ProgramType.ORIGIN_TEXTURE_PROGRAM);
                    break;
                case GLES11Ext.GL_TEXTURE_EXTERNAL_OES:
                    program = programManager.卵(GLProgramManager.ProgramType.ORIGIN_TEXTURE_EXT_PROGRAM);
                    break;
            }
            textureTargetChanged = false;
        }
    }

    /**
     * mvpMatrix and textureMatrix are each read as one 4x4 matrix. vtx and tex need at least four
     * vertices of cmps and cmps2 floats for the triangle strip.
     */
    public void draw(int texture,
                     FloatBuffer vtx, int cmps,
                     FloatBuffer tex, int cmps2,
                     float[] mvpMatrix, float[] textureMatrix,
                     boolean clear) {
        ensureProgram();
        if (program == null) {
            return;
        }
        if (clear) {
            GLES20.glClearColor(clearRed, clearGreen, clearBlue, clearAlpha);
            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
        }

        program.勺();
        program.器("uModelViewProjMatrix", 1, false, mvpMatrix);
        program.器("uTextureMatrix", 1, false, textureMatrix);

        GLES20.glVertexAttribPointer(GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue(), cmps, GLES20.GL_FLOAT, false, 0, vtx);
        GLES20.glEnableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue());

        GLES20.glVertexAttribPointer(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue(), cmps2, GLES20.GL_FLOAT, false, 0, tex);
        GLES20.glEnableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue());

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, texture);
        program.ﵔ("uInputImageTexture", 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Both arrays are disabled and the texture is unbound, so no attribute or texture state
        // carries over to the next draw on the shared context.
        GLES20.glDisableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue());
        GLES20.glDisableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue());
        GLES20.glBindTexture(textureTarget, 0);
        program.ﯠ();
    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * Same as draw with clear set to true.
     */
    public void drawWithClear(int texture,
                              FloatBuffer vtx, int cmps,
                              FloatBuffer tex, int cmps2,
                              float[] mvpMatrix, float[] textureMatrix) {
        draw(texture, vtx, cmps, tex, cmps2, mvpMatrix, textureMatrix, true);
    }


}
