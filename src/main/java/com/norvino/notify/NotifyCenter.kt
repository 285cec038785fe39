/*
 * Adds notification fragments to the activity's content view and removes them, by tag, committing
 * each change at once.
 */
package com.norvino.notify

import androidx.fragment.app.FragmentActivity

/** Shows in-app notifications: the fetcher's fragment on top of the activity's content. */
object NotifyCenter {

    fun show(activity: FragmentActivity, fetcher: IContentFetcher) {
        val manager = activity.supportFragmentManager
        // Any fragment already under this tag is removed first, so a repeated show replaces it
        // rather than stacking a second one.
        manager.findFragmentByTag(fetcher.fragmentTag())?.let { manager.beginTransaction().remove(it).commitNow() }
        manager.beginTransaction().add(android.R.id.content, fetcher.fetchFragment(activity), fetcher.fragmentTag()).commitNow()
    }

    fun dismiss(activity: FragmentActivity, tag: String) {
        val manager = activity.supportFragmentManager
        // A tag with no fragment is ignored.
        manager.findFragmentByTag(tag)?.let { manager.beginTransaction().remove(it).commitNow() }
    }
}
