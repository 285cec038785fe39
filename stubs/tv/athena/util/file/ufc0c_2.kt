// Stand-in for the Athena util SDK (not available): its file helper (obfuscated names as the
// callers spell them); ﴦ deletes a file.
package tv.athena.util.file

import java.io.File

class ufc0c_2 {
    companion object ﻸ {
        fun ﴦ(path: String?): Boolean = path != null && File(path).delete()
    }
}
