package com.duowan.voice.chat.base

import androidx.lifecycle.ViewModel

/** A call component's view model: it binds the current call's data sources in [initDataSource]. */
abstract class AVChatBaseViewModel : ViewModel() {

    /** Called when the component's view is created. */
    open fun initDataSource() {}

    fun <T> getDataSource(type: Class<T>): T? = DataSourceManager.get(type)

    fun <T> getDs(type: Class<T>): T? = getDataSource(type)

    fun logTag(): String = javaClass.simpleName
}
