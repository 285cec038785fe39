package com.dorvarex.girgir.commonresource.bean

/** Asks the page for an app upgrade: state 0 starts it, any other state ends its loading. */
class AppVersionUpgradeEvent(@JvmField val state: Int)
