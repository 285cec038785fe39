package com.norvino.voicegroup.squaregroup

/** The group square's data of the logged-in user. */
object SquareRepository {
    /** The group ids the user joined, as the square last showed them. */
    val joinedGroupIds = HashSet<String>()

    fun onLogout() = joinedGroupIds.clear()
}
