/*
 * A full-width row of item type 2, posted alone after a refresh that returns no rooms.
 */
package com.dorvarex.girgir.home.page.match

import com.chad.library.adapter.base.entity.MultiItemEntity

class SectionItem : MultiItemEntity {
    override fun getItemType(): Int = 2

}
