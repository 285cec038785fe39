package com.dorvarex.girgir.revenue.api.gift

import tv.athena.core.sly.SlyMessage

/** Closes an open gift panel. */
class CloseGiftDialogEvent : SlyMessage
