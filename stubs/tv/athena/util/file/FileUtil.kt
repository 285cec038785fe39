// Stand-in for the Athena util SDK (not available): its file helper under the name the room's
// prepare page uses; delete removes a file.
package tv.athena.util.file

object FileUtil {
    fun delete(path: String?): Boolean = ufc0c_2.ﴦ(path)
}
