/*
 * Exercises the Camera1-based path through Camera2Dominate, with ShadowCamera given two cameras:
 * id 0 facing back at 90 degrees and id 1 facing front at 270. Every test starts with the front
 * camera opened through getFrameTimestamp for a 480x640 request. Tests then reach the Camera1Impl
 * and its android.hardware.Camera through dominate to check parameters, preview buffers and focus.
 * The listener turns open, preview, release and failure events into text, which the tests compare
 * in order.
 */
package com.zalsaza.toolbox.camera

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.Camera
import com.dorvarex.girgir.StartTest
import com.zalsaza.api.config.TakePictureConfig
import com.zalsaza.api.config.TakePictureParam
import com.zalsaza.api.videorecord.CameraDataUtils.CameraDataFormat
import com.zalsaza.api.videorecord.CameraDataUtils.CameraFacing
import com.zalsaza.api.videorecord.CameraDataUtils.CameraOpenParams
import com.zalsaza.api.videorecord.CameraDataUtils.FlashMode
import com.zalsaza.toolbox.camera.core.Camera1Impl
import com.zalsaza.toolbox.camera.core.Camera2Dominate
import com.zalsaza.toolbox.camera.core.CameraInfoHolder
import com.zalsaza.toolbox.camera.core.ICameraEventCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/** The camera library on the Camera1 API (Camera2Dominate builds Camera1Impl); Robolectric's camera stands in for the device. */
@RunWith(RobolectricTestRunner::class)
class Camera1Test {
    /**
     * Event text in the order the library reported it.
     */
    private val events = mutableListOf<String>()
    private val listener = object : ICameraEventCallback {
        override fun onCameraOpenFail(facing: CameraFacing, message: String) { events += "fail $facing" }
        override fun onCameraOpenSuccess(facing: CameraFacing) { events += "open $facing" }
        override fun onCameraPreviewParameter(facing: CameraFacing, info: CameraInfoHolder) { events += "preview ${info.previewWidth}x${info.previewHeight}" }
        override fun onCameraRelease(facing: CameraFacing) { events += "release $facing" }
    }
    private lateinit var camera: Camera2Dominate

    @Before
    fun openFront() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT; orientation = 270 })
        camera = Camera2Dominate().apply { setContext(StartTest.launch()); setEventCallback(listener) }
        // The front camera is opened through getFrameTimestamp, and the test requires a positive
        // return.
        assertTrue(camera.getFrameTimestamp(params(CameraFacing.FacingFront)) > 0)
    }

    /**
     * A portrait request. The chosen preview is checked below as 480x640 with display orientation
     * 90.
     */
    private fun params(facing: CameraFacing) = CameraOpenParams().apply { expectWidth = 480; expectHeight = 640; this.facing = facing }

    /**
     * Read anew on each call, since switchCamera leaves a different camera object behind dominate.
     */
    private fun impl() = camera.dominate as Camera1Impl

    /** Device capabilities the stand-in camera lacks by default. */
    private fun device(vararg pairs: Pair<String, String>) {
        // Camera.getParameters returns a copy, so keys are set on it and written back through the
        // setter to take effect.
        val c = impl().camera
        c.parameters = c.parameters.apply { pairs.forEach { (k, v) -> set(k, v) } }
    }

    @Test
    fun frontPreviewFramesThenSwitchToBackFramesAndRelease() {
        val info = impl().cameraInfo
        // 640x480 fits the 480x640 portrait view; the sensor at 270 shows upright turned by 90.
        assertEquals(listOf(480, 640, 90), listOf(info.previewWidth, info.previewHeight, info.displayOrientation))
        // Setting the texture starts the front preview.
        camera.setPreviewTexture(SurfaceTexture(1))
        val front = shadowOf(impl().camera)
        assertTrue(front.isPreviewing)

        val frames = mutableListOf<Pair<Int, CameraDataFormat>>()
        camera.setCameraDataCallback { data, format -> frames += data.size to format }
        // Three callback buffers are queued, each sized for NV21 at 480x640: 480*640*3/2 = 460800
        // bytes.
        assertEquals(List(3) { 480 * 640 * 3 / 2 }, front.addedCallbackBuffers.map { it.size })
        // Delivers the first queued buffer as a preview frame, which reaches the data callback
        // with its size and format.
        front.invokePreviewCallback(front.addedCallbackBuffers[0])
        assertEquals(listOf(460800 to CameraDataFormat.CameraDataNV21), frames)

        // The switch releases the front camera and opens id 0, the back one.
        camera.switchCamera(params(CameraFacing.FacingBack), null)
        assertTrue(front.isReleased)
        assertEquals(CameraFacing.FacingBack, camera.cameraFacing)
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        // As the README's example does: the new camera gets the texture and the callback again.
        camera.setPreviewTexture(SurfaceTexture(2))
        camera.setCameraDataCallback { data, format -> frames += data.size to format }
        val back = shadowOf(impl().camera)
        // A back-camera frame reaches the new callback, bringing the count to two.
        back.invokePreviewCallback(back.addedCallbackBuffers[0])
        assertEquals(2, frames.size)
        camera.releaseDominates()
        assertTrue(shadowOf(impl().camera ?: return).isReleased)
        // Each camera reports open, preview, then release, in turn.
        assertEquals(listOf("open FacingFront", "preview 480x640", "release FacingFront", "open FacingBack", "preview 480x640", "release FacingBack"), events)
    }

    @Test
    fun wrappersReachTheirSettings() {
        // Zoom with a max of 30, plus the white-balance lock, so the wrappers below have keys to
        // write.
        device("zoom-supported" to "true", "max-zoom" to "30", "auto-whitebalance-lock-supported" to "true")
        camera.setZoom(50)
        // A zoom of 50 is above the max of 30, so the level reads 30.
        assertEquals(30, camera.zoomLevel)
        assertTrue(camera.setFlashMode(FlashMode.FlashOn))
        // Flash on is accepted, but torch is refused and returns false.
        assertFalse(camera.setFlashMode(FlashMode.FlashTorch))
        camera.setAwbEnabled(false)
        camera.dominate.setExposureCompensation(2)
        val p = impl().camera.parameters
        // Each wrapper's key: zoom 30, flash on, lock true after turning AWB off, exposure
        // compensation 2.
        assertEquals(listOf("30", "on", "true", "2"), listOf(p.get("zoom"), p.flashMode, p.get("auto-whitebalance-lock"), p.get("exposure-compensation")))

        camera.setMirror(true)
        camera.setDisplayRotation(90)
        assertTrue(impl().cameraInfo.mirror)
        // A display rotation of 90 is stored on the impl and as the camera info's rotation.
        assertEquals(listOf(90, 90), listOf(impl().displayRotation, impl().cameraInfo.rotation))
    }

    @Test
    fun aFailedFocusDoesNotBlockTheNextTap() {
        val shadow = shadowOf(impl().camera)
        camera.focusAtPoint(240f, 320f, 480, 640, false)
        // A centre tap on the 480x640 view requests autofocus.
        assertTrue(shadow.hasRequestedAutoFocus())
        // The centre tap meters on the centre of the -1000..1000 camera space.
        assertEquals(Rect(-100, -100, 100, 100), impl().camera.parameters.focusAreas[0].rect)
        // The first focus is still pending, so this corner tap leaves the area unchanged.
        camera.focusAtPoint(0f, 0f, 480, 640, false)
        assertEquals(Rect(-100, -100, 100, 100), impl().camera.parameters.focusAreas[0].rect)

        // Reporting the pending focus as failed lets the next tap through.
        shadow.invokeAutoFocusCallback(false, impl().camera)
        camera.focusAtPoint(0f, 0f, 480, 640, false)
        // The 0,0 corner maps to x -1000, y 1000 on the front camera. A 200-wide area centred
        // there would cross the edge, so it sits at -1000..-800 and 800..1000.
        assertEquals(Rect(-1000, 800, -800, 1000), impl().camera.parameters.focusAreas[0].rect)
    }

    @Test
    fun aFocusWithTheCameraClosedDoesNotBlockTheNextTap() {
        // The impl is taken before release so its focusing flag can still be read afterwards.
        val impl = impl()
        camera.releaseDominates()
        camera.focusAtPoint(0f, 0f, 480, 640, false)
        // With the camera released, the tap must not leave focusing set.
        assertFalse(impl.focusing.get())
    }

    @Test
    fun aPictureIsTakenWithItsSettingsThenTheyAreRestored() {
        // Quality 90 and a 160x120 thumbnail, so the capture's own settings can be told apart from
        // these.
        device("picture-format" to "jpeg", "jpeg-quality" to "90", "jpeg-thumbnail-width" to "160", "jpeg-thumbnail-height" to "120",
            "jpeg-thumbnail-quality" to "90", "jpeg-thumbnail-size-values" to "160x120,0x0")
        val seen = mutableListOf<String>()
        // At the shutter, records the picture size, format and JPEG quality in force during the
        // capture.
        impl().shutterCallback = Camera.ShutterCallback { impl().camera.parameters.run { seen += "${pictureSize.width}x${pictureSize.height} $pictureFormat $jpegQuality" } }
        // A 4:3 target with the shutter on. The assertion below expects 800x600 JPEG at quality
        // 100 during capture.
        camera.capturePicture(TakePictureConfig().apply { targetRatio = 4f / 3; shutterEnabled = true })
        val saved = mutableListOf<Pair<Int, String>>()
        // The result arrives as a code and the saved path, expected as 0 and the configured path.
        camera.takePicture { result, path -> saved += result to path }
        val file = File(StartTest.launch().cacheDir, "shot.jpg")
        camera.configureTakePicture(TakePictureParam().apply { path = file.path })

        // Shutting the executor down and waiting up to 5 seconds lets queued work finish before
        // the main looper is idled to deliver the result.
        impl().executor.apply { shutdown(); awaitTermination(5, TimeUnit.SECONDS) }
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("800x600 ${ImageFormat.JPEG} 100"), seen)
        assertEquals(listOf(0 to file.path), saved)
        assertTrue(file.exists())
        // A width of 1280 afterwards shows the 800x600 capture size was not left in the
        // parameters.
        assertEquals(1280, impl().camera.parameters.pictureSize.width)
    }
}
