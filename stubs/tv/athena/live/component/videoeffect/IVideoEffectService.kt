// Stand-in for the live SDK's video-effect component (not available): the interface the room and the call look up.
package tv.athena.live.component.videoeffect

import androidx.lifecycle.Observer
import tv.athena.live.component.videoeffect.render.FaceDetectionResult

interface IVideoEffectService {
    fun register()
    fun unRegister()
    fun deInit()
    /** [observer] gets the face detection result of each camera frame. */
    fun observeFaceFrameData(observer: Observer<FaceDetectionResult>)
    fun removeObserveFaceFrameData(observer: Observer<FaceDetectionResult>)
}
