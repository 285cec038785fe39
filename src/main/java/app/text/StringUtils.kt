/*
 * Provides a blank check that accepts null and treats every character at or below space as white
 * space.
 */
package app.text

object StringUtils {

    /**
     * @return true if str is null or only has white-space characters
     */
    @JvmStatic
    fun isBlank(str: String?): Boolean {
        if (str == null) return true
        var start = 0
        var end = str.length - 1
        var foundNonSpaceChar = false

        var cur = start
        while (cur <= end) {
            // First scans forward from the front until it finds a non-space character, then scans
            // back from the end, stopping at a non-space character.
            val curChar = str[if (!foundNonSpaceChar) cur else end]
            val isSpaceChar = curChar <= ' '

            if (!foundNonSpaceChar) {
                if (!isSpaceChar) {
                    foundNonSpaceChar = true
                } else {
                    cur++
                }
            } else {
                if (!isSpaceChar) {
                    break
                } else {
                    end--
                }
            }
        }

        // The remaining range is empty only when the forward scan ran past the end; for example, "
        // " leaves cur at 2 and end at 1, so the result is true.
        return str.subSequence(cur, end + 1).toString().length == 0
    }
}
