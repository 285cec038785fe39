// Stand-in for the tv.athena util SDK (not available): FP, its null-safe collection and text checks.
package tv.athena.util

object FP {
    /** Whether [text] is null or empty. */
    @JvmStatic
    fun 滑(text: CharSequence?): Boolean = text.isNullOrEmpty()

    @JvmStatic
    fun empty(text: CharSequence?): Boolean = text.isNullOrEmpty()

    @JvmStatic
    fun isEmpty(text: CharSequence?): Boolean = text.isNullOrEmpty()

    /** Whether [list] is null or empty. */
    @JvmStatic
    fun empty(list: Collection<*>?): Boolean = list.isNullOrEmpty()
}
