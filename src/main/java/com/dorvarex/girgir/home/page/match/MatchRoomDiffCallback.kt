/*
 * Diff callback for room lists, built from the new list. Because both checks answer false for
 * every pair, no old item is matched to a new one, and each update is dispatched as removals plus
 * insertions.
 */
package com.dorvarex.girgir.home.page.match

import com.chad.library.adapter.base.diff.BaseQuickDiffCallback
import com.chad.library.adapter.base.entity.MultiItemEntity

class MatchRoomDiffCallback : BaseQuickDiffCallback<MultiItemEntity> {

    constructor(newList: List<MultiItemEntity>?) : super(newList) {
    }


    override fun areItemsTheSame(oldItem: MultiItemEntity, newItem: MultiItemEntity): Boolean {

        return false
    }

    override fun areContentsTheSame(oldItem: MultiItemEntity, newItem: MultiItemEntity): Boolean {

        return false
    }
}
