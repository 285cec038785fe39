package gender

/** The logged-in user's gender (1 male, 2 female, 0 unknown), as the user's profile gives it. */
object GenderHelper {
    @JvmStatic
    var gender = 0

    @JvmStatic
    fun isMale() = gender == 1
}
