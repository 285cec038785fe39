/*
 * Shows the RecommendFilterEmptyData row (item type 13). Its tip text follows the current filter
 * type, and its filter button opens RecommendFilterDialog. Both binding the row and tapping the
 * button send IHiido events tagged with the user's gender.
 */
package com.dorvarex.girgir.home.page.home.viewholder

import android.view.View
import android.widget.TextView
import com.dorvarex.girgir.framework.widget.paging.adapter.ItemHelper
import com.dorvarex.girgir.framework.widget.paging.simple.SimpleItemBinder
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.home.R
import com.dorvarex.girgir.home.page.home.RecommendFilterManage
import com.dorvarex.girgir.home.page.home.dialog.RecommendFilterDialog
import gender.GenderHelper
import recommend.RecommendFilterEmptyData
import service.ServiceLocator

class RecommendFilterEmptyViewHolder: SimpleItemBinder<RecommendFilterEmptyData>() {

    override fun getLayoutId(): Int {
        return R.layout.home_recommend_filter_empty
    }

    override fun getItemType(): Int {
        return 13
    }

    override fun onBind(
        helper: ItemHelper,
        item: RecommendFilterEmptyData,
        payloads: List<Any>?
    ) {
        val tv_filter = helper.getView<TextView>(R.id.tv_filter)
        // Filter type 1 picks the city tip and type 2 picks the town tip. Any other value leaves
        // the tip text view unchanged, so it may still show text from an earlier bind.
        when(RecommendFilterManage.getFilterType()){
            1 ->{ helper.setTextRes(R.id.tv_filter_empty_tip, R.string.home_recommend_filter_city) }
            2 ->{ helper.setTextRes(R.id.tv_filter_empty_tip, R.string.home_recommend_filter_town) }
        }
        tv_filter.setOnClickListener { onFilterClick(helper, it) }
        // This fires on every bind, so a row that is bound again reports again. The last argument
        // is "1" for male users and "2" otherwise.
        ServiceLocator.get(IHiido::class.java)?.sendEvent(
            "516008", "0003", if (GenderHelper.isMale()) "1" else "2")
    }

    companion object{
        /**
         * It is kept in the companion, so it can be called without a binder instance.
         */
        fun onFilterClick(helper: ItemHelper, view: View){
            RecommendFilterDialog().show(helper.fragmentManager)
            ServiceLocator.get(IHiido::class.java)?.sendEvent(
                "516008", "0004", if (GenderHelper.isMale()) "1" else "2")
        }
    }

}
