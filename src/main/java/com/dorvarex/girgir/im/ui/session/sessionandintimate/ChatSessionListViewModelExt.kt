package com.dorvarex.girgir.im.ui.session.sessionandintimate

import com.dorvarex.girgir.im.ui.session.ChatSessionListViewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import androidx.paging.PagingData
import com.dorvarex.girgir.im.data.db.relation.SessionWithUsers
import com.dorvarex.girgir.im.data.entity.Session
import family.FamilySession

// The view model's members under the names the session page calls them.

val ChatSessionListViewModel.sessionPagingLiveData: SafeLiveData<PagingData<SessionWithUsers>> get() = getSessionPagingLiveData()

/** Reading it starts the session list's pager. */
val ChatSessionListViewModel.sessionListData: Unit get() = getSessionListData()

val ChatSessionListViewModel.applyNumLiveData: MutableLiveData<Int> get() = getApplyNumLiveData() ?: noApplyNum

@Suppress("UNCHECKED_CAST")
val ChatSessionListViewModel.familySessionLiveData: LiveData<FamilySession?>
    get() = (getFamilySessionLiveData() ?: noFamily) as LiveData<FamilySession?>

private val noApplyNum = MutableLiveData<Int>()
private val noFamily = MutableLiveData<FamilySession?>()

fun ChatSessionListViewModel.loadBanners() = getBannerItemData()

fun ChatSessionListViewModel.loadCustomerServiceData() = getCustomerServiceData()

fun ChatSessionListViewModel.fetchSessionItemAd(isSwitchTab: Boolean) = querySessionItemAd(isSwitchTab)

suspend fun ChatSessionListViewModel.getLatestUnreadSession(): Session? = queryLatestSession()

/** The ad row was opened ([visible]) or the user left: its shown mark follows. */
fun ChatSessionListViewModel.setAdVisible(visible: Boolean) {
    sessionAdLiveData.value?.isShown = visible
}
