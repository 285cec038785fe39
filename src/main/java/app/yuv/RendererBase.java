/*
 * Holds GL state for renderers: a program manager with an ownership flag, a program, a texture
 * target with a change flag, and clear-colour components.
 */
package app.yuv;

import android.opengl.GLES20;

import com.zalsaza.toolbox.gles.shaders.GLProgramManager;
import com.zalsaza.toolbox.gles.utils.GlProgram;

public abstract class RendererBase
{
    public GLProgramManager programManager = null;
    public boolean ownsProgramManager = false;
    public GlProgram program = null;
    public boolean ready = false;

    public int textureTarget = GLES20.GL_TEXTURE_2D;
    public boolean textureTargetChanged = false;

    public float clearRed = 0.0f;
    public float clearGreen = 0.0f;
    public float clearBlue = 0.0f;
    public float clearAlpha = 0.0f;

    /**
     * Releases the manager only when ownsProgramManager is set, then nulls it so a repeated
     * release does nothing.
     */
    public void release()
    {
        if (ownsProgramManager && programManager != null) {
            programManager.release();
            programManager = null;
        }
    }

    public void setClearColor(float red, float green, float blue, float alpha)
    {
        clearRed = red;
        clearGreen = green;
        clearBlue = blue;
        clearAlpha = alpha;
    }

    /**
     * Sets textureTargetChanged only on a real change, and this class never clears it.
     */
    public void setTextureTarget(int target)
    {
        if (textureTarget != target) {
            textureTarget = target;
            textureTargetChanged = true;
        }
    }

    public int getTextureTarget()
    {
        return textureTarget;
    }
}
