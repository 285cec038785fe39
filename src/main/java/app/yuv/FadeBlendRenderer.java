/*
 * Cross-fades two textures by a tween factor, using caller-supplied vertex and texture-coordinate
 * buffers, a shared fixed texture matrix and no MVP matrix. It sets no viewport, so it draws into
 * whatever viewport is current, and it always clears with the inherited color first.
 */
package app.yuv;

import android.opengl.GLES20;

import com.zalsaza.toolbox.gles.shaders.GLProgramManager;
import com.zalsaza.toolbox.gles.shaders.GLShaders;
import com.zalsaza.toolbox.gles.utils.ufdc5_2;

import java.nio.FloatBuffer;

public class FadeBlendRenderer extends RendererBase {

    public static final String TAG = OriginTextureRenderer.class.getSimpleName();

    /**
     * Unlike the other renderers, the program type does not depend on textureTarget, so the
     * program is fetched once and then reused.
     */
    public final void ensureProgram() {
        if (programManager == null) {
            programManager = new GLProgramManager();
            ownsProgramManager = true;
        }

        if (program == null) {
            program = programManager.卵(GLProgramManager.ProgramType.FADE_BLEND_PROGRAM);
            textureTargetChanged = false;
        }
    }

    public void drawFade(int texture, int texture2, float tweenFactor, FloatBuffer vtx, int cmps, FloatBuffer tex, int cmps2) {
        ensureProgram();
        if (program == null) {
            return;
        }

        GLES20.glClearColor(clearRed, clearGreen, clearBlue, clearAlpha);
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);

        program.勺();
        // cmps and cmps2 give the floats per vertex. Each buffer must hold at least four vertices,
        // since four are drawn as a strip.
        GLES20.glVertexAttribPointer(GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue(), cmps, GLES20.GL_FLOAT, false, 0, vtx);
        GLES20.glEnableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue());

        GLES20.glVertexAttribPointer(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue(), cmps2, GLES20.GL_FLOAT, false, 0, tex);
        GLES20.glEnableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue());

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, texture);
        program.ﵔ("uInputImageTexture", 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(textureTarget, texture2);
        program.ﵔ("uInputImageTexture2", 1);

        program.器("uTextureMatrix", 1, false, ufdc5_2.ﵔ);
        program.ﺻ("uTweenFactor", tweenFactor);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue());
        GLES20.glDisableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue());
        // Unit 1 is still active here, so this unbinds only texture2; texture stays bound on unit
        // 0.
        GLES20.glBindTexture(textureTarget, 0);
        program.ﯠ();
    }

    @Override
    public void release() {
        super.release();
    }

}
