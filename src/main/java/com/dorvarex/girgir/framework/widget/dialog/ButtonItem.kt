package com.dorvarex.girgir.framework.widget.dialog

/** One row of a CommonBottomDialog: its text and what a tap on it does. */
class ButtonItem(val text: String, val action: () -> Unit)
