package com.dorvarex.girgir.framework.dataconfig.data

/** The main screen's tabs, by the value that callers pass as `tab`. */
enum class FragmentTab(val value: Int) {
    HOME(0),
    ROOM(1),
    MESSAGE(2),
    MINE(3);

    companion object {
        @JvmStatic
        fun of(value: Int): FragmentTab = values().firstOrNull { it.value == value } ?: HOME
    }
}
