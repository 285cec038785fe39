/*
 * Lets the user pick the home feed's filter from a list dialog. It stores the choice in
 * RecommendFilterManage and asks the fragment that showed it to reload.
 */
package com.dorvarex.girgir.home.page.home.dialog

import android.app.AlertDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.dorvarex.girgir.home.R
import com.dorvarex.girgir.home.page.home.HomeBaseSubFragment
import com.dorvarex.girgir.home.page.home.RecommendFilterManage

/** Picks the home feed's filter (everyone, same city, same home town); the feed then reloads. */
class RecommendFilterDialog : DialogFragment() {

    fun show(fragmentManager: FragmentManager?) {
        // A null manager shows nothing.
        fragmentManager?.let { show(it, "RecommendFilterDialog") }
    }

    /**
     * which is the row's position in home_filter_types and is stored as the filter type directly,
     * so the array order must match 0, 1 and 2. The reload happens only when the dialog was shown
     * from a HomeBaseSubFragment's child manager.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?) = AlertDialog.Builder(requireContext())
        .setTitle(R.string.home_filter_title)
        .setItems(R.array.home_filter_types) { _, which ->
            RecommendFilterManage.setFilterType(which)
            (parentFragment as? HomeBaseSubFragment)?.refresh()
        }.create()
}
