package com.zalsaza.gpuimagefilter.utils

import com.zalsaza.gpuimagefilter.param.FilterParam
import java.util.TreeMap

/** One filter of a key's chain: its id, type, place in the chain and parameter sets by id. */
class FilterInfo(@JvmField var type: Int, @JvmField var config: String?) {
    @JvmField
    var id = 0
    @JvmField
    var order = 0
    /** The key (chain) the filter belongs to. */
    @JvmField
    var index = 0
    @JvmField
    var params = TreeMap<Int, FilterParam>()

    /** A copy with its own parameter map, so observers do not see later table changes. */
    fun duplicate(): FilterInfo = FilterInfo(type, config).also {
        it.id = id
        it.order = order
        it.index = index
        it.params = TreeMap(params)
    }
}

/** A video frame's time in milliseconds. */
class FrameInfo(@JvmField var timestamp: Long)
