package account

/** The signed-in account; uid 0 while nobody is signed in. */
object AccountManager {
    @Volatile
    private var uid = 0L

    @JvmStatic
    fun getUid(): Long = uid
}
