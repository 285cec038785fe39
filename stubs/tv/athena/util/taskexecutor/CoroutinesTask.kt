// Stand-in for the Athena task SDK (not available): runs a block on a dispatcher (runOn/器, IO/ﵔ) and hands its result to the response callback (onResponse/句) on the main thread; run/ﯠ starts it.
package tv.athena.util.taskexecutor

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CoroutinesTask<T>(private val block: (CoroutineScope) -> T) {
    private var dispatcher: CoroutineDispatcher = Dispatchers.Default
    private var response: ((T) -> Unit)? = null

    fun runOn(dispatcher: CoroutineDispatcher) = apply { this.dispatcher = dispatcher }
    fun 器(dispatcher: CoroutineDispatcher) = runOn(dispatcher)
    fun onResponse(callback: (T) -> Unit) = apply { response = callback }
    fun 句(callback: (T) -> Unit) = onResponse(callback)

    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    fun run(): Job = GlobalScope.launch(Dispatchers.Main) {
        val result = withContext(dispatcher) { block(this) }
        response?.invoke(result)
    }

    fun ﯠ(): Job = run()

    companion object {
        @JvmField
        val IO: CoroutineDispatcher = Dispatchers.IO
        @JvmField
        val ﵔ: CoroutineDispatcher = Dispatchers.IO
    }
}
