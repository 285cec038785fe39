// Stand-in for the Hiido stats SDK (not available): the key/value content of one stats event.
package com.yy.hiidostatis.api

class StatisContent {
    val content: MutableMap<String, String> = LinkedHashMap()

    fun put(key: String, value: Any?) {
        content[key] = value.toString()
    }
}
