package com.dorvarex.girgir.certification.api

import android.app.Activity

/** The real-name certification. */
interface ICertificationService {
    /** Opens the real-name certification over [activity]. */
    fun showCertification(activity: Activity?)
}
