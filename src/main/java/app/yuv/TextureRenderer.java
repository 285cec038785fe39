/*
 * Draws a texture through the inherited matrix pipeline, optionally restricted to a crop
 * rectangle. setCrop turns a crop into eight texture coordinates and a buffer, and when the crop
 * origin is off zero it also sets flipped. With flipped set, draw uses that buffer and treats the
 * input as view-sized; without it, draw uses the shared full-frame coordinates.
 */
package app.yuv;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.zalsaza.toolbox.gles.shaders.GLProgramManager;
import com.zalsaza.toolbox.gles.shaders.GLShaders;
import com.zalsaza.toolbox.gles.utils.ufdc5_2;

import java.nio.FloatBuffer;

public class TextureRenderer extends VideoRenderBase {

    /**
     * Last crop passed to setCrop, kept only to detect a change.
     */
    public int cropX = 0;
    public int cropY = 0;
    public int cropWidth = 0;
    public int cropHeight = 0;
    /**
     * Set only by setCrop, and only in the same step that builds texCoordBuffer; setCrop never
     * clears it.
     */
    public boolean flipped = false;

    public FloatBuffer texCoordBuffer = null;
    /**
     * A copy, so setCrop's writes leave the shared default coordinates untouched.
     */
    public float[] texCoords = ufdc5_2.卵.clone();

    public TextureRenderer() {
        resetMatrices();
    }

    public final void ensureProgram() {
        if (programManager == null) {
            programManager = new GLProgramManager();
            ownsProgramManager = true;
        }

        if (program == null || textureTargetChanged) {
            switch (textureTarget) {
                case GLES20.GL_TEXTURE_2D:
                    program = programManager.卵(GLProgramManager.ProgramType.MVP_TEXTURE_PROGRAM);
                    break;
                case GLES11Ext.GL_TEXTURE_EXTERNAL_OES:
                    program = programManager.卵(GLProgramManager.ProgramType.MVP_TEXTURE_EXT_PROGRAM);
                    break;
            }
            textureTargetChanged = false;
        }
    }

    public void draw(int texture, float[] texTransform, int width, int height, int viewWidth, int viewHeight, boolean doclear) {
        ensureProgram();
        if (program == null) {
            return;
        }
        // With flipped set, the input size equals the view size, so the crop region's own aspect
        // ratio plays no part in the viewport or the projection.
        if (flipped) {
            setSize(viewWidth, viewHeight, viewWidth, viewHeight);
        } else {
            setSize(width, height, viewWidth, viewHeight);
        }
        updateMatrices();

        GLES20.glViewport(viewportX, viewportY, viewportWidth, viewportHeight);
        if (doclear) {
            GLES20.glClearColor(clearRed, clearGreen, clearBlue, clearAlpha);
            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
        }

        program.勺();
        program.器("uModelViewProjMatrix", 1, false, mvpMatrix);
        program.器("uTextureMatrix", 1, false, texTransform);

        GLES20.glVertexAttribPointer(GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue(), 2, GLES20.GL_FLOAT, false, 0, ufdc5_2.器);
        GLES20.glEnableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue());
        if (flipped) {
            GLES20.glVertexAttribPointer(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue(), 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        } else {
            GLES20.glVertexAttribPointer(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue(), 2, GLES20.GL_FLOAT, false, 0, ufdc5_2.ﯠ);
        }
        GLES20.glEnableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue());

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, texture);
        program.ﵔ("uInputImageTexture", 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue());
        GLES20.glDisableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue());
        GLES20.glBindTexture(textureTarget, 0);
        program.ﯠ();
    }

    /**
     * Only the crop rectangle is compared, so a changed width or height with the same crop does
     * not recompute. Example: 1920x1080 with crop (100, 50, 800, 600) gives [0] = 100/1920 ≈
     * 0.052, [1] = 430/1080 ≈ 0.398, [2] = 900/1920 = 0.469, [5] = 1030/1080 ≈ 0.954. A zero width
     * or height yields Infinity or NaN.
     */
    public void setCrop(int cropx, int cropy, int cropwidth, int cropheight, int width, int height) {
        if (cropX != cropx || cropY != cropy || cropWidth != cropwidth || cropHeight != cropheight) {
            // A crop at origin (0, 0) still updates the coordinates and buffer but does not set
            // flipped. draw therefore keeps the full-frame coordinates unless flipped was already
            // true.
            if (cropx != 0 || cropy != 0) {
                flipped = true;
            }
            cropX = cropx;
            cropY = cropy;
            cropWidth = cropwidth;
            cropHeight = cropheight;

            // Vertices run lower-left, lower-right, upper-left, upper-right, the order a
            // four-vertex triangle strip needs to cover one quad.
            texCoords[0] = (float) cropx / (float) width;
            // Crop y counts down from the top while texture v counts up from the bottom, so the
            // crop's lower edge lies at height minus cropy minus cropheight.
            texCoords[1] = (float) (height - cropheight - cropy) / (float) height;

            texCoords[2] = (float) (cropwidth + cropx) / (float) width;
            texCoords[3] = texCoords[1];

            texCoords[4] = texCoords[0];
            texCoords[5] = (float) (height - cropy) / (float) height;

            texCoords[6] = texCoords[2];
            texCoords[7] = texCoords[5];

            // A fresh buffer is built from texCoords on every change, and draw reads it only when
            // flipped is set.
            texCoordBuffer = ufdc5_2.滑(texCoords);
        }
    }

    @Override
    public void release() {
        super.release();
    }

    public void drawWithClear(int texture, float[] texTransform, int width, int height, int viewWidth, int viewHeight) {
        draw(texture, texTransform, width, height, viewWidth, viewHeight, true);
    }
}
