// Stand-in for the Hiido stats SDK (not available): the properties attached to an event.
package com.yy.hiidostatis.defs.obj

class Property {
    val properties: MutableMap<String, String?> = LinkedHashMap()

    fun putString(key: String, value: String?) {
        properties[key] = value
    }
}
