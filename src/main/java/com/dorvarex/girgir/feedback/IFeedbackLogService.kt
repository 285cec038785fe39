package com.dorvarex.girgir.feedback

import android.app.Activity

/** The feedback (customer service) page. */
interface IFeedbackLogService {
    fun openFeedback(activity: Activity)
}
