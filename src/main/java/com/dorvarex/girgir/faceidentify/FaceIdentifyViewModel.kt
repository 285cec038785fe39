/*
 * Drives the verification screen from the server's review state. start asks for the state,
 * identify hands in a capture and switches to the identifying page, and both answers go through
 * show, which maps the state to a page and publishes it in fragmentBundle for the screen to show.
 * A server failure shows a toast and an exception is only logged; in both cases the page stays as
 * it was. A passed state also records the current user as identified in UserRepository.
 */
package com.dorvarex.girgir.faceidentify

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.repository.UserRepository
import com.dorvarex.girgir.service.request.GirGirRpcService
import com.dorvarex.girgir.service.request.RpcRequest
import com.girgir.proto.svc.face.nano.GirgirFace
import com.girgir.proto.svc.face.nano.QueryFaceIdentifyReq
import com.girgir.proto.svc.face.nano.QueryFaceIdentifyResp
import com.girgir.proto.svc.face.nano.SubmitFaceIdentifyReq
import com.girgir.proto.svc.face.nano.SubmitFaceIdentifyResp
import com.google.protobuf.nano.MessageNano
import log.Logger

/** Which page of the verification shows, following the server's review state. */
class FaceIdentifyViewModel : ViewModel() {

    /**
     * The pages in order of the flow; show picks every one except IDENTIFYING, which only identify
     * sets.
     */
    enum class FragmentTag { START, IDENTIFYING, REVIEWING, REVIEWFAIL, REVIEWSUCCESS }

    data class FragmentBundle(val tag: FragmentTag, val args: Bundle? = null)

    /**
     * Nullable and empty until the first switch, so an observer may get null before any page is
     * chosen.
     */
    private val fragmentBundle = MutableLiveData<FragmentBundle?>()
    /**
     * Only ever set to true, by confirm; observers such as the register flow react to its
     * emission.
     */
    private val confirmResult = MutableLiveData<Boolean>()
    /**
     * Set by the first identify call and never reset, so it shows that a capture was handed in
     * during this model's life, not that it passed.
     */
    private var identified = false

    fun getFragmentBundle(): LiveData<FragmentBundle?> = fragmentBundle

    fun getConfirmResult(): LiveData<Boolean> = confirmResult

    fun hasIdentified() = identified

    fun switchFragment(tag: FragmentTag, args: Bundle? = null) {
        // setValue is allowed only on the main thread, so the RPC callbacks that end up here must
        // arrive on it.
        fragmentBundle.value = FragmentBundle(tag, args)
    }

    /** Asks the server for the review state and shows its page. */
    fun start() = request("queryFaceIdentify", QueryFaceIdentifyReq(), QueryFaceIdentifyResp::class.java) {
        // The query answer's reason is passed along so a failed review can show it.
        show(it.state, it.reason)
    }

    /** Hands the face capture in for review. */
    fun identify(photo: String) {
        identified = true
        // The identifying page shows at once, before the server answers.
        switchFragment(FragmentTag.IDENTIFYING)
        request("submitFaceIdentify", SubmitFaceIdentifyReq().apply { this.photo = photo },
            SubmitFaceIdentifyResp::class.java) { show(it.state, "") }
    }

    fun confirm() {
        confirmResult.value = true
    }

    private fun show(state: Int, reason: String) = when (state) {
        GirgirFace.REVIEWING -> switchFragment(FragmentTag.REVIEWING)
        // The reason goes in the page's arguments under ARGS_REASON, where the fail page reads it.
        GirgirFace.FAIL -> switchFragment(FragmentTag.REVIEWFAIL, Bundle().apply { putString(ARGS_REASON, reason) })
        GirgirFace.SUCCESS -> {
            // A passed check certifies the current user, so later identity checks pass at once.
            UserRepository.updateIdentificationStatus(1)
            switchFragment(FragmentTag.REVIEWSUCCESS)
        }
        else -> switchFragment(FragmentTag.START)
    }

    /**
     * onSuccess gets the typed response. The failure and exception paths never call it, so no page
     * switch happens when the call fails.
     */
    private fun <T : MessageNano> request(function: String, req: MessageNano, clazz: Class<T>, onSuccess: (T) -> Unit) {
        val request = RpcRequest().apply {
            serverName = SERVER
            functionName = function
            reqParam = req
        }
        GirGirRpcService.request(request, clazz, onSuccess, { code, message ->
            Logger.warn(TAG, "$function failed $code $message")
            ToastUtil.showToast("$message")
        }, { Logger.error(TAG, "$function error", it) })
    }

    companion object {
        private const val TAG = "FaceIdentifyViewModel"
        const val SERVER = "girgirFaceIdentify"
        const val ARGS_REASON = "reason"
    }
}
