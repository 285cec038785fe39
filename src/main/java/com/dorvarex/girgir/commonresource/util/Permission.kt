package com.dorvarex.girgir.commonresource.util

/** The answer a permission request ends with. */
enum class Permission { GRANT, CANCEL, NEVER_ASK }
