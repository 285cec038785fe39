// Stand-in for the Athena Sly event-bus dispatcher (not available): keeps the subscribers' binders and delivers posted events.
package tv.athena.core.sly

import android.os.Handler
import android.os.Looper
import android.os.Message
import tv.athena.annotation.MessageBinding
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A subscriber `X` is served by its binder `X$$SlyBinder` (or `XSlyBinder`), built with (X, this
 * bridge); a class without one is served by its @MessageBinding methods. An event goes to each
 * subscriber whose binder lists a class the event is an instance of, on the main thread when that
 * entry asks for it, else on the poster's thread. Subscribers are held weakly.
 */
class SlyBridge internal constructor() {

    interface IMessageHandler {
        fun handlerMessage(msg: Message)
        fun messages(): List<uf97a_2>
    }

    /** One event class a binder handles: [mainThread] delivers on the main thread. */
    open class uf97a_2(
        @JvmField val messageClass: Class<*>,
        @JvmField val mainThread: Boolean,
        @JvmField val sync: Boolean,
        @JvmField val delay: Long
    )

    class MessageEntry(messageClass: Class<*>, mainThread: Boolean, sync: Boolean, delay: Long) :
        uf97a_2(messageClass, mainThread, sync, delay)

    private class Subscription(observer: Any, val handler: IMessageHandler) {
        val observer = WeakReference(observer)
        val entries = handler.messages()
    }

    private val subscriptions = CopyOnWriteArrayList<Subscription>()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @Volatile
    var interceptor: Sly.SubscribeInterceptor? = null

    fun subscribe(observer: Any) {
        if (interceptor?.interceptor(observer) == true) return
        if (subscriptions.any { it.observer.get() === observer }) return
        subscriptions.add(Subscription(observer, binderFor(observer)))
    }

    fun unsubscribe(observer: Any) {
        subscriptions.removeAll { it.observer.get().let { o -> o == null || o === observer } }
    }

    fun post(message: Any) {
        for (sub in subscriptions) {
            if (sub.observer.get() == null) continue
            val entry = sub.entries.firstOrNull { it.messageClass.isInstance(message) } ?: continue
            val deliver = Runnable { sub.handler.handlerMessage(Message.obtain().apply { obj = message }) }
            if (entry.mainThread && Looper.myLooper() != Looper.getMainLooper()) mainHandler.post(deliver) else deliver.run()
        }
    }

    private fun binderFor(observer: Any): IMessageHandler {
        val cls = observer.javaClass
        for (name in listOf(cls.name + "\$\$SlyBinder", cls.name + "SlyBinder")) {
            val binder = try {
                Class.forName(name, true, cls.classLoader)
            } catch (e: ClassNotFoundException) {
                continue
            }
            return binder.constructors.first { it.parameterCount == 2 }.newInstance(observer, this) as IMessageHandler
        }
        return AnnotatedHandler(observer)
    }

    /** Serves a subscriber that has no generated binder, through its @MessageBinding methods. */
    private class AnnotatedHandler(observer: Any) : IMessageHandler {
        private val target = WeakReference(observer)
        private val methods = generateSequence<Class<*>>(observer.javaClass) { it.superclass }
            .flatMap { it.declaredMethods.asSequence() }
            .filter { it.isAnnotationPresent(MessageBinding::class.java) && it.parameterTypes.size == 1 }
            .onEach { it.isAccessible = true }
            .toList()

        override fun handlerMessage(msg: Message) {
            val observer = target.get() ?: return
            methods.filter { it.parameterTypes[0].isInstance(msg.obj) }.forEach { it.invoke(observer, msg.obj) }
        }

        override fun messages(): List<uf97a_2> = methods.map {
            uf97a_2(it.parameterTypes[0], it.getAnnotation(MessageBinding::class.java)!!.scheduler == 0, false, 0L)
        }
    }
}
