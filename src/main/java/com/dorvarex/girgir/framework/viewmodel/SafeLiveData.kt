package com.dorvarex.girgir.framework.viewmodel

import android.os.Looper
import androidx.lifecycle.MutableLiveData

/** LiveData that may be set from any thread: off the main thread the value is posted. */
open class SafeLiveData<T> : MutableLiveData<T> {
    constructor() : super()
    constructor(value: T) : super(value)

    fun safeSetValue(value: T?) = safeSetValue(this, value)

    /** The value; set from any thread. */
    var targetData: T?
        get() = value
        set(value) = safeSetValue(value)
    fun set(value: T?) = safeSetValue(value)

    /** Off the main thread the value is posted. */
    override fun setValue(value: T?) {
        if (Looper.myLooper() == Looper.getMainLooper()) super.setValue(value) else postValue(value)
    }

    companion object {
        @JvmStatic
        fun <T> safeSetValue(liveData: MutableLiveData<T>, value: T?) {
            if (Looper.myLooper() == Looper.getMainLooper() || liveData is SafeLiveData) liveData.value = value else liveData.postValue(value)
        }
    }
}
