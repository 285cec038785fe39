package family

/** The user's family group chat: its group, name and last message. */
class FamilySession(val groupId: Long, val name: String = "", val lastMsg: String = "")

typealias FamilySessionInfo = FamilySession
