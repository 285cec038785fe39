// Stand-in for the Athena Sly event bus (not available): post, subscribe and unsubscribe over one SlyBridge.
package tv.athena.core.sly

class Sly private constructor() {

    /** Returns true for an observer that must not be subscribed. */
    interface SubscribeInterceptor {
        fun interceptor(observer: Any): Boolean
    }

    companion object 滑 {
        private val bridge = SlyBridge()

        /** Posts [message] to its subscribers. */
        fun 滑(message: Any) = bridge.post(message)
        fun post(message: Any) = bridge.post(message)
        fun sendMessage(message: Any) = bridge.post(message)

        /** Subscribes [observer], unless the interceptor refuses it. */
        fun 卵(observer: Any) = bridge.subscribe(observer)
        fun subscribe(observer: Any) = bridge.subscribe(observer)
        fun register(observer: Any) = bridge.subscribe(observer)

        fun ﴯ(observer: Any) = bridge.unsubscribe(observer)
        fun unsubscribe(observer: Any) = bridge.unsubscribe(observer)
        fun unRegister(observer: Any) = bridge.unsubscribe(observer)

        /** Sets the interceptor consulted on each subscribe. */
        fun ﶻ(interceptor: SubscribeInterceptor) {
            bridge.interceptor = interceptor
        }
    }
}
