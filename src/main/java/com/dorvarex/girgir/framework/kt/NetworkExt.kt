package com.dorvarex.girgir.framework.kt

import android.content.Context
import android.net.ConnectivityManager

/** Whether the device has a network connection. */
val Context.isConnected: Boolean
    get() = (getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.isConnected == true
