package com.zalsaza.facedetection

import android.content.Context

/**
 * The face detector's needs. The face-detection engine is not part of this app, so no detector
 * asks for NV21 frames unless one sets [nv21Required].
 */
class FaceDetectManager private constructor() {
    @Volatile
    var nv21Required = false

    fun requiresNv21(): Boolean = nv21Required

    companion object {
        private val instance = FaceDetectManager()

        @JvmStatic
        fun getInstance(context: Context?): FaceDetectManager = instance
    }
}
