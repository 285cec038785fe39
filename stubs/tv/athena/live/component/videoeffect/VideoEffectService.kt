// Stand-in for the live SDK's video-effect component (its effect engine and the camera's face detection, a device
// SDK; not available): register/unRegister/deInit keep whether it runs with the preview; the faces the camera
// sees are what detect(faceType) is given, told to the face observers.
package tv.athena.live.component.videoeffect

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import tv.athena.live.component.videoeffect.render.FaceDetectionResult

class VideoEffectService : IVideoEffectService {
    var registered = false
        private set
    private val faceFrames = MutableLiveData<FaceDetectionResult>()

    override fun register() {
        registered = true
    }

    override fun unRegister() {
        registered = false
    }

    override fun deInit() {
        registered = false
    }

    override fun observeFaceFrameData(observer: Observer<FaceDetectionResult>) = faceFrames.observeForever(observer)

    override fun removeObserveFaceFrameData(observer: Observer<FaceDetectionResult>) = faceFrames.removeObserver(observer)

    /** The camera's frame shows [faceType] (on the main thread). */
    fun detect(faceType: FaceDetectionResult.FaceType) {
        faceFrames.value = FaceDetectionResult(faceType)
    }
}
