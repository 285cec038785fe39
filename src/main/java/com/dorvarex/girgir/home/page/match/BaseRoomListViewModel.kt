/*
 * Base ViewModel for room lists. It keeps raw DATA items in rawItems and exposes MultiItemEntity
 * lists through two SafeLiveData fields. Subclasses implement ﵔ, which convertToEntity uses unless
 * it is overridden.
 */
package com.dorvarex.girgir.home.page.match

import androidx.lifecycle.ViewModel
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData

abstract class BaseRoomListViewModel<DATA> : ViewModel() {

    private var isLoading = false
    protected var hasMore = false
    /**
     * This changes only through setHeaderEntity.
     */
    private var headerEntity: MultiItemEntity? = null

    protected val rawItems = ArrayList<DATA>()

    val listLiveData = SafeLiveData<List<MultiItemEntity>>()
    val roomLiveData = SafeLiveData<List<MultiItemEntity>>()

    protected open fun convertToEntity(data: DATA): MultiItemEntity = ﵔ(data)
    protected abstract fun ﵔ(data: DATA): MultiItemEntity

    fun loadBanners() {

    }

    protected fun setRefreshing(refreshing: Boolean) {}

    protected fun setItems(items: ArrayList<DATA>) {}

    protected fun fetchItems(): ArrayList<DATA> {

        return arrayListOf()
    }

    /**
     * Returns the same listLiveData instance, so observers of either property see the same
     * updates. roomListLiveData mirrors roomLiveData in the same way.
     */
    val itemsLiveData: SafeLiveData<List<MultiItemEntity>>
        get() {

            return listLiveData
        }

    val roomListLiveData: SafeLiveData<List<MultiItemEntity>>
        get() = roomLiveData

    protected fun setLoading(loading: Boolean) {}

    protected fun refresh() {}

    private fun setHeaderEntity(entity: MultiItemEntity?) {
        headerEntity = entity
    }

    protected fun clearItems() {}

    private fun buildHeaderEntity(): MultiItemEntity? {

        return null
    }

}
