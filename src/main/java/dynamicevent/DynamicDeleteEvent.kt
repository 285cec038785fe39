package dynamicevent

/** The post [dynamicId] was deleted. */
data class DynamicDeleteEvent(val dynamicId: Long)
