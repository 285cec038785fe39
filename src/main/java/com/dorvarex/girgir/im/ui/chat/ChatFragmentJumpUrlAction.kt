/*
 * Rewrites the shared jump URL in place when its host equals the web host. The part after "?url="
 * gets a targetActivityUid parameter and is inserted into the service's webValue format. URLs on
 * other hosts are left unchanged.
 */
package com.dorvarex.girgir.im.ui.chat

import android.net.Uri

import com.dorvarex.girgir.schemalaunch.IUriService

import kotlin.jvm.internal.Ref

import service.ServiceLocator

internal class ChatFragmentJumpUrlAction(
    private val jumpUrl: Ref.ObjectRef<String>,
    private val fragment: ChatFragment,
) : () -> Unit {

    override fun invoke() {
        val originUri = Uri.parse(jumpUrl.element)
        val uriService = ServiceLocator.find(IUriService::class.java)
        if (originUri.host == uriService?.webHost) {
            jumpUrl.element = Uri.parse(jumpUrl.element.substringAfter("?url="))
                .buildUpon()
                .appendQueryParameter(
                    "targetActivityUid",
                    "${fragment.getViewModel()?.targetUid}")
                .build()
                .run {
                    ServiceLocator.find(IUriService::class.java)!!.webValue.format(this.toString())
                }
        }
    }
}
