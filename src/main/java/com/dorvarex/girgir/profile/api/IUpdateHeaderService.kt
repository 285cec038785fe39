/*
 * Shows the avatar-update prompt on an activity, tagged with the page that asked.
 */
package com.dorvarex.girgir.profile.api

import androidx.fragment.app.FragmentActivity

/** 头像更新提示：在页面上提示用户换一张真实头像 */
interface IUpdateHeaderService {
    /** 提示从哪个页面发出 */
    enum class SourceType { PROFILE }

    fun showUpdateHeaderFragment(source: SourceType, activity: FragmentActivity)
}
