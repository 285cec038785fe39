package com.dorvarex.girgir.videobeauty.repository

/** The answer of a beauty data load. */
interface IDataCallback<T> {
    fun onDataLoaded(result: T)
    fun onDataNotAvailable(errorCode: Int, desc: String)
}
