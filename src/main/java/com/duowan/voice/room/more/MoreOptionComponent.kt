/*
 * Fragment that runs the room's "more" button and the chain of dialogs behind it, from a menu
 * dialog to room settings, room mode, lock toggle, beauty and sticker, banned list and managers.
 * initViews observes linking state and the mic list to show or hide the button, and each true
 * value from the view model's show flow also opens the menu. The menu's listener sends each choice
 * to a show method or a RoomConsole call, and the sub-dialogs' confirm listeners write back
 * through the shared activity view models. The room's sound flag lives in moreOptionVm and is read
 * by the menu, switchSound and handleVolumeChange. Room notice changes are also inserted into the
 * public chat as local messages.
 */
package com.duowan.voice.room.more

import android.text.TextUtils
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import androidx.lifecycle.lifecycleScope
import com.duowan.voice.commoncomponent.music.MusicDataSource
import com.duowan.voice.room.LiveBaseFragment
import com.duowan.voice.room.RoomReporter
import com.duowan.voice.room.chat.view.viewholder.ChatSpanKey
import com.duowan.voice.room.more.settings.RoomManagersDialog
import com.duowan.voice.room.more.view.BannedListDialog
import com.duowan.voice.room.more.view.MoreOptionSettingDialog
import com.duowan.voice.room.more.view.RoomLockToggleDialog
import com.duowan.voice.room.more.view.RoomModeDialog
import com.duowan.voice.room.more.view.RoomSettingDialog
import com.duowan.voice.room.operate.RoomConsole
import com.duowan.voice.room.roominfo.RoomInfoDataSource
import com.duowan.voice.room.roomlink.RoomVolumeManager
import com.duowan.voice.room.roomrevenue.RoomRevenueDataSource
import com.duowan.voice.videochat.R
import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.videochat.api.LinkStatus
import com.duowan.voice.zeus.ThunderManager
import com.duowan.voice.zeus.ZeusHelper
import com.duowan.voice.zeus.ZeusRoom
import com.duowan.voice.zeus.ZeusSession
import com.dorvarex.girgir.commonresource.dialog.CommonDialog
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.util.gone
import com.dorvarex.girgir.framework.util.isNetworkAvailable
import com.dorvarex.girgir.framework.util.orFalse
import com.dorvarex.girgir.framework.util.visible
import com.dorvarex.girgir.framework.widget.ViewClickUtil
import com.dorvarex.girgir.framework.widget.dialog.CommonBottomDialog
import com.dorvarex.girgir.framework.widget.dialog.LoadingDialogV2Utils
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.videobeauty.IVideoBeautyService
import com.thunder.livesdk.ThunderEngine
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientLivepublish
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import log.Logger
import account.AccountManager
import bztype.LiveBzTypeUtil
import cache.CacheManager
import ktv.KtvModeManager
import service.ServiceLocator
import tv.athena.live.LiveCallback
import tv.athena.livesdk.LiveSdk

class MoreOptionComponent: LiveBaseFragment(){
    /**
     * Dialog references are kept so that listeners can update or dismiss the open dialog later;
     * onDestroy clears their listeners and sets them back to null.
     */
    private var roomSettingDialog: RoomSettingDialog? = null
    private var roomModeDialog: RoomModeDialog? = null
    private var moreOptionSettingDialog: MoreOptionSettingDialog? = null
    private val tag = "MoreOptionComponent"
    /**
     * These are activity-scoped view models, so this fragment shares them with the activity and
     * with any other fragment that asks for the same types.
     */
    private val moreOptionVm by activityViewModels<MoreOptionDataSource>()
    private val roomInfoVm by activityViewModels<RoomInfoDataSource>()
    private val musicVm by activityViewModels<MusicDataSource>()
    private val roomRevenueVm by activityViewModels<RoomRevenueDataSource>()

    /**
     * Notifies KtvModeManager before asking RoomConsole to change the live type; the second
     * argument is passed as true on every call in this class.
     */
    private fun switchKtvMode(liveBzType: Int) {
        Logger.info(tag, "switchKtvMode liveBzType $liveBzType.")
        KtvModeManager.onSwitchMode(liveBzType)
        RoomConsole.changeLiveBzType(liveBzType, true)
    }

    /**
     * The coroutine runs in the activity's lifecycleScope, so it is not cancelled when this
     * fragment is destroyed. The two DESTROYED checks on the fragment's own lifecycle stop it from
     * building a dialog for a dead fragment. The loading dialog is hidden on both exit paths.
     */
    private fun showRoomSettingDialog() {
        activity?.let { fragActivity ->
            LoadingDialogV2Utils.showLoading(fragActivity)
            fragActivity.lifecycleScope.launch (Dispatchers.IO) {
                // The notice is fetched on the IO dispatcher before room notice data is read
                // below, so the notice passed to the dialog can reflect this fetch.
                moreOptionVm.fetchNotice()

                if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
                    withContext(Dispatchers.Main) { LoadingDialogV2Utils.hideLoading(fragActivity) }
                    return@launch
                }

                val roomTitle = roomInfoVm.getRoomTitle()
                val roomNotice = ZeusRoom.getRoomNoticeData().value?.content ?: ""
                val isQuickJoin = ZeusHelper.isQuickJoin()
                Logger.info(tag, "roomTitle:$roomTitle roomNotice:$roomNotice isQuickJoin:$isQuickJoin")

                withContext(Dispatchers.Main) {
                    LoadingDialogV2Utils.hideLoading(fragActivity)
                    // This check runs after hideLoading, so the spinner is always removed, even
                    // when the fragment died during the fetch.
                    if (lifecycle.currentState == Lifecycle.State.DESTROYED) return@withContext
                    roomSettingDialog = RoomSettingDialog().apply {
                        setListener(roomSettingListener)

                        setData(
                            roomTitle,
                            roomNotice,
                            roomRevenueVm.getApplyNeedPayData().value.orFalse(),
                            isQuickJoin,
                            ZeusHelper.getJoinMicMode() == 2,
                            ZeusRoom.getBusinessType(),
                            ZeusRoom.getRoomInfo()?.baseInfo?.liveBzType ?: 1,
                            ZeusRoom.getRoomExtInfo()
                        )
                    }
                    roomSettingDialog?.show(fragActivity)
                }
            }
        }
    }

    /**
     * 是否可以切换 KTV 房间类型
     */
    private fun isLiveBzTypeValid(targetBzType: Int): Boolean {
        // With no room info, the current type stays 0 and the seat check below is skipped unless
        // LiveBzTypeUtil counts 0 as a many-mic type.
        var currentBzType = 0
        ZeusRoom.getRoomInfo()?.baseInfo?.let {
            currentBzType = it.liveBzType
        }

        // Counts only seats that hold a user; a null mic list gives 0.
        val onMicUserCount = ZeusRoom.getMicList()?.filter { it.user != null }?.size ?: 0

        Logger.info(tag, "isLiveBzTypeValid onMicUserCount $onMicUserCount targetBzType $targetBzType, currentBzType $currentBzType.")

        /** 切换到少麦位类型时需要检查麦位 */
        if (LiveBzTypeUtil.isFewMicType(targetBzType) && LiveBzTypeUtil.isManyMicType(currentBzType) && onMicUserCount > 4) {
            // Example: users at indices 0, 1, 2, 3 and 5 give a count of 5, and index 5 is greater
            // than 3, so the method returns false. With four or fewer seated users this loop is
            // never run and the method returns true.
            ZeusRoom.getMicList()?.forEachIndexed { index, micInfo ->
                /** 4 号以后的麦位已经有人，不能直接切换 */
                if (index > 3 && micInfo.user != null) {
                    Logger.info(tag, "position $index has user ${micInfo.user?.uid ?: 0L}, can not change ktv room mode directly.")
                    return false
                }
            }
        }

        return true
    }

    private fun handleVolumeChange(volume: Int) {
        Logger.info(tag, "handleVolumeChange $volume.")
        // A volume of 10 or more counts as sound on; for example 50 gives on and 0 gives off.
        moreOptionVm.setSoundOn(volume >= 10)
        moreOptionSettingDialog?.updateSoundState(moreOptionVm.isSoundOn())
    }

    //#region View
    private fun getMoreBtnView(): View? {
        // Returns null when the bottom button component or its cached view is missing, and every
        // caller uses a safe call, so nothing happens then.
        return ZeusRoom.getBottomBtnComponent()?.findCachedView(R.id.tv_more_option)
    }

    override fun initViews() {
        activity?.let {
            /** 连麦信息改变时更新更多按钮的 UI 显示 */
            ZeusRoom.isLinking().observe(viewLifecycleOwner) { status ->
                onLinkingChanged(status)
            }
            // Both the linking observer and this mic list observer only call updateMoreBtnView;
            // neither uses the value it receives.
            ZeusRoom.getMicListData().observe(viewLifecycleOwner) { micInfoMap ->
                onMicListChanged(micInfoMap)
            }

            /** 房间公告更新时在公屏插入公告消息 */
            ZeusRoom.getRoomNoticeData().observe(viewLifecycleOwner) { roomNotice ->
                onRoomNoticeChanged(roomNotice)
            }
        }

        Logger.info(tag, "initViews")

        // distinctUntilChanged means a repeated LIVING value does not trigger another fetch; the
        // fetch runs once each time the status changes to LIVING.
        Transformations.distinctUntilChanged(ZeusRoom.getLinkStatusData()).observe(viewLifecycleOwner, Observer {
            Logger.info(tag, "linkStatus=$it")

            if (it == LinkStatus.LIVING) {
                lifecycleScope.launch {
                    moreOptionVm.fetchNotice()
                }
            }
        })
    }

    /**
     * The button is shown to admins, owners and users who are linking, and hidden for everyone
     * else. The click handler is set again on each visible update.
     */
    private fun updateMoreBtnView() {
        val isAdminOrOwner= ZeusHelper.isAdminOrOwner(AccountManager.getMyUid())
        val isLinking= ZeusRoom.isLinking()?.value == true
        Logger.info(tag, "isAdminOrOwner=${isAdminOrOwner} isLinking=${isLinking}")
        if(isAdminOrOwner || isLinking) {
            getMoreBtnView()?.let { view ->
                ViewClickUtil.onClick(view) {
                    showMoreOptionDialog()
                }
            }

            getMoreBtnView()?.visible()
        }else {
            getMoreBtnView()?.gone()
        }
    }
    //#endregion

    //#region Dialog
    private fun showMoreOptionDialog() {
        // The dialog gets a snapshot of room and user state taken when it opens. Later changes
        // reach it only through updateSoundState and updateCameraState.
        activity?.let { fragActivity ->
            moreOptionSettingDialog = MoreOptionSettingDialog().apply {
                val isLocked = ZeusRoom.getRoomInfo()?.baseInfo?.locked ?: false
                val isOnMic = ZeusHelper.isOnMic()
                val isManager = ZeusHelper.isManager()
                val isRoomOwner = ZeusHelper.isRoomOwner()
                val isVideoOpen = ZeusHelper.isVideoOpen(AccountManager.getMyUid())
                val isMicOpen = ZeusHelper.isMicOpen(AccountManager.getMyUid())
                // A null linking value is treated as not linking.
                val isLinking = ZeusRoom.isLinking().value ?: false
                val joinMicMode = ZeusHelper.getJoinMicMode()

                this.setData(
                    isLocked,
                    isOnMic,
                    isManager,
                    isRoomOwner,
                    ZeusRoom.getBusinessType(),
                    isVideoOpen,
                    isMicOpen,
                    moreOptionVm.isSoundOn(),
                    isLinking,
                    joinMicMode
                )

                setListener(moreOptionListener)
            }
            moreOptionSettingDialog?.show(fragActivity)
            ServiceLocator.getService(IHiido::class.java)?.sendEvent("21602", "0003")
        }
    }

    private fun showUnlockRoomDialog() {
        activity?.let { fragActivity ->
            CommonDialog.Builder()
                .content(DrawableUtil.getString(R.string.unlock_room_dialog_content))
                .cancelText(DrawableUtil.getString(R.string.cancel))
                .confirmText(DrawableUtil.getString(R.string.confirm))
                .onConfirmListener(object : CommonDialog.Builder.OnConfirmListener {
                    override fun onConfirm() {
                        // The room is unlocked only when the user confirms; cancel does nothing.
                        moreOptionVm.unlockRoom()
                    }
                })
                .build()
                .show(fragActivity)
        }
    }

    private fun showRoomModeDialog() {
        activity?.let { fragActivity ->
            roomModeDialog = RoomModeDialog()
            roomModeDialog?.setListener(roomModeListener)

            // Supported types are copied into a new mutable list, so the removals below do not
            // change the list held by roomInfoVm's LiveData.
            val allowedLiveBzTypes = roomInfoVm.getSupportBzTypes()?.value
            val showModeMutableList = mutableListOf<Int>()
            allowedLiveBzTypes?.let {
                showModeMutableList.addAll(it)
            }

            when(ZeusRoom.getBusinessType()) {
                // Both KTV types are removed from the choices in LIVE_ROOM_5 and LIVE_ROOM_7
                // rooms; every other business type shows the full supported list.
                BusinessType.LIVE_ROOM_5, BusinessType.LIVE_ROOM_7 -> {
                    showModeMutableList.remove(BusinessType.LIVE_ROOM_KTV_1_3.value)
                    showModeMutableList.remove(BusinessType.LIVE_ROOM_KTV_1_7.value)
                }
                else -> {

                }
            }

            roomModeDialog?.setData(ZeusRoom.getBusinessType().value, showModeMutableList)
            roomModeDialog?.show(fragActivity)
        }
    }

    private fun showBeautyDialog() {
        activity?.let { fragActivity ->
            CommonBottomDialog.Builder(fragActivity)
                .addItem(fragActivity.getString(R.string.beauty_setting)) {
                    ServiceLocator.getService(IVideoBeautyService::class.java)?.getBeautyApi()?.showBeautyFragment(fragActivity)
                }
                .addItem(fragActivity.getString(R.string.sticker_setting)) {
                    // The sticker panel opens only while the network is available; without it only
                    // a toast is shown and the preference is not written.
                    if (isNetworkAvailable()) {
                        Logger.info(tag, "showStickerFragment")
                        ServiceLocator.getService(IVideoBeautyService::class.java)?.getStickerApi()?.showStickerFragment(fragActivity)
                        // The preference key is the user's uid followed by
                        // "sticker_preview_shown", so the flag is stored separately for each
                        // account.
                        CacheManager.getPref()!!.putBoolean("${AccountManager.getMyUid()}sticker_preview_shown", true)
                    } else {
                        ToastUtil.showToast(R.string.network_error)
                    }
                }
                .build()
                .show()
        }
        // These two reports are sent even when there is no activity and no dialog was shown.
        RoomReporter.reportFunctionClick("4")
        ServiceLocator.getService(IHiido::class.java)?.sendEvent("20701", "0017")
    }

    private val moreOptionListener by lazy {
        object : MoreOptionSettingDialog.MoreOptionClickListener {
                override fun onBeautyClick() {
                    Logger.info(tag, "onBeautyClick")
                    showBeautyDialog()
                }

                override fun onCameraClick() {
                    Logger.info(tag, "onCameraClick")
                    // The camera icon is set to the opposite of the state read before switchCamera
                    // runs. The report below reads the state again after the switch.
                    moreOptionSettingDialog?.updateCameraState(!ZeusHelper.isVideoOpen(AccountManager.getMyUid()))
                    RoomConsole.switchCamera()
                    RoomReporter.reportCameraSwitch(
                        ZeusHelper.isVideoOpen(AccountManager.getMyUid()),
                        ZeusHelper.isFrontCamera()
                    )
                }

                override fun onSoundClick() {
                    Logger.info(tag, "onSoundClick")
                    switchSound()
                }

                override fun onBannedListClick() {
                    Logger.info(tag, "onBannedListClick")
                    // The banned list dialog is created for the current room id, and its actions
                    // go through bannedListListener.
                    activity?.let { fragActivity ->
                        val bannedListDialog = BannedListDialog.newInstance(ZeusSession.getRoomId())
                        bannedListDialog.setListener(bannedListListener)
                        bannedListDialog.show(fragActivity)
                    }
                }

                override fun showManagersDialog() {
                    activity?.let { fragActivity ->
                        val roomManagerDialog = RoomManagersDialog()
                        roomManagerDialog.setRoomId(ZeusSession.getRoomId())
                        roomManagerDialog.show(fragActivity)
                    }
                }

                override fun onRoomSettingClick() {
                    Logger.info(tag, "onRoomSettingClick")
                    showRoomSettingDialog()
                }

                override fun onModeChangeClick() {
                    Logger.info(tag, "onModeChangeClick")
                    showRoomModeDialog()
                }

                override fun onRoomLockToggleClick() {
                    Logger.info(tag, "onRoomLockToggleClick")
                    // A locked room leads to the unlock confirmation, and an open room leads to
                    // password setup. The menu is dismissed in both cases.
                    if(ZeusRoom.getRoomInfo()?.baseInfo?.locked == true) {
                        //锁房 -> 公开
                        showUnlockRoomDialog()
                    }else {
                        //公开 -> 锁房
                        showSetupRoomPwdDialog()
                    }

                    moreOptionSettingDialog?.dismiss()
                }

                override fun oprUserMic(targetLinkStatus: Boolean) {
                    Logger.info(tag, "oprUserMic targetLinkStatus $targetLinkStatus")
                    if (targetLinkStatus) {
                        // Position 1 is the fallback when no empty seat is found. Example: seat 1
                        // holds a user and seat 2 is empty, so upMic(2) is called.
                        var firstAvailablePos = 1
                        val micList = ZeusRoom.getMicList()
                        micList?.let {
                            for (item in it) {
                                if (item.user == null && item.seat != null) {
                                    firstAvailablePos = item.seat.position
                                    break
                                }
                            }
                            // upMic is called only when a mic list exists; with a null list
                            // nothing is requested.
                            RoomConsole.upMic(firstAvailablePos)
                        }
                        Logger.info(tag, "firstAvailablePos = $firstAvailablePos \n micInfoMap $micList.")
                    } else {
                        RoomConsole.downMic(AccountManager.getMyUid())
                    }
                }

            }
    }

    private val roomModeListener by lazy {
        object : RoomModeDialog.RoomModeClickListener {
            override fun onConfirmClick(targetBzType: Int) {
                Logger.info(tag, "roomModeListener onConfirmClick targetLiveBzType $targetBzType current:${ZeusRoom.getBusinessType().value}")
                // The mode dialog is dismissed before any checks, so it closes even when the type
                // does not change or the switch is refused.
                roomModeDialog?.dismiss()

                // Choosing the current type sends no request.
                if (ZeusRoom.getBusinessType().value == targetBzType) {
                    Logger.info(tag, "liveBzType not change, return")
                    return
                }

                if (isLiveBzTypeValid(targetBzType = targetBzType)) {
                    switchKtvMode(targetBzType)
                } else {
                    ToastUtil.showToast(R.string.ktv_mode_change_tips)
                }
            }

        }
    }

    private val bannedListListener by lazy {
        object : BannedListDialog.BannedListOptionClickListener {
                override fun showUserCard(yyUid: Long, liveBzType: Int) {
                    getZeusViewModel().showUserCard(yyUid, liveBzType)
                }

                override fun unBlockUserSpeaker(yyUid: Long, function: ((result: Boolean) -> Unit)?) {
                    // The speaker block is removed by calling blockUserSpeaker with false. The
                    // callback, when given, gets true on success and false on failure.
                    LiveSdk.instance.getRoomMicService().blockUserSpeaker(
                        ZeusSession.getRoomId().toString(), yyUid, false, object : LiveCallback {
                            override fun onSuccess() {
                                function?.invoke(true)
                            }

                            override fun onFailed() {
                                function?.invoke(false)
                            }

                        }
                    )
                }
            }
    }

    private val roomSettingListener by lazy {
        object : RoomSettingDialog.RoomSettingClickListener {
            override fun onConfirmClick(
                roomTitle: String,
                roomNotice: String,
                isUpFree: Boolean,
                autoUpMic: Boolean,
                quickJoin: Boolean,
                targetBusinessType: Int
            ) {
                Logger.info(tag, "isUpFree: $isUpFree autoUpMic: $autoUpMic roomTitle: $roomTitle roomNotice: $roomNotice businessType: ${ZeusRoom.getBusinessType().value}")
                // In KTV rooms the chosen business type is validated and switched. In other rooms
                // the quick join flag becomes mic mode 2 or 1.
                if (ZeusRoom.getBusinessType().isKtvRoom()) {
                    if (isLiveBzTypeValid(targetBzType = targetBusinessType)) {
                        switchKtvMode(targetBusinessType)
                    } else {
                        ToastUtil.showToast(R.string.ktv_mode_change_tips)
                    }
                } else {
                    RoomConsole.changeMicMode(if (quickJoin) 2 else 1)
                }

                // The fields below are written whether or not the KTV switch was refused.
                moreOptionVm.setAutoUpMic(autoUpMic)
                // The new title is passed together with the title and cover currently held by
                // roomInfoVm.
                moreOptionVm.updateRoomInfo(roomTitle, roomInfoVm.getRoomTitle(), roomInfoVm.getRoomCover())
                moreOptionVm.updateRoomNotice(roomNotice)
                roomRevenueVm.setApplyNeedPay(isUpFree)

                roomSettingDialog?.dismiss()
            }
        }
    }

    private fun switchSound() {
        Logger.info(tag, "switchSound hasMuteRoomVolume:${moreOptionVm.isSoundOn()}")
        // In KTV rooms the sound flag is not changed here. initObserver registers
        // handleVolumeChange only for these types, and it sets the flag from the volume that
        // RoomVolumeManager reports.
        if (ZeusRoom.getBusinessType() == BusinessType.LIVE_ROOM_KTV_1_3 || ZeusRoom.getBusinessType() == BusinessType.LIVE_ROOM_KTV_1_7) {
            // While the user's own music round is playing, the sound cannot be turned off,
            // although it can still be turned on.
            if (musicVm.isSelfMusicRoundData().value == true && moreOptionVm.isSoundOn()) {
                ToastUtil.showToast(R.string.room_ktv_cannot_close_sound)
                return
            }
            if (moreOptionVm.isSoundOn()) {
                RoomVolumeManager.setVolume(3, 0)
                ToastUtil.showToast(R.string.room_mute_on_success)
            } else {
                RoomVolumeManager.setVolume(3, 50)
                ToastUtil.showToast(R.string.room_mute_off_success)
            }
        } else {
            val engine: ThunderEngine? = ThunderManager.engine
            // The current flag is passed before it is flipped: when sound is on, true is passed to
            // stop all remote audio, and when it is off, false resumes it.
            engine?.stopAllRemoteAudioStreams(moreOptionVm.isSoundOn())
            moreOptionVm.setSoundOn(!moreOptionVm.isSoundOn())
            moreOptionSettingDialog?.updateSoundState(moreOptionVm.isSoundOn())

            // The toast reads the flag after the flip: off shows the mute success text and on
            // shows the unmute text.
            ToastUtil.showToast(if (!moreOptionVm.isSoundOn()) R.string.room_mute_on_success else R.string.room_mute_off_success)
        }

        ServiceLocator.getService(IHiido::class.java)?.sendEvent(
            "20701", "0027",
            if (moreOptionVm.isSoundOn()) "1" else "2",
            if (!ZeusHelper.isRoomOwner().orFalse()) {
                if (ZeusRoom.isLinking().value == true) "2" else "3"
            } else {
                "1"
            }
        )
    }

    private fun showSetupRoomPwdDialog() {
        activity?.let { fragActivity ->
            val dialog = RoomLockToggleDialog().apply {
                setType(RoomLockToggleDialog.typeSetupPassword())
                setRoomId(ZeusSession.getRoomId())
                // The password dialog closes itself only for a non-empty password; an empty one
                // leaves it open without a toast.
                setOnPasswordListener { password ->
                    if (!TextUtils.isEmpty(password)) {
                        ToastUtil.showToastText(DrawableUtil.getString(R.string.room_password_setup_suc))
                        dismiss()
                    }
                }
            }

            dialog.show(fragActivity)
        }
    }
    //#endregion

    //#region Lifecycle
    override fun getLogTag(): String {
        return tag
    }

    override fun initData() {
        // Uses the fragment's lifecycleScope, so collection ends when the fragment is destroyed;
        // each true value opens a new menu and false values are ignored.
        lifecycleScope.launch {
            moreOptionVm.getShowMoreOptionFlow().collect {
                if (it) {
                    showMoreOptionDialog()
                }
            }
        }
    }

    override fun initObserver() {
        super.initObserver()

        /** KTV 房间切换音量后更新 UI 显示 */
        if ((ZeusRoom.getBusinessType() == BusinessType.LIVE_ROOM_KTV_1_3
                    || ZeusRoom.getBusinessType() == BusinessType.LIVE_ROOM_KTV_1_7)) {
            // Only KTV rooms observe the volume, and the business type is read once here, so the
            // observer is not added or removed if the type changes later.
            RoomVolumeManager.observeVolume(viewLifecycleOwner) { volume -> handleVolumeChange(volume) }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Listeners are cleared first so that dialogs outliving the fragment do not call back into
        // it, and then the references are dropped.
        moreOptionSettingDialog?.setListener(null)
        roomSettingDialog?.setListener(null)
        roomModeDialog?.setListener(null)

        moreOptionSettingDialog = null
        roomSettingDialog = null
        roomModeDialog = null
    }

    private fun onLinkingChanged(isLinking: Boolean?) {
        updateMoreBtnView()
    }

    private fun onMicListChanged(micInfoMap: List<*>?) {
        updateMoreBtnView()
    }

    private fun onRoomNoticeChanged(roomNotice: Lpfm2ClientLivepublish.GetRoomNoticeResp?) {
        if (roomNotice == null) {
            return
        }
        val content: String = roomNotice.content
        // Blank notices and a notice equal to the last recorded one are skipped, so the same
        // notice is not posted to chat twice.
        if(!content.isBlank() && ZeusRoom.getLastNotice() != roomNotice.content) {
            val notice: String? = roomNotice.content
            if(!notice.isNullOrEmpty()){
                // The last notice is recorded before the coroutine starts, so a repeated emission
                // arriving while the message is being inserted is already filtered out.
                ZeusRoom.setLastNotice(notice)
                lifecycleScope.launch(Dispatchers.IO) {
                    val titleStr = DrawableUtil.getString(R.string.im_room_notice_header_text)
                    // The message is the header string, a newline and the notice text, shown in
                    // the colour stored under the text colour span key.
                    val showText = titleStr + "\n" + notice
                    val spanMap = HashMap<String, String>()
                    spanMap[ChatSpanKey.KEY_TEXT_COLOR] = "#94FFC5"
                    ZeusHelper.insertLocalMessage(10, showText, spanMap)
                }
            }
        }
    }
    //#endregion
}
