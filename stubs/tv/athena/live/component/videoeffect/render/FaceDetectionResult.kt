// Stand-in for the live SDK's video-effect component (not available): the face detection result of a camera frame.
package tv.athena.live.component.videoeffect.render

class FaceDetectionResult(val faceType: FaceType) {
    enum class FaceType { NONE, SINGLE, MULTI }
}
