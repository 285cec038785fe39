package com.dorvarex.girgir.framework.kt

/** A list payload: the page became visible ([isVisible]) or hidden, so rows update without a rebind. */
class VisibleChangePayload(val isVisible: Boolean)
