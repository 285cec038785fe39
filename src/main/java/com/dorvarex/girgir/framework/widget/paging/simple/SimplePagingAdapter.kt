package com.dorvarex.girgir.framework.widget.paging.simple

import com.dorvarex.girgir.framework.widget.paging.adapter.DifferData
import com.dorvarex.girgir.framework.widget.paging.adapter.PagingAdapter

/**
 * A paged list that also shows items added outside the pages ([addMsg], kept after the paged
 * items) and replaces a shown item by an equal one ([updateMsg]).
 */
abstract class SimplePagingAdapter : PagingAdapter<DifferData>() {
    private var paged: List<DifferData> = emptyList()
    private val added = ArrayList<DifferData>()

    override fun show(list: List<DifferData>) {
        paged = list
        super.show(paged + added.filter { it !in paged })
    }

    fun addMsg(data: DifferData) {
        if (data !in added) added += data
        show(paged)
    }

    fun updateMsg(data: DifferData) {
        paged = paged.map { if (it == data) data else it }
        for (i in added.indices) if (added[i] == data) added[i] = data
        show(paged)
    }

    /** The items from [min] to [max] (positions shown on screen); empty when none are. */
    fun getItem(min: Int, max: Int): List<DifferData> =
        if (min < 0 || max < min) emptyList() else items.subList(min, minOf(max + 1, items.size))
}
