/*
 * Feeds the match screen's LiveData from three sources: the pushed match state for the matched
 * uid, the music service's flow, and calls made through VQMthViewMainModel and matchCall for
 * starting and cancelling, avatars and tips. Collection starts in init and ends with
 * viewModelScope. Views read the data only through the observe methods, each bound to a
 * LifecycleOwner.
 */
package com.dorvarex.girgir.home.videomatch

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorvarex.girgir.home.quick.repo.IBgm
import com.dorvarex.girgir.home.quick.repo.IVQMUserInfo
import com.dorvarex.girgir.home.quick.repo.matchCall
import com.dorvarex.girgir.home.quick.repo.repoScope
import com.dorvarex.girgir.home.quick.vm.VQMthViewMainModel
import com.girgir.proto.liveplay.nano.VideoMatch
import com.girgir.proto.nano.GirgirUser
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import log.Logger
import service.ServiceLocator

/**
 * The match screen's state: the looping avatars, the tips, the background music, and the uid the
 * server paired the user with (from the match state it pushes).
 */
class VideoMatchViewModel : ViewModel() {
    private val main = VQMthViewMainModel()
    private val avatars = MutableLiveData<List<GirgirUser.RecommendUserInfo>>()
    private val matchedUid = MutableLiveData<Long>()
    private val tips = MutableLiveData<List<String>>()
    private val bgmState = MutableLiveData<Boolean>()
    private val bgm: IBgm? get() = ServiceLocator.getService(IBgm::class.java)

    init {
        ServiceLocator.getService(IVQMUserInfo::class.java)?.matchingStateFlow()?.let { state ->
            viewModelScope.launch {
                // drop(1) skips the value the state flow already holds when collection starts, so
                // only pushes after the screen opened count. A null state or a missing selfInfo
                // gives 0, meaning not matched.
                state.drop(1).collect { matchedUid.value = it?.selfInfo?.matchedUid ?: 0L }
            }
        }
        // Mirrors the music flow into LiveData so toggles reach the view. Without the service
        // nothing is collected, and bgmState never gets a value.
        bgm?.bgmFlow()?.let { flow -> viewModelScope.launch { flow.collect { bgmState.value = it } } }
    }

    fun startMatching(owner: LifecycleOwner) {
        viewModelScope.launch {
            Logger.i(TAG, "start matching: ${main.startMatch()?.result}")
        }
    }

    /** Stops the match on the server; runs on after the screen is gone. */
    fun stopMatching(owner: LifecycleOwner) {
        repoScope().launch { main.cancelMatch(true) }
    }

    /** Starts the match anew: the last one is cancelled, then a new one starts. */
    fun reset() {
        // The uid is cleared first, so observers see 0 before the new match. Cancel is awaited
        // before start, so the server receives them in that order.
        matchedUid.value = 0L
        viewModelScope.launch {
            main.cancelMatch(true)
            main.startMatch()
        }
    }

    fun loadAvatars() {
        viewModelScope.launch {
            matchCall("getMatchAvatars", VideoMatch.GetMatchAvatarsReq(), VideoMatch.GetMatchAvatarsResp())
                .getSuccess()?.let { avatars.value = it.users.toList() }
        }
    }

    fun loadTips() {
        tips.value = main.randomTextList
    }

    fun toggleBgm(owner: LifecycleOwner) {
        val bgm = bgm ?: return
        // stillPlay always answers true here, so the music opens whenever it is off.
        if (bgm.bgmState()) bgm.closeBgm(TAG) else bgm.openBgm(TAG) { true }
    }

    fun observeAvatars(owner: LifecycleOwner, block: (List<GirgirUser.RecommendUserInfo>) -> Unit) =
        avatars.observe(owner) { block(it) }

    fun observeMatchedUid(owner: LifecycleOwner, block: (Long) -> Unit) = matchedUid.observe(owner) { block(it) }

    fun observeTips(owner: LifecycleOwner, block: (List<String>) -> Unit) = tips.observe(owner) { block(it) }

    fun observeBgmState(owner: LifecycleOwner, block: (Boolean) -> Unit) = bgmState.observe(owner) { block(it) }

    companion object {
        private const val TAG = "VideoMatchViewModel"
    }
}
