/*
 * Caches the request proxy from KtvModule on first use and sends typed requests through it,
 * adapting the untyped response to the caller's callback; releaseProxy drops the cache.
 */
package com.dorvarex.girgir.ktv.base

import com.dorvarex.girgir.ktv.IRequestProxy
import com.dorvarex.girgir.ktv.KtvModule
import com.dorvarex.girgir.ktv.RequestResponseCallBack
import java.util.Objects

object RequestHelper {

    private var requestProxy: IRequestProxy? = null

    fun ensureProxy() {
        if (requestProxy == null) {
            if (KtvModule.requestProvider()?.proxy != null) {
                requestProxy = KtvModule.requestProvider()?.proxy
            }
        }

        // Throws NullPointerException with this message when no provider supplies a proxy.
        Objects.requireNonNull(requestProxy, "ktv module need to config request implementation.")
    }

    fun <REQ, RESP> request(
        reqClazz: REQ,
        funcName: String,
        serverName: String,
        respClazz: Class<RESP>,
        callback: (res: RESP?) -> Unit,
        followComponentLifecycle: Boolean = true
    ) {
        ensureProxy()

        requestProxy?.request(reqClazz, funcName, serverName, respClazz, object : RequestResponseCallBack{
            override fun responseCallBack(resp: Any?) {
                // With followComponentLifecycle, the response is delivered only if
                // KtvModule.mediaPlayerProvider() is non-null when it arrives; otherwise it is
                // dropped.
                if (followComponentLifecycle) {
                    if (KtvModule.mediaPlayerProvider() != null) {
                        callback(resp as RESP)
                    }
                } else {
                    callback(resp as RESP)
                }
            }

        })

    }

    fun releaseProxy() {
        requestProxy = null
    }



}
