package com.dorvarex.girgir.framework.widget.paging.tools

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/** A one-shot event: each value reaches the observers once, not again on a new subscription. */
class LockedLiveData<T> : MutableLiveData<T>() {
    private var version = 0

    override fun setValue(value: T?) {
        version++
        super.setValue(value)
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        var seen = version
        super.observe(owner) { if (seen != version) { seen = version; observer.onChanged(it) } }
    }
}
