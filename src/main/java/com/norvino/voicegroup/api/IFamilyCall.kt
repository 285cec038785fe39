package com.norvino.voicegroup.api

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment
import com.norvino.voicegroup.callback.IUploadResult

/** What the voice groups ask of the host app. */
interface IFamilyCall {
    /** Loads the family props list after a login. */
    fun initFamilyPropsList()

    /** Opens the web page [url]. */
    fun openH5(activity: Activity, url: String)

    /** The panel of group [groupId]'s dynamics, if the app has one; the next three act on it. */
    fun getDynamicPanel(groupId: String): Fragment?

    fun refreshDynamic(panel: Fragment)

    fun scrollTopDynamic(panel: Fragment)

    fun toPublishDynamic(activity: Activity)

    fun reportEvent(eventId: String, params: List<String>)

    /** Picks an image for [fragment]'s result [requestCode] (its path in the extra IMG_PATH). */
    fun pickImage(fragment: Fragment, requestCode: Int)

    /** Crops the image at [path] for [fragment]'s result [requestCode] (the crop's path in the extra path). */
    fun cutImageActivityForResult(fragment: Fragment, path: String, requestCode: Int)

    fun uploadImg(context: Context, path: String, result: IUploadResult)
}
