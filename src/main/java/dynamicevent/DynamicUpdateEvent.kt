package dynamicevent

import com.yy.spf.proto.dynamic.nano.SpfAsyncdynamic.DynamicShowInfo

/** A post's latest detail (likes, comments), posted when its detail page closes. */
data class DynamicUpdateEvent(val showInfo: DynamicShowInfo)
