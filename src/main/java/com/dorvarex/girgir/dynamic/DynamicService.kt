package com.dorvarex.girgir.dynamic

import com.dorvarex.girgir.dynamic.api.IDynamicService
import com.dorvarex.girgir.dynamic.bean.DynamicTransInfo

class DynamicService : IDynamicService {
    /** The post the last chat was opened from. */
    var cachedDynamicInfo: DynamicTransInfo? = null
        private set

    override fun init() {
        cachedDynamicInfo = null
    }

    override fun setCachedDynamicInfo(info: DynamicTransInfo) {
        cachedDynamicInfo = info
    }
}
