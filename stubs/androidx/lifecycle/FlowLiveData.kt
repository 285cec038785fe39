// Stand-in for androidx.lifecycle's livedata-ktx (not served by the reachable Maven registry): a
// flow as LiveData, collected on the main thread while the LiveData has active observers.
package androidx.lifecycle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

fun <T> Flow<T>.asLiveData(): LiveData<T> = object : LiveData<T>() {
    private var job: Job? = null

    override fun onActive() {
        job = GlobalScope.launch(Dispatchers.Main.immediate) { collect { value = it } }
    }

    override fun onInactive() {
        job?.cancel()
    }
}
