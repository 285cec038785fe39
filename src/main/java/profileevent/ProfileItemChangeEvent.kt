package profileevent

/** One item of the user's own profile was edited; [getItemName] names it (the edit page's keys). */
class ProfileItemChangeEvent(private val itemName: String) {
    fun getItemName() = itemName
}
