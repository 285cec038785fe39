package com.dorvarex.girgir.framework.widget.paging.adapter

/** An item of a paged list; items are the same when equal. */
interface DifferData
