// Stand-in for the image picker SDK (not available): the camera shot's receiver.
package com.yy.imagepicker.image.callback

interface CameraCallback {
    fun onSuccess(path: String)
    fun onFail()
    fun onPermissionDenied() {}
}
