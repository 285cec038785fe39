/*
 * Keeps the input and output sizes plus flip, rotation and fit mode for a video renderer, and
 * turns them into a viewport and an MVP matrix. Each setter sets the inherited ready flag only
 * when its value changes. updateMatrices recomputes only while ready is true and then clears it,
 * so subclasses can call setSize and updateMatrices on every draw at little cost.
 */
package app.yuv;

import android.opengl.Matrix;

import com.zalsaza.toolbox.video.VideoModeUtils;

public abstract class VideoRenderBase extends RendererBase {

    // 模型矩阵，由缩放、旋转、移动组成
    public float[] modelMatrix = new float[16];
    // 投影矩阵
    public float[] projectionMatrix = new float[16];
    // 观察矩阵
    public float[] viewMatrix = new float[16];
    // 最终的转换矩阵
    public float[] mvpMatrix = new float[16];
    // 中间结果矩阵
    private final float[] tempMatrix = new float[16];
    // 输入尺寸
    public int width = 0;
    public int height = 0;
    // 输出（渲染区域）尺寸
    public int viewWidth = 0;
    public int viewHeight = 0;
    // 视频在输出中的区域
    public int viewportX = 0;
    public int viewportY = 0;
    public int viewportWidth = 0;
    public int viewportHeight = 0;
    // 是否垂直翻转
    public boolean flipVertical = false;
    // 是否水平翻转
    public boolean flipHorizontal = false;
    // 旋转角度
    public float rotation = 0;
    // 视频缩放模式（适应、占满）
    public VideoModeUtils.VideoMode videoMode = VideoModeUtils.VideoMode.AspectFit;
    // 是否交换宽高
    public boolean swapSize = false;

    public void setFlipVertical(boolean flipOn) {
        if (flipVertical != flipOn) {
            flipVertical = flipOn;
            ready = true;
        }
    }

    public void setFlipHorizontal(boolean flipOn) {
        if (flipHorizontal != flipOn) {
            flipHorizontal = flipOn;
            ready = true;
        }
    }

    public void setRotation(float rotateInDegrees) {
        if (rotation != rotateInDegrees) {
            rotation = rotateInDegrees;
            ready = true;
        }
    }

    public void setVideoMode(VideoModeUtils.VideoMode mode) {
        if (videoMode != mode) {
            videoMode = mode;
            ready = true;
        }
    }

    public void setSize(int w, int h, int vw, int vh) {
        if (width != w || height != h || viewWidth != vw || viewHeight != vh) {
            width = w;
            height = h;
            viewWidth = vw;
            viewHeight = vh;
            ready = true;
        }
    }

    public void invalidate() {
        ready = true;
    }

    public void updateMatrices() {
        if (ready) {
            VideoModeUtils.uf97a_2 spec;
            // Only exactly 90 or 270 swap the input sides; -90 or 450, for instance, keep the
            // original order.
            if (swapSize && (rotation == 90.0f || rotation == 270.0f)) {
                spec = VideoModeUtils.滑(height, width, viewWidth, viewHeight, videoMode);
            } else {
                spec = VideoModeUtils.滑(width, height, viewWidth, viewHeight, videoMode);
            }
            viewportX = spec.卵;
            viewportY = spec.ﴯ;
            viewportWidth = spec.滑;
            viewportHeight = spec.ﶻ;

            Matrix.setIdentityM(viewMatrix, 0);
            Matrix.setIdentityM(projectionMatrix, 0);
            Matrix.setIdentityM(modelMatrix, 0);

            Matrix.setLookAtM(viewMatrix, 0,
                    0.0f, 0.0f, 1.0f,// 眼睛的位置(0,0,1)
                    0.0f, 0.0f, 0.0f,// 看的点为原点
                    0.0f, 1.0f, 0.0f);// 头顶的方向

            // 以宽度占满视窗为例，width = 1920, height = 1080, view_w = 720, view_h = 1280
            // 则正交投影的范围从 left = 0 to right = 1920, bottom = 0 to top = 1080
            Matrix.orthoM(projectionMatrix, 0, 0, width, 0, height, -2, 2);

            // width / 2 is integer division done before the float conversion, so a width of 1921
            // centres at 960, not 960.5.
            Matrix.translateM(modelMatrix, 0, width / 2, height / 2, 0);

            // android.opengl.Matrix post-multiplies, so a vertex is flipped and rotated first,
            // then scaled by width and height, then translated. The rotation therefore happens
            // before the non-uniform scale.
            Matrix.scaleM(modelMatrix, 0, width, height, 1.0f);

            if (rotation != 0.0f) {
                Matrix.rotateM(modelMatrix, 0, rotation, 0, 0, 1.0f);
            }
            if (flipVertical) {
                // A 180-degree turn about the x axis negates y and z, mirroring the image
                // vertically.
                Matrix.rotateM(modelMatrix, 0, 180, 1.0f, 0.0f, 0.0f);
            }
            if (flipHorizontal) {
                Matrix.rotateM(modelMatrix, 0, 180, 0.0f, 1.0f, 0.0f);
            }

            // mvp is projection times model times view, so the look-at view acts on a vertex
            // first. With the eye at z = 1, it shifts z to -1, inside the -2..2 ortho depth range.
            Matrix.multiplyMM(tempMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
            Matrix.multiplyMM(mvpMatrix, 0, tempMatrix, 0, viewMatrix, 0);

            ready = false;
        }
    }

    /**
     * Leaves mvpMatrix and ready untouched, so mvpMatrix stays as it was, all zeros on a new
     * object, until updateMatrices next recomputes.
     */
    public void resetMatrices() {
        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.setIdentityM(projectionMatrix, 0);
        Matrix.setIdentityM(modelMatrix, 0);
    }

    /**
     * @param swapSize 当输出尺寸与输入尺寸的宽高不同时而旋转90/270度时，是否将输入的宽高交换
     */
    public void setSwapSize(boolean swapSize) {
        // Unlike the other setters, this does not set ready. The new value is used only after
        // another change or invalidate() makes updateMatrices recompute.
        this.swapSize = swapSize;
    }
}
