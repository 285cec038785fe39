package privilege

/** A user's VIP title: its [name] and [icon]. */
class PrivilegeInfo(var name: String, var icon: String)
