/*
 * Holds the publish screen's loading flag and turns the screen's selections into a publish
 * request. verifyPermission turns loadingState on and asks the repository whether posting is
 * allowed. On the UI thread it then turns the flag off and either runs the caller's block or shows
 * a message chosen by the response code. publishPost maps picked items into media items of type 1,
 * or of type 2 with a duration, and hands the request to DynamicPublishService.
 */
package com.dorvarex.girgir.dynamic.publish

import actions.DynamicActions
import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import com.dorvarex.girgir.dynamic.R
import com.dorvarex.girgir.dynamic.bean.PostDynamicFailedData
import com.dorvarex.girgir.dynamic.repository.DynamicRepository
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.framework.util.JsonUtil
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.yy.imagepicker.image.bean.ImageItem
import log.Logger
import tv.athena.util.FP

internal class DynamicPublishViewModel : ViewModel() {

    val loadingState = SafeLiveData<Boolean>()


    /**
     * Type 2 puts every item, with its duration, into the third constructor argument and leaves
     * the second empty. Any other type puts the items, without duration, into the second argument
     * and leaves the third empty.
     */
    fun publishPost(type: Int, content: String, data: ArrayList<ImageItem>, commentVisibleType: Int) {
        val request = if (type == 2) {
            DynamicPublishService.PublishRequest(content,
                    mutableListOf(),
                    data.map {
                        DynamicPublishService.MediaItem().apply {
                            this.type = 2
                            this.path = it.path
                            this.width = it.width
                            this.height = it.height
                            this.duration = it.duration
                        }
                    }
            )
        } else {
            DynamicPublishService.PublishRequest(content,
                    data.map {
                        DynamicPublishService.MediaItem().apply {
                            this.type = 1
                            this.path = it.path
                            this.width = it.width
                            this.height = it.height
                        }
                    },
                    mutableListOf()
            )
        }.apply {
            // Set after construction so that both branches carry the same visibility value.
            this.commentVisibleType = commentVisibleType
        }
        DynamicPublishService.publish(request)
    }

    fun verifyPermission(context: FragmentActivity, block: () -> Unit) {
        // Set before the request so the activity shows loading while it waits for the response.
        loadingState.value = true
        DynamicRepository.checkPostPermission { resp ->
            context.window?.decorView?.post {
                // This block is posted to the activity's decor view, so the flag and any dialogs
                // are handled on the UI thread.
                loadingState.value = false
                // A null response counts as a failure and shows the generic failure toast.
                if (resp == null) {
                    Logger.error("DynamicPublishViewModel", "postDynamic() failed")
                    ToastUtil.showResToast(R.string.dynamic_publish_failed)
                } else if (resp.hasPermission) {
                    block.invoke()
                } else {
                    // Codes without their own branch fall through to the parsed-message toast, the
                    // same as 1002.
                    when (resp.resCode) {
                        4 -> ToastUtil.showResToast(R.string.dynamic_post_contains_sensitive_words)
                        11 -> ToastUtil.showResToast(R.string.dynamic_blacklist_toast)
                        14 -> {
                            DynamicActions.showRestrictionDialog(context, true)
                        }
                        17 -> {
                            val commonText = resp.message
                            // An empty server message falls back to the generic failure string.
                            val content = if (TextUtils.isEmpty(commonText)) DrawableUtil.getString(R.string.dynamic_publish_failed) else commonText
                            DynamicActions.showMessageDialog(context, content, 7)
                        }
                        1001 -> DynamicActions.showMessageDialog(context, parseFailureMessage(resp.message), 7)
                        1002 -> ToastUtil.showToast(parseFailureMessage(resp.message))
                        else -> ToastUtil.showToast(parseFailureMessage(resp.message))
                    }
                }
            }
        }
    }

    companion object

    /**
     * Expects the message to be JSON for PostDynamicFailedData. A parse exception and a null
     * result both become the generic failure text. When FP.滑 holds for the parsed content, the
     * generic string is returned as well, so text that is not JSON always yields the generic
     * message.
     */
    private fun parseFailureMessage(message: String): String {
        var data: PostDynamicFailedData? = null
        try {
            data = JsonUtil.fromJson(message, PostDynamicFailedData::class.java)
        } catch (e: Exception) {
            data = PostDynamicFailedData(DrawableUtil.getString(R.string.dynamic_publish_failed), "")
        }
        if (data == null) {
            data = PostDynamicFailedData(DrawableUtil.getString(R.string.dynamic_publish_failed), "")
        }
        return if (FP.滑(data.content)) DrawableUtil.getString(R.string.dynamic_publish_failed) else data.content
    }
}
