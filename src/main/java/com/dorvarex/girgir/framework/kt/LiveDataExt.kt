package com.dorvarex.girgir.framework.kt

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Transformations

/** This value paired with the latest value of [other]; a change of either gives a new pair. */
fun <A, B> LiveData<A>.switchMapPair(other: () -> LiveData<B>): LiveData<Pair<A?, B?>> {
    val second = other()
    return MediatorLiveData<Pair<A?, B?>>().apply {
        addSource(this@switchMapPair) { value = it to second.value }
        addSource(second) { value = this@switchMapPair.value to it }
    }
}

/** This value mapped by [transform] on each change. */
fun <X, Y> LiveData<X>.mapData(transform: (X?) -> Y): LiveData<Y> = Transformations.map(this) { transform(it) }
