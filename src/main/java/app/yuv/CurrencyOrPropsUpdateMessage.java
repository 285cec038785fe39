/*
 * Draws one NV12 frame per render2 call as a textured quad. A luma plane followed by an
 * interleaved chroma plane is copied from the caller's array-backed buffer into two GL textures,
 * which the NV12 shader program samples along with the colour-conversion matrix. render2 first
 * runs ensureInit, which creates the program, textures and vertex buffer once. On any size change
 * it then resizes the chroma staging buffer, rewrites the vertex buffer and marks the textures for
 * reallocation. needsTextureAlloc makes uploadPlane either allocate storage or update it in place,
 * and it is cleared once a whole frame has been uploaded.
 */
package app.yuv;

import android.opengl.GLES20;

import com.zalsaza.toolbox.gles.shaders.GLProgramManager;
import com.zalsaza.toolbox.gles.shaders.GLShaders;
import com.zalsaza.toolbox.gles.utils.GlCoordinates;
import com.zalsaza.toolbox.gles.utils.GlDebug;
import com.zalsaza.toolbox.gles.utils.GlTexture;
import com.zalsaza.toolbox.log.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A renderer class that renders nv12 textures.
 */
public class CurrencyOrPropsUpdateMessage extends VideoRenderBase
{
    public static final String TAG = CurrencyOrPropsUpdateMessage.class.getSimpleName();
    //ycbcr texture
    public GlTexture[] planeTextures = new GlTexture[2];
    //vertex coords
    public int vertexBufferId = -1;
    /**
     * A direct, native-order buffer of 16 floats, four per vertex (x, y, s, t). It is the source
     * of every glBufferData call, so whatever it last held is uploaded again when
     * createVertexBuffer runs after release.
     */
    public FloatBuffer vertexBuffer = null;

    /**
     * These sizes are the last ones render2 saw. They start at zero, so the first frame with any
     * non-zero size always takes the size-change path.
     */
    public int frameWidth = 0;
    public int frameHeight = 0;
    public int planeWidth = 0;
    public int planeHeight = 0;
    public int fullRange = 0;

    //color matrix.
    public float[] colorMatrix = new float[9];

    /**
     * Heap staging copy of the chroma plane, holding planeWidth*planeHeight/2 bytes, for example
     * 153600 for a 640x480 plane.
     */
    public ByteBuffer uvBuffer = null;

    public boolean initialized = false;
    /**
     * While true, uploadPlane allocates storage with glTexImage2D rather than overwriting it with
     * glTexSubImage2D. It starts false, but the first sized frame sets it through the size-change
     * path.
     */
    public boolean needsTextureAlloc = false;

    public CurrencyOrPropsUpdateMessage()
    {
        //4 vertices of 4 floats each
        vertexBuffer = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(GlCoordinates.INITIAL_VERTICES).rewind();
        resetMatrices();
    }

    @Override
    public void release()
    {
        super.release();
        deleteVertexBuffer();
        releaseTextures();
        initialized = false;
        // The stored sizes survive release, so a next frame of the same size skips the size-change
        // path. Setting the flag here makes the new textures still get storage allocated.
        needsTextureAlloc = true;
    }

    /**
     * Releases each non-null texture and nulls every slot, so a second call finds nothing to
     * release.
     */
    public final void releaseTextures()
    {
        for (int i = 0; i < planeTextures.length; i++) {
            if (planeTextures[i] != null) {
                planeTextures[i].release();
            }

            planeTextures[i] = null;
        }
    }

    /**
     * The loop runs planeTextures.length times (two) and activates units 0 and 1 from the table
     * before creating each texture.
     */
    public final void createPlaneTextures()
    {
        int[] textures = new int[]{GLES20.GL_TEXTURE0, GLES20.GL_TEXTURE1, GLES20.GL_TEXTURE2};
        for (int i = 0; i < planeTextures.length; i++) {
            GLES20.glActiveTexture(textures[i]);
            planeTextures[i] = new GlTexture();
        }
    }

    /**
     * Binds texId on unit tex, then either allocates width x height texels of glType or overwrites
     * the existing storage, and points sampler shaderVar at unitIdx. When allocating, a width that
     * is not a multiple of 4 sets unpack alignment to 1 so rows are read tightly packed; for
     * example, width 6 gives 6 & 3 = 2. Otherwise the alignment is 4.
     */
    public final void uploadPlane(int width, int height, ByteBuffer plane, int tex, String shaderVar, int unitIdx, int texId, int glType)
    {
        GLES20.glActiveTexture(tex);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
        if (needsTextureAlloc) {
            if ((width & 0x3) != 0)
                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            else
                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, glType, width, height, 0, glType, GLES20.GL_UNSIGNED_BYTE, plane);
        } else {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, glType, GLES20.GL_UNSIGNED_BYTE, plane);
        }
        program.setUniform1i(shaderVar, unitIdx);
    }

    public final void ensureInit()
    {
        // If the NV12 program cannot be obtained, this logs and leaves initialized false, so every
        // render2 call retries and draws nothing meanwhile.
        if (initialized)
            return;
        // On the first call the stored plane sizes are still zero, so this buffer stays empty
        // until render2 reallocates it. After release, the kept sizes give the right length again.
        uvBuffer = ByteBuffer.allocate((planeWidth * planeHeight) >> 1);
        if (programManager == null) {
            programManager = new GLProgramManager();
            ownsProgramManager = true;
        }

        if (program == null) {
            program = programManager.getProgram(GLProgramManager.ProgramType.NV12_PROGRAM);
            if (program == null) {
                LogUtil.error(TAG, "NV12 program init failed");
                return;
            }
        }
        // The textures and vertex buffer exist before initialized is set, which render2 relies on
        // after its check.
        createPlaneTextures();
        createVertexBuffer();
        initialized = true;
    }

    /**
     * Expects width*height luma bytes at the buffer's position, followed by width*height/2
     * interleaved chroma bytes, all in an accessible backing array because the chroma copy reads
     * planes.array(). For 640x480 that is 307200 luma bytes, then 153600 chroma bytes uploaded as
     * a 320x240 luminance-alpha texture of two bytes per texel. The buffer's position is left at
     * the start of the chroma data.
     */
    public final void uploadFrame(int width, int height, ByteBuffer planes)
    {
        uploadPlane(width, height, planes, GLES20.GL_TEXTURE0, "uInputTextureY", 0, planeTextures[0].getTextureId(), GLES20.GL_LUMINANCE);
        //interleaved UV plane follows the Y plane
        planes.position(planes.position() + width * height);
        uvBuffer.put(planes.array(), planes.position(), (width * height) / 2);
        uvBuffer.position(0);
        uploadPlane(width >> 1, height >> 1, uvBuffer, GLES20.GL_TEXTURE1, "uInputTextureUV", 1, planeTextures[1].getTextureId(), GLES20.GL_LUMINANCE_ALPHA);
        needsTextureAlloc = false;
    }

    /**
     * A zero plane size means the plane matches the frame, so render2(640, 480, 0, 0, buf) treats
     * the plane as 640x480.
     */
    public void render2(int frameWidth, int frameHeight, int planeWidth, int planeHeight, ByteBuffer planeBuf)
    {
        ensureInit();
        if (!initialized)
            return;
        GlDebug.checkGlError("nv12 render()");
        if (planeWidth == 0)
            planeWidth = frameWidth;

        if (planeHeight == 0)
            planeHeight = frameHeight;

        if (frameWidth != this.frameWidth
                || frameHeight != this.frameHeight
                || planeWidth != this.planeWidth
                || planeHeight != this.planeHeight) {
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
            this.planeWidth = planeWidth;
            this.planeHeight = planeHeight;
            // updateVertices writes into the vertex buffer that ensureInit created above, so this
            // branch must follow that call.
            uvBuffer = ByteBuffer.allocate((planeWidth * planeHeight) >> 1);
            updateVertices();
            needsTextureAlloc = true;
        }
        setSize(this.planeWidth, this.planeHeight, this.frameWidth, this.frameHeight);
        updateMatrices();

        GLES20.glClearColor(clearRed, clearGreen, clearBlue, clearAlpha);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        program.use();
        // The uniforms, and the sampler uniforms set inside uploadFrame, are all set between
        // program.use() and program.unuse().
        program.setUniformMatrix4fv("uModelViewProjMatrix", 1, false, mvpMatrix);
        program.setUniform1i("uIsFullRange", fullRange);
        program.setUniformMatrix3fv("uColorConversionMatrix", 1, false, colorMatrix);
        GlDebug.checkGlError("setUniformMatrix3fv()");

        //draw vertex buffer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
        // Each vertex is 16 bytes: the position is the first two floats at offset 0 and the
        // texture coordinate is the next two at offset 8.
        GLES20.glVertexAttribPointer(GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue(), 2, GLES20.GL_FLOAT, false, 4 * 4, 0);
        GLES20.glEnableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue());
        GlDebug.checkGlError("glEnableVertexAttribArray()");
        GLES20.glVertexAttribPointer(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue(), 2, GLES20.GL_FLOAT, false, 4 * 4, 2 * 4);
        GLES20.glEnableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue());
        GlDebug.checkGlError("glEnableVertexAttribArray()");

        //upload NV12 data to textures
        uploadFrame(this.planeWidth, this.planeHeight, planeBuf);
        GlDebug.checkGlError("setupTextureData()");

        //draw
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlDebug.checkGlError("glDrawArrays()");

        GLES20.glDisableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue());
        GLES20.glDisableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue());
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        program.unuse();

        // Units 1, 2 and 0 are unbound in that order, ending with unit 0 active.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Logs the stored sizes and 16 floats in four rows, one vertex per row, so vertices must hold
     * at least 16 entries.
     */
    public final void logVertices(float[] vertices)
    {
        String str = String.format("[GLYuvToRgbRenderer] frameSize:%dx%d," + " planeSize:%dx%d,\n" +
                "Vertex =\n" +
                "%.6f, %.6f, %.6f, %.6f\n" +
                "%.6f, %.6f, %.6f, %.6f\n" +
                "%.6f, %.6f, %.6f, %.6f\n" +
                "%.6f, %.6f, %.6f, %.6f\n",
                frameWidth, frameHeight,
                planeWidth, planeHeight,
                vertices[0], vertices[1], vertices[2], vertices[3],
                vertices[4], vertices[5], vertices[6], vertices[7],
                vertices[8], vertices[9], vertices[10], vertices[11],
                vertices[12], vertices[13], vertices[14], vertices[15]);
        LogUtil.info(TAG, str);
    }

    /**
     * Does nothing while the id is -1 and resets it to -1 after deleting, so repeated calls delete
     * the buffer only once.
     */
    public final void deleteVertexBuffer()
    {
        if (vertexBufferId != -1) {
            int[] buffers = new int[1];
            buffers[0] = vertexBufferId;
            GLES20.glDeleteBuffers(1, buffers, 0);
            vertexBufferId = -1;
        }
    }

    /**
     * Fills a new buffer with the 64 bytes currently in vertexBuffer and leaves GL_ARRAY_BUFFER
     * unbound.
     */
    public final void createVertexBuffer()
    {
        int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        vertexBufferId = buffers[0];
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 64, vertexBuffer, GLES20.GL_STATIC_DRAW);
        GlDebug.checkGlError("glBufferData()");
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Loads BASE_VERTICES unchanged and uploads them again, so this class's vertex data never
     * depends on the frame or plane sizes. The clone is used only for logging.
     */
    public final void updateVertices()
    {
        float[] vertices = GlCoordinates.BASE_VERTICES.clone();
        vertexBuffer.put(GlCoordinates.BASE_VERTICES).rewind();

        //update vertex buffer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 64, vertexBuffer, GLES20.GL_STATIC_DRAW);
        GlDebug.checkGlError("glBufferData()");
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        logVertices(vertices);
    }

    /**
     * Keeps the caller's array itself rather than a copy, so later edits to it appear at the next
     * render. It must hold 9 floats for the 3x3 uniform.
     */
    public void setColorConversion(int fullrange, float[] ycbcrmaxtirx)
    {
        fullRange = fullrange;
        colorMatrix = ycbcrmaxtirx;
    }
}
