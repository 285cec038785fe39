package teenager

/** Teenager mode as the home screen shows it: whether it is [isOpen], and whether its entry dialog is due. */
data class TeenagerModeState(val isOpen: Boolean, val needShowEntryDialog: Boolean)
