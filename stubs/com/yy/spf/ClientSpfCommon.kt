// Stand-in for the SPF protocol SDK (not available): the common request head under its shrunk
// names (ufdc5_2 the head; its builder ﺻ() with 滑 bizType, 卵 package name, ﶻ group id).
package com.yy.spf

object ClientSpfCommon {
    class ufdc5_2(val bizType: Int, val packageName: String, val groupId: String) {
        class Builder {
            private var bizType = 0
            private var packageName = ""
            private var groupId = ""

            fun 滑(value: Int) = apply { bizType = value }
            fun 卵(value: String) = apply { packageName = value }
            fun ﶻ(value: String) = apply { groupId = value }
            fun build() = ufdc5_2(bizType, packageName, groupId)
        }

        companion object {
            @JvmStatic
            fun ﺻ() = Builder()
        }
    }
}
