package com.dorvarex.girgir.msg.api

import com.dorvarex.girgir.personal.impl.MsgServiceImpl
import tv.athena.core.axis.AxisProvider

class `IMsgService$$AxisBinder` : AxisProvider<IMsgService> {
    /**
     * Returns a new MsgServiceImpl on every call, whatever class is passed.
     */
    override fun buildAxisPoint(c: Class<IMsgService>): IMsgService {
        return MsgServiceImpl()
    }
}
