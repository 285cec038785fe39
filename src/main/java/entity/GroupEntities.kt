package entity

import com.duowan.voice.family.protocol.service.FamilySvcAggregation
import com.norvino.voicegroup.role.RoleManager

enum class DynamicRefreshState { FINISH, SCROLL_FLAGS }

/** The profile of group [groupId] was edited. */
class PropUsedMessage(private val groupId: String) {
    fun groupId() = groupId
}

/** Group [groupId] got the title [title]. */
class FamilyTitleChangedEvent(private val groupId: String, private val title: String) {
    fun groupId() = groupId
    fun title() = title
}

class MemberInfo(private val uid: Long, val nickName: String, val avatarUrl: String) {
    fun uid() = uid
}

class MemberRole(var level: Int, var name: String)

/** One row of a group's member list. */
class GroupMemberItem(private val info: MemberInfo, private val role: MemberRole) {
    fun info() = info
    fun role() = role
}

/** The row of a member; none for a member without a uid. */
fun FamilySvcAggregation.GroupMember.toMemberItem(): GroupMemberItem? =
    if (uid == 0L) null else GroupMemberItem(MemberInfo(uid, nickName, avatarUrl), MemberRole(role, RoleManager.roleNameMap[role] ?: ""))
