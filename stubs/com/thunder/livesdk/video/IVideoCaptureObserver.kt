// Stand-in for the Thunder RTC SDK (not available): an observer of captured camera frames.
package com.thunder.livesdk.video

interface IVideoCaptureObserver {
    fun onCaptureVideoFrame(width: Int, height: Int, data: ByteArray?, length: Int, imageFormat: Int)
}
