package model

/** A digit broadcast group to subscribe to: ([type], [id]). */
class CurrencyChargeMessage(val type: Long, val id: Long)
