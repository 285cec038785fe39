package com.dorvarex.girgir.personal.impl

import com.dorvarex.girgir.msg.api.IMsgService

/** The message-centre service, as IMsgService$$AxisBinder builds it. */
class MsgServiceImpl : IMsgService
