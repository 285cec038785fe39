package com.norvino.voicegroup.apply

import androidx.lifecycle.MutableLiveData

/** The join requests waiting for the user's groups. */
object ApplyRepository {
    val applyNum = MutableLiveData(0)

    /** A logged-out user has no requests waiting. */
    fun onLogout() = applyNum.postValue(0)
}
