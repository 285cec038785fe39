package cost

/** How a call is paid: its cost [type] (2 the face-mask mode), the free time it has and when that ends (ms of the call). */
class CostTypeData(val type: Int, private val freeTime: Long = 0L, private val expireTime: Long = 0L) {
    fun getCurCostType() = type

    fun getFreeTime() = freeTime

    fun getExpireTime() = expireTime
}
