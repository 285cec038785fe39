package com.dorvarex.girgir.commonresource.callback

/** The answer of a data request: the decoded data, or the failure's code and description. */
interface IDataCallback<T> {
    fun onDataLoaded(data: T)

    fun onDataNotAvailable(code: Int, desc: String)
}
