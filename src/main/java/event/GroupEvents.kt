package event

/** The user left or joined a group elsewhere: its detail page closes. */
class ExitOrJoinGroupEvent

/** The user's request to join [groupId] went through. */
class GroupJoinedEvent(val groupId: String)

/** Member [uid] now has role level [role]. */
class RoleUpdateEvent(private val uid: Long, private val role: Int) {
    fun uid() = uid
    fun role() = role
}

/** Member [uid] left or was removed from the group. */
class MemberRemoveEvent(private val uid: Long) {
    fun uid() = uid
}

/** The group's dynamic panel finished a refresh, or asks the header to scroll by [value]. */
class DynamicRefreshFinishEvent(private val state: entity.DynamicRefreshState, private val value: Int = 0) {
    fun state() = state
    fun value() = value
}

/** The online members of group [groupId] changed (the chat cache holds them). */
class CurrencyChargeMessage(private val groupId: String) {
    fun groupId() = groupId
}

typealias PropUsedMessage = entity.PropUsedMessage
