package com.duowan.appupdatelib.listener

/** Told before a version check is sent and after its answer came. */
interface ICheckListener {
    fun beforeCheck()

    fun afterCheck()
}
