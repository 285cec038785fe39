/*
 * Greets old friends through the IM chat service with one message per user. Every message's
 * outcome goes to the same callback, so it may be called once for each user.
 */
package com.dorvarex.girgir.home.oldfriend

import androidx.lifecycle.ViewModel
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.home.R
import com.dorvarex.girgir.im.IIMChatService
import service.ServiceLocator

/**
 * 老朋友卡片：向老朋友打招呼
 */
class OldFriendViewModel : ViewModel() {

    class HelloUser(val uid: Long)

    /** 招呼的内容 */
    class HelloParam(val text: String)

    /** 给每个 [users] 发一条招呼，每条的结果回调：1 发出，否则为错误码 */
    fun sendHello(users: List<HelloUser>, param: HelloParam, callback: (Int) -> Unit) {
        /**
         * With no chat service registered, no message is sent and the callback never fires.
         */
        val im = ServiceLocator.find(IIMChatService::class.java) ?: return
        users.forEach {
            im.sendMessage(it.uid, param.text, object : IDataCallback<Boolean> {
                // A delivered message reports 1 whatever Boolean comes back; a failure reports its
                // error code instead.
                override fun onDataLoaded(data: Boolean) = callback(1)

                override fun onDataNotAvailable(error: Int, msg: String) = callback(error)
            })
        }
    }

    companion object {
        /**
         * The default greeting is read from the old_friend_hello_text string resource each time.
         */
        fun defaultParam() = HelloParam(DrawableUtil.getString(R.string.old_friend_hello_text))
    }
}
