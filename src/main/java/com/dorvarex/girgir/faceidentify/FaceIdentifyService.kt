/*
 * Serves both as the face-identify service and as the certification service, so showing the
 * certification opens the same face verification screen, started from the ME entry with skipping
 * not allowed.
 */
package com.dorvarex.girgir.faceidentify

import android.app.Activity
import android.content.Context
import com.dorvarex.girgir.certification.api.ICertificationService
import com.dorvarex.girgir.faceidentify.api.IFaceIdentifyService

/** The face check, which is also the app's certification (ICertificationService). */
class FaceIdentifyService : IFaceIdentifyService, ICertificationService {
    /**
     * The enum is passed on by its int value, which the screen later compares against when it
     * closes.
     */
    override fun startFaceIdentify(context: Context?, from: IFaceIdentifyService.From, canSkip: Boolean) =
        FaceIdentifyActivity.start(context, from.value, canSkip)

    override fun showCertification(activity: Activity?) = startFaceIdentify(activity, IFaceIdentifyService.From.ME)
}
