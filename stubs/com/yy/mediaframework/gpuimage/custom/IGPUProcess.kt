// Stand-in for the Thunder RTC SDK's media framework (not available): a GPU step over captured textures.
package com.yy.mediaframework.gpuimage.custom

interface IGPUProcess {
    fun onInit(textureTarget: Int, outputWidth: Int, outputHeight: Int)
    fun onDraw(textureId: Int, textureBuffer: java.nio.FloatBuffer?)
    fun onDestroy()
}
