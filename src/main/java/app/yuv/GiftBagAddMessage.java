/*
 * Draws one I420 frame per render call as a textured quad. Three consecutive planes are copied
 * from the caller's buffer into direct staging buffers: luma, then two chroma planes each a
 * quarter of its size. They are uploaded as three luminance textures for the YUV shader program
 * and its colour-conversion matrix. render runs ensureInit once, then on any size change stores
 * the sizes, rebuilds the quad with texture coordinates scaled by the frame-to-plane ratio and
 * marks the textures for reallocation. uploadPlane allocates or updates in place according to
 * needsTextureAlloc, which is cleared only after all three planes upload.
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
 * A renderer class that renders YCbCr textures.
 */
public class GiftBagAddMessage extends VideoRenderBase
{
    public static final String TAG = "\ufd16";
    //ycbcr texture
    public GlTexture[] planeTextures = new GlTexture[3];
    //vertex coords
    public int vertexBufferId = -1;
    /**
     * Holds 16 floats, four per vertex (x, y, s, t). It is the source of every glBufferData call,
     * so a buffer recreated after release gets the last computed quad.
     */
    public FloatBuffer vertexBuffer = null;

    /**
     * These sizes start at zero, so the first frame with a non-zero size takes render's
     * size-change path.
     */
    public int frameWidth = 0;
    public int frameHeight = 0;
    public int planeWidth = 0;
    public int planeHeight = 0;
    public int fullRange = 0;

    //color matrix.
    public float[] colorMatrix = new float[9];

    /**
     * Direct staging buffers for the three planes. They are reallocated only when the luma buffer
     * is too small, so they grow but never shrink.
     */
    public ByteBuffer[] planeBuffers = null;

    public boolean initialized = false;
    public boolean needsTextureAlloc = false;

    public GiftBagAddMessage()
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
        needsTextureAlloc = true;
    }

    /**
     * Writes only the positions, at offsets 0, 4, 8 and 12, giving the corners (-0.5,-0.5),
     * (0.5,-0.5), (-0.5,0.5), (0.5,0.5) in triangle-strip order.
     */
    public void setDefaultVertices(float[] vertices)
    {
        vertices[0] = -0.5f;
        vertices[1] = -0.5f;
        vertices[4] = 0.5f;
        vertices[5] = -0.5f;
        vertices[8] = -0.5f;
        vertices[9] = 0.5f;
        vertices[12] = 0.5f;
        vertices[13] = 0.5f;
    }

    public final void releaseTextures()
    {
        for (int i = 0; i < planeTextures.length; i++) {
            if (planeTextures[i] != null) {
                planeTextures[i].release();
            }

            planeTextures[i] = null;
        }
    }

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
     * Fills only the texture coordinates, at offsets 2, 6, 10 and 14, so each plane is sampled up
     * to dx = frameWidth/planeWidth across and dy likewise down, both floored to two decimals. A
     * 1280-wide frame in a 1344-wide plane gives 0.95238, which becomes 0.95. Because the value is
     * floored, it never exceeds the ratio.
     */
    public void fillMvpMatrix(float[] vertices)
    {
        float dx = (float) frameWidth / planeWidth;
        float dy = (float) frameHeight / planeHeight;

        dx = (float) Math.floor(dx * 100.0) / 100;
        dy = (float) Math.floor(dy * 100.0) / 100;

        vertices[2] = 0.0f;
        vertices[3] = 0.0f;
        vertices[6] = dx;
        vertices[7] = 0.0f;
        vertices[10] = 0.0f;
        vertices[11] = dy;
        vertices[14] = dx;
        vertices[15] = dy;
    }

    public final void ensureInit()
    {
        if (initialized)
            return;

        // A manager is created only when none was supplied, and ownsProgramManager records that it
        // was made here.
        if (programManager == null) {
            programManager = new GLProgramManager();
            ownsProgramManager = true;
        }

        if (program == null) {
            program = programManager.getProgram(GLProgramManager.ProgramType.YUV_PROGRAM);
            // On failure initialized stays false, so every render call retries and draws nothing
            // meanwhile.
            if (program == null) {
                LogUtil.error(TAG, "I420 program init failed");
                return;
            }
        }

        createPlaneTextures();
        createVertexBuffer();
        initialized = true;
    }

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
     * Both puts write BASE_VERTICES.length floats from index 0, so the second fully overwrites the
     * first. The uploaded quad is the computed coordinates plus the fixed positions.
     */
    public final void updateVertices()
    {
        float[] vertices = new float[GlCoordinates.BASE_VERTICES.length];
        vertexBuffer.put(GlCoordinates.BASE_VERTICES).rewind();
        fillMvpMatrix(vertices);
        setDefaultVertices(vertices);
        vertexBuffer.put(vertices).rewind();

        //update vertex buffer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 64, vertexBuffer, GLES20.GL_STATIC_DRAW);
        GlDebug.checkGlError("glBufferData()");
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        logVertices(vertices);
    }

    /**
     * A zero plane size means the plane matches the frame, which also makes both coordinate ratios
     * 1.0.
     */
    public void render(int frameWidth, int frameHeight, int planeWidth, int planeHeight, ByteBuffer planeBuf)
    {
        ensureInit();
        if (!initialized)
            return;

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

            LogUtil.debug(this, " GLYuvToRgbRenderer mWidth:" + this.frameWidth +
                    ", mHeight:" + this.frameHeight +
                    ", mPlanWidth:" + this.planeWidth +
                    ", mPlanHeight:" + this.planeHeight);
            // updateVertices writes into the vertex buffer that ensureInit created, so this branch
            // must follow that call.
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

        //upload I420 data to textures
        uploadFrame(this.planeWidth, this.planeHeight, planeBuf);
        GlDebug.checkGlError("setupTextureData()");

        //draw
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlDebug.checkGlError("glDrawArrays()");

        GLES20.glDisableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue());
        GLES20.glDisableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue());
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        program.unuse();

        // Unbinds units 1, 2 and 0 in that order, ending with unit 0 active.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Keeps the caller's array itself, so later edits appear at the next render. It must hold 9
     * floats.
     */
    public void setColorConversion(int fullrange, float[] ycbcrmaxtirx)
    {
        fullRange = fullrange;
        colorMatrix = ycbcrmaxtirx;
    }

    public final void createPlaneTextures()
    {
        int[] textures = new int[]{GLES20.GL_TEXTURE0, GLES20.GL_TEXTURE1, GLES20.GL_TEXTURE2};
        for (int i = 0; i < planeTextures.length; i++) {
            GLES20.glActiveTexture(textures[i]);
            planeTextures[i] = new GlTexture();
        }
    }

    /**
     * Needs at least width*height*3/2 bytes from the buffer's position; otherwise it returns
     * without uploading. For 640x480 that is 307200 luma bytes and 76800 per chroma plane, 460800
     * in all. Each plane is cut out by setting the limit to position plus plane size and
     * bulk-copying, which moves the position to the next plane. The caller's buffer ends with its
     * position and limit at the end of the V plane.
     */
    public final void uploadFrame(int width, int height, ByteBuffer planes)
    {
        try {
            int fssize = width * height;
            int ysize = fssize >> 2;
            if (planes.remaining() < (fssize * 3 / 2)) {
                return;
            }

            //Y plane
            planes.limit(planes.position() + fssize);
            if (planeBuffers == null || planeBuffers[0].capacity() < fssize) {
                planeBuffers = new ByteBuffer[3];
                planeBuffers[0] = ByteBuffer.allocateDirect(fssize).order(ByteOrder.nativeOrder());
                planeBuffers[1] = ByteBuffer.allocateDirect(ysize).order(ByteOrder.nativeOrder());
                planeBuffers[2] = ByteBuffer.allocateDirect(ysize).order(ByteOrder.nativeOrder());
            }
            planeBuffers[0].clear();
            planeBuffers[0].put(planes);
            planeBuffers[0].rewind();

            //U plane
            planes.limit(planes.position() + ysize);
            planeBuffers[1].clear();
            planeBuffers[1].put(planes);
            planeBuffers[1].rewind();

            //V plane
            planes.limit(planes.position() + ysize);
            planeBuffers[2].clear();
            planeBuffers[2].put(planes);
            planeBuffers[2].rewind();

            //plane0
            uploadPlane(width, height, planeBuffers[0], GLES20.GL_TEXTURE0, "uInputTextureY", 0, planeTextures[0].getTextureId());

            //plane1
            uploadPlane(width >> 1, height >> 1, planeBuffers[1], GLES20.GL_TEXTURE1, "uInputTextureU", 1, planeTextures[1].getTextureId());

            //plane2
            uploadPlane(width >> 1, height >> 1, planeBuffers[2], GLES20.GL_TEXTURE2, "uInputTextureV", 2, planeTextures[2].getTextureId());

            needsTextureAlloc = false;
        } catch (Exception ex) {
            LogUtil.info(TAG, "setupTextureData error:" + ex.getMessage());
        }
    }

    /**
     * Like the NV12 variant, but every plane is GL_LUMINANCE at one byte per texel. For unaligned
     * widths the unpack alignment is set to 1, and only when allocating.
     */
    public final void uploadPlane(int width, int height, ByteBuffer plane, int tex, String shaderVar, int unitIdx, int texId)
    {
        GLES20.glActiveTexture(tex);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);

        if (needsTextureAlloc) {
            if ((width & 0x3) != 0)
                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            else
                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
        } else {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
        }
        program.setUniform1i(shaderVar, unitIdx);
    }
}
