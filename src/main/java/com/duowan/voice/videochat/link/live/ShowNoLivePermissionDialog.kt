package com.duowan.voice.videochat.link.live

import com.dorvarex.girgir.framework.util.ToastUtil
import com.duowan.voice.videochat.link.LinkViewModel

/** The user may not take calls ([message] says why): the call ends. */
class ShowNoLivePermissionDialog(private val viewModel: LinkViewModel, private val message: String) {
    fun action(any: Any?) {
        ToastUtil.showToast(message)
        viewModel.linkDataSource?.stopChat(true)
    }
}
