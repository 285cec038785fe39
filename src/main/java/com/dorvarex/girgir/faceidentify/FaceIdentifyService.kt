package com.dorvarex.girgir.faceidentify

import android.content.Context
import com.dorvarex.girgir.faceidentify.api.IFaceIdentifyService

class FaceIdentifyService : IFaceIdentifyService {
    override fun startFaceIdentify(context: Context?, from: IFaceIdentifyService.From, canSkip: Boolean) =
        FaceIdentifyActivity.start(context, from.value, canSkip)
}
