/*
 * Exercises the Camera2 path through Camera1Dominate, with Robolectric's CameraManager shadow
 * given two cameras: id 0 facing back and id 1 facing front, built from the same characteristics.
 * Every test opens the front camera for a 720x1280 request and sets a preview texture, idling the
 * main looper after each step so posted device and session callbacks run. Tests then read the
 * Camera2ObjectImpl's request builder to check the keys the wrappers write, and follow a switch to
 * the back camera and a release through the event listener.
 */
package com.zalsaza.toolbox.camera

import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.MeteringRectangle
import android.util.Range
import android.util.Size
import com.dorvarex.girgir.StartTest
import com.zalsaza.api.videorecord.CameraDataUtils.CameraFacing
import com.zalsaza.api.videorecord.CameraDataUtils.CameraOpenParams
import com.zalsaza.api.videorecord.CameraDataUtils.FlashMode
import com.zalsaza.toolbox.camera.core.Camera1Dominate
import com.zalsaza.toolbox.camera.core.Camera2ObjectImpl
import com.zalsaza.toolbox.camera.core.CameraInfoHolder
import com.zalsaza.toolbox.camera.core.ICameraEventCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraDeviceImpl
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** The camera library on the Camera2 API (Camera1Dominate builds Camera2ObjectImpl); Robolectric's camera manager stands in for the device. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Camera2Test.SessionOnCallerLooper::class])
class Camera2Test {
    /** The stand-in device posts session callbacks to the given handler only; a null one means the caller's looper, as on a device. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    class SessionOnCallerLooper : ShadowCameraDeviceImpl() {
        /**
         * Hands a non-null handler to the base shadow, falling back to one on the calling thread's
         * looper. The !! throws if that thread has no looper.
         */
        @Implementation
        override fun createCaptureSession(outputs: List<Surface>, callback: CameraCaptureSession.StateCallback, handler: Handler?) =
            super.createCaptureSession(outputs, callback, handler ?: Handler(Looper.myLooper()!!))
    }

    private val events = mutableListOf<String>()
    private lateinit var camera: Camera1Dominate
    /**
     * One portrait request, used for both the open and the switches.
     */
    private val open = CameraOpenParams().apply { width = 720; height = 1280 }
    private val listener = object : ICameraEventCallback {
        override fun onCameraOpenFail(facing: CameraFacing, message: String) { events += "fail $facing" }
        override fun onCameraOpenSuccess(facing: CameraFacing) { events += "open $facing" }
        override fun onCameraPreviewParameter(facing: CameraFacing, info: CameraInfoHolder) { events += "preview ${info.previewWidth}x${info.previewHeight}" }
        override fun onCameraRelease(facing: CameraFacing) { events += "release $facing" }
    }

    @Before
    fun openFront() {
        val activity = StartTest.launch()
        val manager = shadowOf(activity.getSystemService(CameraManager::class.java))
        manager.addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK))
        manager.addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT))
        camera = Camera1Dominate(0).apply {
            setContext(activity)
            setEventCallback(listener)
        }
        // The front camera is opened through this call, and the test requires a positive return.
        assertTrue(camera.getFrameTimestamp(open) > 0)
        // Idling after the open and again after the texture lets the posted open and
        // session-creation callbacks run before tests read the impl.
        ShadowLooper.idleMainLooper()
        camera.setPreviewTexture(SurfaceTexture(1))
        ShadowLooper.idleMainLooper()
    }

    /**
     * Output sizes of 640x480 and 1280x720, plus 1280x720 for format 0x21. Also sets sensor
     * orientation 270, 4x max digital zoom, two fps ranges, auto and continuous-video AF, and one
     * AF and one AE region.
     */
    private fun characteristics(facing: Int) = ShadowCameraCharacteristics.newCameraCharacteristics().also {
        val c = Shadow.extract<ShadowCameraCharacteristics>(it)
        c.set(CameraCharacteristics.LENS_FACING, facing)
        c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(Size(640, 480)).addOutputSize(Size(1280, 720)).addOutputSize(0x21, Size(1280, 720)).build())
        c.set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
        // The zoom crop and metering rectangles below are computed in this 4000x3000 space.
        c.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
        c.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
        c.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
        c.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(CaptureRequest.CONTROL_AF_MODE_AUTO, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO))
        c.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1)
        c.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1)
    }

    private fun impl() = camera.dominate as Camera2ObjectImpl

    @Test
    fun frontPreviewSessionThenSwitchToBackAndRelease() {
        val front = impl()
        // The front lens is camera id 1.
        assertEquals("1", front.cameraId)
        // 1280x720 fits the 720x1280 portrait view; the last fps range is taken.
        assertEquals(listOf(720, 1280), listOf(front.cameraInfo.previewWidth, front.cameraInfo.previewHeight))
        assertEquals(Range(30, 30), front.requestBuilder.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE))
        // Of the two AF modes offered, continuous video is the one set for preview.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO, front.requestBuilder.get(CaptureRequest.CONTROL_AF_MODE))
        assertTrue(front.captureSession != null)

        // Switching with the same params opens camera 0, the back one.
        camera.switchCamera(open, null)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("0", true), listOf(impl().cameraId, impl().isCameraOpen))
        camera.releaseDominates()
        ShadowLooper.idleMainLooper()
        assertEquals(false, impl().isCameraOpen)
        // The first four events in order. Preview parameters are reported before the open success.
        assertEquals(listOf("preview 720x1280", "open FacingFront", "release FacingFront", "preview 720x1280"), events.take(4))
        // The back camera's open and release are checked only for presence, not position.
        assertTrue(events.containsAll(listOf("open FacingBack", "release FacingBack")))
    }

    @Test
    fun wrappersReachTheirRequestKeys() {
        // Level 20 of a max 40.
        camera.setZoom(20)
        val request = impl().requestBuilder
        // Max 4x is 40 steps: zoom 20 insets 3000*20/80 = 750 and 2250*20/80 = 562.
        assertEquals(Rect(750, 562, 3250, 2438), request.get(CaptureRequest.SCALER_CROP_REGION))
        assertEquals(listOf(20, 40), listOf(camera.zoomLevel, camera.maxZoom))
        camera.setAwbEnabled(false)
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_OFF, request.get(CaptureRequest.CONTROL_AWB_MODE))
        camera.setFlashMode(FlashMode.FlashTorch)
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, request.get(CaptureRequest.FLASH_MODE))

        // A tap at the view's centre meters on the sensor's centre.
        camera.focusAtPoint(360f, 640f, 720, 1280, false)
        // The centre of 720x1280 maps to 2000,1500 on the 4000x3000 array. The 300x300 area starts
        // 150 back from it, at 1850,1350.
        assertEquals(MeteringRectangle(1850, 1350, 300, 300, MeteringRectangle.METERING_WEIGHT_MAX - 1), request.get(CaptureRequest.CONTROL_AF_REGIONS)!![0])
        // The trigger is sent once; the repeating request keeps it idle.
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, request.get(CaptureRequest.CONTROL_AF_TRIGGER))
        camera.resetAutoFocus()
        // Resetting puts the AF mode back to continuous video.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO, request.get(CaptureRequest.CONTROL_AF_MODE))
    }

    @Test
    fun aZoomOrTapBeforeTheSwitchedCamerasPreviewIsLeftAlone() {
        camera.switchCamera(open, null)
        ShadowLooper.idleMainLooper()
        // After the switch no new preview texture is set, so the zoom and the tap have no effect
        // and the level stays 0.
        camera.setZoom(20)
        camera.focusAtPoint(360f, 640f, 720, 1280, false)
        assertEquals(0, camera.zoomLevel)
    }
}
