/*
 * Wraps a nullable search user record as list item type 102 for a multi-type list.
 */
package com.dorvarex.girgir.home.page.search

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.girgir.proto.nano.GirgirSearch

class SearchUserItem(var userInfo: GirgirSearch.SearchUserInfo?) : MultiItemEntity {
    override fun getItemType(): Int = 102

}
