/*
 * Implements the host-app side of the voice group API. Web pages, moment publishing, stats and
 * uploads are each looked up from ServiceLocator when called, and those calls do nothing (or
 * report failure) if the service is missing. Picking and cropping an image feed their result back
 * by calling the fragment's onActivityResult directly with the caller's request code, so no
 * activity result is ever registered.
 */
package com.norvino.voicegroup.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.fragment.app.Fragment
import account.AccountManager
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.dynamic.publish.DynamicPublishActivity
import com.dorvarex.girgir.framework.util.getFileExtension
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.login.IUploadService
import com.dorvarex.girgir.webview.api.IWebViewService
import com.norvino.voicegroup.api.IFamilyCall
import com.norvino.voicegroup.callback.IUploadResult
import com.yy.imagepicker.image.bean.ImageItem
import com.yy.imagepicker.image.builder.ImagePickerBuilder
import com.yy.imagepicker.image.callback.PickerCallback
import com.yy.hiidostatis.defs.obj.Property
import java.io.File
import java.util.UUID
import service.ServiceLocator

/**
 * The host app's side of the voice groups: web pages, moments, stats, the image picker and the CDN.
 * The app has no family props and no panel of a group's moments (nor a server call for them), so
 * those members have nothing to load or act on.
 */
class FamilyCallService : IFamilyCall {
    override fun initFamilyPropsList() = Unit

    /**
     * Does nothing when no web view service is registered.
     */
    override fun openH5(activity: Activity, url: String) {
        ServiceLocator.getService(IWebViewService::class.java)?.openWebView(activity, url)
    }

    override fun getDynamicPanel(groupId: String): Fragment? = null

    override fun refreshDynamic(panel: Fragment) = Unit

    override fun scrollTopDynamic(panel: Fragment) = Unit

    override fun toPublishDynamic(activity: Activity) = DynamicPublishActivity.launch(activity)

    /** [eventId] is "event-label"; the params go as key1, key2 …. */
    override fun reportEvent(eventId: String, params: List<String>) {
        // For instance, eventId "join-click" with params ["a", "b"] sends event "join", label
        // "click", key1 = a and key2 = b.
        val property = Property().apply { params.forEachIndexed { i, p -> putString("key${i + 1}", p) } }
        // An id without '-' becomes the whole event, with an empty label.
        ServiceLocator.getService(IHiido::class.java)?.sendEvent(eventId.substringBefore('-'), eventId.substringAfter('-', ""), property)
    }

    /**
     * Single selection only; the builder opens the picker on the fragment's activity.
     */
    override fun pickImage(fragment: Fragment, requestCode: Int) = ImagePickerBuilder().apply {
        pickerParam.setMultiSelectAble(false)
        pickerParam.setCallback(object : PickerCallback {
            override fun onSuccess(selectPhotoList: ArrayList<ImageItem>) {
                // An empty selection returns without any result; the picked path goes back under
                // the IMG_PATH extra.
                val path = selectPhotoList.firstOrNull()?.path ?: return
                fragment.onActivityResult(requestCode, Activity.RESULT_OK, Intent().putExtra("IMG_PATH", path))
            }
        })
    }.build(fragment.requireActivity())

    /** Crops the image to its centred square (there is no crop screen to choose another). */
    override fun cutImageActivityForResult(fragment: Fragment, path: String, requestCode: Int) {
        // A file that cannot be decoded is returned as RESULT_CANCELED with no data.
        val image = BitmapFactory.decodeFile(path) ?: return fragment.onActivityResult(requestCode, Activity.RESULT_CANCELED, null)
        // For a 1200 by 800 image the side is 800, so the crop starts at x 200, y 0.
        val side = minOf(image.width, image.height)
        // The file sits in the cache directory as crop_<source name>.jpg, so cropping a file of
        // the same name again overwrites it.
        val out = File(fragment.requireContext().cacheDir, "crop_" + File(path).nameWithoutExtension + ".jpg")
        out.outputStream().use {
            // Written as JPEG at quality 90, whatever the source format was.
            Bitmap.createBitmap(image, (image.width - side) / 2, (image.height - side) / 2, side, side).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The cropped path goes back under the extra "path", unlike the picker's IMG_PATH.
        fragment.onActivityResult(requestCode, Activity.RESULT_OK, Intent().putExtra("path", out.path))
    }

    override fun uploadImg(context: Context, path: String, result: IUploadResult) {
        // With no upload service registered, the result fails at once with no message.
        val upload = ServiceLocator.getService(IUploadService::class.java) ?: return result.fail(null)
        // The upload is filed under the user's uid with a random name that keeps the source
        // extension, so photo.png becomes <uuid>.png.
        upload.uploadFile(path, AccountManager.getMyUid().toString(), UUID.randomUUID().toString() + "." + path.getFileExtension(),
            object : IDataCallback<String> {
                override fun onDataLoaded(data: String) = result.success(data)

                override fun onDataNotAvailable(error: Int, msg: String?) = result.fail(msg)
            }, true)
    }
}
