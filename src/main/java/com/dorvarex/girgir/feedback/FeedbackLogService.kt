/*
 * Opens the customer-service page whose address comes from UserRepository, through the URI
 * service. The address is fetched in a new main-thread coroutine, and the page opens only when the
 * address is non-empty and the activity is not finishing.
 */
package com.dorvarex.girgir.feedback

import android.app.Activity
import com.dorvarex.girgir.repository.UserRepository
import com.dorvarex.girgir.schemalaunch.IUriService
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import service.ServiceLocator

/** The feedback page: the customer-service page whose address the server gives. */
class FeedbackLogService : IFeedbackLogService {
    override fun openFeedback(activity: Activity) {
        MainScope().launch {
            val url = UserRepository.getCustomerServiceData()?.url
            // The finishing check comes after the fetch, so an activity closed while waiting does
            // not open the page.
            if (!url.isNullOrEmpty() && !activity.isFinishing) ServiceLocator.getService(IUriService::class.java)?.openUrl(url)
        }
    }
}
