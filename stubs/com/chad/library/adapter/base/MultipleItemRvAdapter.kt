// Stand-in for BaseRecyclerViewAdapterHelper 2.x (JitPack only, not available): a list whose rows are drawn
// by the item providers that registerItemProvider adds, one per view type.
package com.chad.library.adapter.base

import android.util.SparseArray
import android.view.ViewGroup
import com.chad.library.adapter.base.provider.BaseItemProvider

abstract class MultipleItemRvAdapter<T, V : BaseViewHolder>(data: List<T>?) : BaseQuickAdapter<T, V>(0, data) {
    class ProviderDelegate<T, V : BaseViewHolder> {
        val itemProviders = SparseArray<BaseItemProvider<T, V>>()

        fun registerProvider(provider: BaseItemProvider<T, V>) = itemProviders.put(provider.viewType(), provider)
    }

    protected val mProviderDelegate = ProviderDelegate<T, V>()

    protected abstract fun getViewType(t: T): Int

    abstract fun registerItemProvider()

    fun finishInitialize() = registerItemProvider()

    override fun getItemViewType(position: Int) = getViewType(data[position])

    @Suppress("UNCHECKED_CAST")
    override fun onCreateDefViewHolder(parent: ViewGroup?, viewType: Int): V {
        val provider = mProviderDelegate.itemProviders[viewType]
        provider.mContext = parent!!.context
        return BaseViewHolder(getItemView(provider.layout(), parent)) as V
    }

    /**
     * Binds the row only; the library's convert also sends row taps and long presses to the
     * provider's onClick and onLongClick.
     */
    override fun convert(helper: V, item: T) = mProviderDelegate.itemProviders[helper.itemViewType].convert(helper, item, helper.layoutPosition)
}
