/*
 * Runs the room's seat area inside a fragment. It keeps each seat in line with the room's mic
 * info, and it starts local preview or subscribes to remote video for occupied seats. initViews
 * adds a RoomLinkView, and the observers and flows set up in initData and initObserver feed two
 * paths: refreshLinkUi, which redraws the apply button, and updateSeatData, which redraws seat
 * contents. The first LIVING link status registers the room-info observers and the stream handler,
 * guarded by isLiveStarted; onDestroyView clears that flag and removes the handler. A seat-type
 * change renders a background bitmap, lets the view lay out the seats, then resets video positions
 * and remote subscriptions through initMultiVideo.
 */
package com.duowan.voice.room.roomlink

import account.AccountManager
import android.graphics.Bitmap
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.duowan.voice.chat.base.ChannelLifecycleRepo
import com.duowan.voice.commoncomponent.music.MusicDataSource
import com.duowan.voice.room.LiveBaseFragment
import com.duowan.voice.room.RoomLinkTracker
import com.duowan.voice.room.chat.view.viewholder.PublicScreenStyle
import com.duowan.voice.room.more.MoreOptionDataSource
import com.duowan.voice.room.operate.RoomConsole
import com.duowan.voice.room.operate.RoomOperateManager
import com.duowan.voice.room.roomlink.dialog.RoomDialogHelper
import com.duowan.voice.room.roomlink.seat.SeatListView
import com.duowan.voice.room.roomlink.seat.SeatView
import com.duowan.voice.room.roomlink.seat.VideoSeatView
import com.duowan.voice.room.roomlink.seat.apply.LinkApplyListDialog
import com.duowan.voice.room.roomlink.seat.apply.LinkRecieveInviteDialog
import com.duowan.voice.room.roomrevenue.RoomRevenueDataSource
import com.duowan.voice.videochat.R
import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.videochat.api.LinkStatus
import com.duowan.voice.videochat.utils.toUserInfo
import com.duowan.voice.zeus.ThunderManager
import com.duowan.voice.zeus.ZeusHelper
import com.duowan.voice.zeus.ZeusRoom
import com.duowan.voice.zeus.ZeusSession
import com.duowan.voice.zeus.manager.LiveSdkService
import com.duowan.voice.zeus.manager.ZeusMicManager
import com.duowan.voice.zeus.manager.ZeusStreamManager
import com.girgir.proto.nano.FindYouMission
import com.girgir.proto.nano.GirgirLiveplay
import com.girgir.proto.nano.GirgirUser
import com.dorvarex.girgir.commonresource.util.PermissionDialogUtil
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.glide.GlideUtilsKt
import com.dorvarex.girgir.framework.kt.mapData
import com.dorvarex.girgir.framework.util.BooleanUtil
import com.dorvarex.girgir.framework.util.DimensionUtil
import com.dorvarex.girgir.framework.util.ResourceUtil
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.util.ViewLayoutUtil
import com.dorvarex.girgir.framework.widget.dialog.LoadingDialogV2Utils
import com.dorvarex.girgir.hiido.api.IHiido
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientInterconnect
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientLiveroom
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import log.Logger
import service.ServiceLocator
import tv.athena.live.api.videoarea.LivePublishPlayType
import tv.athena.live.api.videoarea.VideoPositionWrapper
import tv.athena.util.ufc9a_2

class RoomLinkComponent : LiveBaseFragment() {

    private var pendingRunnable: Runnable? = null

    /**
     * Set on the first LinkStatus.LIVING so setRoomInfoListener and setMicInfoListener run once
     * per view. onDestroyView clears it, so a recreated view registers again.
     */
    private var isLiveStarted = false

    /**
     * Handle of the coroutine that waits for mic info and then subscribes.
     * addRemoteVideoAndStartPreview cancels the previous handle before storing a new one, so only
     * the latest wait loop keeps running.
     */
    private var remotePreviewJob: Job? = null

    /**
     * Created in initViews and set to null in onDestroyView. Every UI step reaches it through ?.,
     * so flow or callback work arriving after the view is gone skips its UI updates.
     */
    var linkView: RoomLinkView? = null
        private set

    private val logTag: String = "RoomLinkComponent"

    /**
     * Activity-scoped view models, so these instances are shared with other fragments of the same
     * activity.
     */
    private val moreOptionDataSource by activityViewModels<MoreOptionDataSource>()
    private val roomLinkViewModel: RoomLinkViewModel by activityViewModels()
    private val musicDataSource: MusicDataSource by activityViewModels()
    private val roomRevenueDataSource: RoomRevenueDataSource by activityViewModels()

    private val roomDialogHelper: RoomDialogHelper by lazy {
        RoomDialogHelper()
    }

    /**
     * Called for each seat stream change once setMicInfoListener has registered it; onDestroyView
     * removes it. Positions are 1-based and map to seat list index position - 1.
     */
    private val streamHandler = object : ZeusStreamManager.OnStreamHandler {
        override fun onChanged(
            streamType: Int,
            position: Int,
            isStart: Boolean,
            info: Lpfm2ClientLiveroom.MicInfo
        ) {
            Logger.info(
                logTag,
                "ZeusStreamManager.OnStreamHandler onChanged $streamType $isStart ${info.micStatus} ${info.mediaType}"
            )
            // Evaluates to 0 both when no seat views exist and when linkView or the seat list is
            // missing.
            val seatCount =
                linkView?.findViewById<SeatListView>(R.id.seatListView)?.getSeatViewList()?.size ?: 0
            // 麦位还没创建时先按当前类型创建
            if (seatCount <= 0) {
                // Nothing is built when the business type LiveData holds no value yet; the seat
                // lookups below then find nothing and skip their work.
                ZeusRoom.liveBzTypeLD().value?.let { updateSeatType(it) }
            }
            // Only start events open or close video and refresh user info and ranks. Stop events
            // only go on to the seat data and status refresh below.
            if (isStart) {
                // Stays -1 unless the seat is occupied, which tells updateSeatRankInfo not to
                // append an extra uid.
                var uid = -1L
                // micStatus 1 opens video: preview for the local user, subscribe for others. Any
                // other status closes video for the user still carried in info, if any.
                if (info.micStatus == 1) {
                    openVideo(position, info)
                    uid = info.user.uid
                    // Only the local user's own mic is opened, using the seat's media type.
                    if (uid == AccountManager.myUid()) {
                        ZeusMicManager.openMic(info.mediaType)
                    }
                } else {
                    info.user?.let {
                        closeVideo(position, it.uid, info.mediaType)
                    }
                }
                ZeusRoom.roomUserInfoComponent()?.refreshUserInfo()
                updateSeatRankInfo(uid)
            }

            // Reads the stored mic info for the position rather than the event's info. getOrNull
            // skips out-of-range positions; for example, position 0 gives index -1 and no update.
            linkView?.findViewById<SeatListView>(R.id.seatListView)
                ?.getSeatViewList()?.getOrNull(position - 1)?.updateData(
                    ZeusRoom.getMicInfo(position)?.user.toUserInfo(),
                    musicDataSource.currentSingerUid().value
                )

            // Refreshes the seat's mic and video icons and, for the local user's seat, the local
            // audio stream.
            updateSeatMicStatus(position, info.audioControlStatus, info.mediaType, info.micStatus == 1)
            linkView?.findViewById<SeatListView>(R.id.seatListView)
                ?.getSeatViewList()?.getOrNull(position - 1)?.let { seatView ->
                    val seatUser = info.user.toUserInfo()
                    val mediaType = info.mediaType
                    // mediaType 为 0 或 2 时带视频
                    val checkMediaType = mediaType == 0 || mediaType == 2
                    // For the local user's occupied seat with video, preview is started only when
                    // it is not already bound to this seat's layout, so an active preview is not
                    // restarted.
                    if (seatUser?.uid == AccountManager.myUid() && info.micStatus == 1) {
                        val v = linkView?.findViewById<SeatListView>(R.id.seatListView)
                            ?.getSeatViewList()?.getOrNull(position - 1)
                        if (v != null && v is VideoSeatView && checkMediaType) {
                            if (v.videoLayout != ThunderManager.previewView()) {
                                Logger.info(logTag, "startPreview view != ${position - 1}")
                                ThunderManager.startPreview(v.videoLayout)
                            }
                        }
                    }

                    // True when the seat carries no video while the room's business type is video;
                    // such a seat falls through to the blurred avatar background.
                    val showBlur = !checkMediaType && ZeusRoom.currentBzType().isVideo()

                    // Branch outcomes: seatStatus 2 shows the blur; seatStatus 0 hides the blur
                    // only for media type 0 or 2; any other status refreshes the seat. Example: in
                    // a non-video room, seatStatus 0 with mediaType 1 returns at once and leaves
                    // the blur as it was.
                    if (!showBlur) {
                        val seatStatus = info.seatStatus
                        if (seatStatus != 2) {
                            if (seatStatus == 0) {
                                val type = info.mediaType
                                if (type != 0 && type != 2) {
                                    // This return leaves onChanged, because let is inline.
                                    return
                                }
                                Logger.info(logTag, "gone blur bg SEAT_FOREGROUND")
                                seatView.visibleBlurBg(View.GONE)
                                return
                            }
                            Logger.info(logTag, "onMicInfoChange updateData:$seatUser")
                            seatView.updateData(seatUser, musicDataSource.currentSingerUid().value)
                            if (seatUser?.uid == AccountManager.myUid()) {
                                // Only the local user's own seat triggers a redraw of the apply
                                // button.
                                refreshLinkUi(false, 0)
                            }
                            return
                        }
                    }
                    Logger.info(logTag, "visible blur bg SEAT_BACKGROUND, showBlur:$showBlur")
                    seatView.visibleBlurBg(View.VISIBLE, info.user?.avatarUrl)
                }
        }
    }

    /**
     * Removing the handler stops stream events from reaching seats of a view that no longer
     * exists. Clearing isLiveStarted lets the next view register its listeners again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        ZeusStreamManager.removeStreamHandler(streamHandler)
        isLiveStarted = false
        linkView?.stopAllSvga()
        linkView?.removeAllViews()
        linkView = null
        PermissionDialogUtil.dismissDialog()
    }

    /**
     * The seat view is attached only when the content view is a ViewGroup; otherwise linkView
     * exists but is not shown.
     */
    override fun initViews() {
        linkView = RoomLinkView(requireActivity())
        (getContentView() as? ViewGroup)?.addView(linkView)
        linkView?.findViewById<LinearLayout>(R.id.ll_apply_link)?.setOnClickListener {
            handleApplyLinkClick()
        }
        Logger.info(logTag, "initViews")
    }

    /**
     * Chooses the action by role, then by link state. Admins and owners open the apply dialog.
     * Other users see the apply list while applying, are asked to leave the mic while linked, and
     * otherwise send an apply request.
     */
    private fun handleApplyLinkClick() {
        if (ZeusHelper.isAdministrator() || ZeusHelper.isRoomOwner()) {
            showApplyDialog("2")
        } else {
            if (BooleanUtil.isTrue(ZeusRoom.isApplyingLD().value)) {//申请连麦
                ServiceLocator.getService(IHiido::class.java)?.sendEvent("20701", "0033")
                LinkApplyListDialog().show(activity)
            } else if (BooleanUtil.isTrue(ZeusRoom.isLinkingLD().value)) {//申请下麦
                RoomLinkTracker.onApplyDownMic()
                if (ZeusRoom.currentBzType().isKtvRoom()) {
                    // In a KTV room the song is cancelled first, and the leave dialog appears only
                    // when that callback reports success.
                    musicDataSource.downMicrophoneCancelSong { isDowned ->
                        if (isDowned) {
                            showRoomChatLeave()
                        }
                    }
                } else {
                    showRoomChatLeave()
                }
                ServiceLocator.getService(IHiido::class.java)?.sendEvent("20701", "0035")
            } else {
                RoomConsole.applyLink(from = "1")
                ServiceLocator.getService(IHiido::class.java)?.sendEvent("20701", "0032", "2")
            }
        }
    }

    private fun showRoomChatLeave() {
        // RoomConsole.downMic runs only from the callback handed to the leave dialog, not directly
        // on click.
        roomDialogHelper.showLeaveDialog(
            requireContext()
        ) {
            RoomConsole.downMic()
        }
    }

    /**
     * These observers use viewLifecycleOwner, so they detach with the view.
     * RoomOperateManager.init runs after they are attached.
     */
    override fun initData() {
        collectFlow()
        roomRevenueDataSource.getUserScoreInfoLiveData().observe(viewLifecycleOwner) { revenueScoreInfos ->
            handleUserScoreInfoChange(revenueScoreInfos)
        }

        musicDataSource.currentSingerUid().observe(viewLifecycleOwner) {
            handleCurrentSingerChange(it)
        }
        ZeusRoom.seatsChangeLD().observe(viewLifecycleOwner) {
            handleSeatsChange(it)
        }

        RoomOperateManager.init()
    }

    /**
     * These collectors run in the fragment's lifecycleScope rather than the view's, so they can
     * outlive the view. Their handlers reach the UI only through the nullable linkView.
     */
    private fun collectFlow() {
        lifecycleScope.launch {
            ZeusRoom.seatUpdateFlow().collect {
                updateSeatData()
            }
        }
        // launchWhenCreated keeps the block suspended while the lifecycle is below CREATED.
        lifecycleScope.launchWhenCreated {
            ThunderManager.streamEventFlow().collect {
                refreshLinkUi(false, 0)
            }
        }
        lifecycleScope.launchWhenCreated {
            ZeusRoom.linkEventFlow().collect {
                refreshLinkUi(false, 0)
            }
        }
    }

    /**
     * liveBzTypeLD is observed here to rebuild the seats, and again in setRoomInfoListener to
     * forward the type to the view model; each observer receives every update.
     */
    override fun initObserver() {
        Logger.info(logTag, "observe initObserver")
        ZeusRoom.liveBzTypeLD().observe(viewLifecycleOwner) { liveBzType ->
            handleSeatTypeChange(liveBzType)
        }
        ZeusRoom.linkInviteLD().observe(viewLifecycleOwner) {
            handleReceiveLinkInvite(it)
        }
        ZeusRoom.isApplyingLD().observe(viewLifecycleOwner) { isApplying ->
            handleApplyingChange(isApplying)
        }

        // Each isLinking change is paired with the link status read at that moment. A later status
        // change alone does not re-run this observer; the linkStatusLD observer handles that case.
        ZeusRoom.isLinkingLD().mapData { isLinking ->
            isLinking to ZeusRoom.linkStatusLD().value
        }.observe(viewLifecycleOwner) { isLinking ->
            handleLinkingChange(isLinking)
        }

        ZeusRoom.linkRoomLD().observe(viewLifecycleOwner) { roomData ->
            handleLinkRoomLive(roomData)
        }

        ZeusRoom.timeStampLD().observe(viewLifecycleOwner) { timeStamp ->
            handleTimeStamp(timeStamp)
        }

        ZeusRoom.roomTipLD().observe(viewLifecycleOwner) { tips ->
            handleRoomTip(tips)
        }

        ZeusRoom.linkStatusLD().observe(viewLifecycleOwner) { status ->
            handleLinkStatusChange(status)
        }

        ZeusRoom.microInfoLD().observe(viewLifecycleOwner) { resp ->
            handleQueryMicroInfo(resp)
        }
    }

    /**
     * Called from handleLinkStatusChange only, behind the isLiveStarted guard, so these observers
     * are added once per view.
     */
    private fun setRoomInfoListener() {
        Logger.info(logTag, "setRoomInfoListener")
        ZeusRoom.liveModeLD().observe(viewLifecycleOwner) { mode ->
            handleLiveModeChange(mode)
        }
        ZeusRoom.liveBzTypeLD().observe(viewLifecycleOwner) { bzType ->
            handleLiveBzTypeChange(bzType)
        }
        getZeusViewModel().channelInfoLD().observe(viewLifecycleOwner) { channelInfo ->
            handleChannelInfoChange(channelInfo)
        }
        getZeusViewModel().channelCloseLD().observe(viewLifecycleOwner) { isClosed ->
            handleChannelCloseChange(isClosed)
        }
        getZeusViewModel().anchorLiveStatusLD().observe(viewLifecycleOwner) { status ->
            handleLiveStatusChange(status)
        }
    }

    /**
     * The stream handler is removed explicitly in onDestroyView. The mic info collector runs in
     * the view's lifecycleScope and ends with the view.
     */
    private fun setMicInfoListener() {
        ZeusStreamManager.addStreamHandler(streamHandler)
        viewLifecycleOwner.lifecycleScope.launchWhenCreated {
            ThunderManager.micInfoFlow().collect {
                updateSeatData()
            }
        }
    }

    /**
     * Posts the lock tip only when the new info has a password and the stored flag differs, then
     * stores the flag, with null info giving false. Example: stored false and incoming true posts
     * the tip and stores true; incoming false posts nothing and stores false.
     */
    private fun handleChannelInfoChange(channelInfo: Lpfm2ClientLiveroom.ChannelInfo?) {
        if (BooleanUtil.orFalse(channelInfo?.hasPassword)) {
            Logger.info(logTag, "onChannelInfoChange hasPwd")
            if (ZeusRoom.hasPassword() != channelInfo!!.hasPassword) {
                val extra = HashMap<String, String>()
                extra[PublicScreenStyle.KEY_COLOR] = "#94FFC5"
                val tips = ufc9a_2.ﶻ().getString(R.string.lock_room_public_screen_tips)
                ZeusHelper.sendPublicScreenMsg(10, tips, extra)
            }
        }
        ZeusRoom.setHasPassword(BooleanUtil.orFalse(channelInfo?.hasPassword))
    }

    /**
     * Only an explicit true leaves the room; null and false are just logged.
     */
    private fun handleChannelCloseChange(isClosed: Boolean?) {
        Logger.info(logTag, "onChannelCloseChange $isClosed")
        if (isClosed == true) {
            RoomConsole.leaveRoom(AccountManager.myUid(), true)
        }
    }

    /**
     * Only status 0 acts. With channel status 0 it just logs and returns; with channel status 2 it
     * clears the host seat.
     */
    private fun handleLiveStatusChange(status: Int?) {
        Logger.info(logTag, "onLiveStatusChange anchorLiveStatus == $status")
        if (status != null && status == 0 && ZeusRoom.channelInfo()?.channelInfo?.status == 0) {
            Logger.info(logTag, "anchorLiveStatus == $status")
            return
        }
        if (status != null && status == 0 && ZeusRoom.channelInfo()?.channelInfo?.status == 2) {
            linkView?.findViewById<SeatListView>(R.id.seatListView)?.getHostSeatView()?.updateData(null)
        }
    }

    private fun handleLiveModeChange(mode: Int) {
        Logger.info(logTag, "handle liveModeLD $mode")
        roomLinkViewModel.onLiveModeChanged(mode)
    }

    private fun handleLiveBzTypeChange(bzType: Int) {
        Logger.info(logTag, "handle liveBzTypeLD $bzType")
        roomLinkViewModel.onLiveBzTypeChanged(bzType)
    }

    /**
     * Every status change reaches the view, but the listener registration below happens only once.
     */
    private fun handleLinkStatusChange(status: LinkStatus) {
        Logger.info(logTag, "observe linkStatusLiveData $status")
        linkView?.updateLinkStatus(status)
        // 第一次进入直播状态时才注册房间和麦位监听
        if (status == LinkStatus.LIVING && !isLiveStarted) {
            isLiveStarted = true
            setRoomInfoListener()
            setMicInfoListener()
        }
    }

    /**
     * Like the applying, micro-info and seat observers, this redraws the apply button from the
     * current LiveData values rather than from the value passed in.
     */
    private fun handleLinkRoomLive(roomData: GirgirLiveplay.RoomData?) {
        Logger.info(logTag, "observe linkRoomLiveData $roomData")
        refreshLinkUi(false, 0)
    }

    private fun handleApplyingChange(isApplying: Boolean?) {
        Logger.info(logTag, "observe isApplying $isApplying")
        refreshLinkUi(false, 0)
    }

    /**
     * The pair's second element is the link status read when isLinking changed; only LIVING
     * triggers a redraw.
     */
    private fun handleLinkingChange(isLinking: Pair<*, LinkStatus?>?) {
        Logger.info(logTag, "observe isLinking ${isLinking?.second}")
        if (isLinking?.second == LinkStatus.LIVING) {
            refreshLinkUi(false, 0)
        }
    }

    private fun handleSeatTypeChange(type: Int) {
        Logger.info(logTag, "observe changeSeatType $type")
        updateSeatType(type)
    }

    /**
     * A positive timestamp shows a dialog whose callback finishes the activity; zero or a negative
     * value finishes the activity at once.
     */
    private fun handleTimeStamp(timeStamp: Long) {
        if (timeStamp > 0L) {
            roomDialogHelper.showTimeStampDialog(timeStamp, requireContext()) {
                activity?.finish()
            }
        } else {
            Logger.error(logTag, "timestamp is invalid. ts = $timeStamp")
            activity?.finish()
        }
    }

    private fun handleRoomTip(tips: String) {
        roomDialogHelper.showTipDialog(requireActivity(), tips)
    }

    private fun handleQueryMicroInfo(resp: GirgirLiveplay.QueryMicroInfoResp?) {
        refreshLinkUi(false, 0)
    }

    /**
     * A null invite, including the null written back by the handler, is ignored.
     */
    private fun handleReceiveLinkInvite(data: Lpfm2ClientInterconnect.LinkInvite?) {
        if (data != null) {
            handleRecieveLinkInviteUnicast(data)
        }
    }

    private fun handleSeatsChange(seats: IntArray?) {
        refreshLinkUi(true, 0)
    }

    /**
     * Seats with no user or uid 0 are skipped. Every other seat is flagged as singing only when
     * its uid equals singerUid, so a null singer clears the flag on all occupied seats.
     */
    private fun handleCurrentSingerChange(singerUid: Long?) {
        linkView?.findViewById<SeatListView>(R.id.seatListView)?.getSeatViewList()?.forEach { seatView ->
            val uid = seatView.userInfo?.uid ?: 0L
            if (uid != 0L) {
                seatView.updateSingingStatus(uid == singerUid, uid)
            }
        }
    }

    /**
     * Scores are matched by uid. Seats with no matching entry keep their previous rank data.
     */
    private fun handleUserScoreInfoChange(scoreInfos: List<FindYouMission.UserReceiveScoreInfo>) {
        Logger.info(logTag, "getUserScoreInfoLiveData $scoreInfos")
        linkView?.findViewById<SeatListView>(R.id.seatListView)?.getSeatViewList()
            ?.filter { it.userInfo != null }
            ?.forEach { seatView ->
                scoreInfos.firstOrNull { it.uid == seatView.userInfo?.uid }?.let {
                    seatView.updateRankData(it)
                }
            }
    }

    /**
     * Uses seatView.index directly as the 1-based mic position, unlike the position - 1 lookups
     * elsewhere. Media type maps as 0 to video and mic, 1 to mic only, 2 to video only, and any
     * other value to neither. The click listener is reinstalled on every call.
     */
    private fun updateSeatData() {
        linkView?.findViewById<SeatListView>(R.id.seatListView)?.getSeatViewList()?.forEach { seatView ->
            Logger.info(logTag, "updateSeatData index" + seatView.index + " micInfos " + ZeusRoom.micInfos())
            val micInfo = ZeusRoom.getMicInfo(seatView.index)
            if (micInfo != null) {
                seatView.updateData(micInfo.user.toUserInfo(), musicDataSource.currentSingerUid().value)
                val mediaType = micInfo.mediaType
                seatView.updateSeatStatus(
                    seatView.index,
                    mediaType == 0 || mediaType == 2,
                    mediaType == 0 || mediaType == 1,
                    micInfo.audioControlStatus
                )
            }
            // A seat with no mic info is cleared to an empty user with video and mic off.
            if (ZeusRoom.getMicInfo(seatView.index) == null) {
                seatView.updateData(null.toUserInfo(), musicDataSource.currentSingerUid().value)
                seatView.updateSeatStatus(seatView.index, false, false, 0)
            }
            seatView.setOnSeatClickListener(object : SeatView.OnSeatClickListener {
                override fun onAccostClick(info: GirgirUser.UserInfo?) {
                    if (info != null) {
                        LoadingDialogV2Utils.show(activity)
                        ZeusRoom.roomUserInfoComponent()?.accost(info, false) {
                            LoadingDialogV2Utils.dismiss()
                        }
                    }
                }

                override fun onGiftClick(info: GirgirUser.UserInfo?) {
                    activity?.let {
                        roomRevenueDataSource.showGift(it, info)
                    }
                }

                // The local user's own seat opens the self options, another user's seat opens
                // their card, and an empty seat opens the apply dialog for that seat's index.
                override fun onSeatClick(info: GirgirUser.UserInfo?) {
                    if (info != null) {
                        if (info.uid == AccountManager.myUid()) {
                            Logger.info(logTag, "点击麦位，麦位上是自己")
                            moreOptionDataSource.showSelfOptions()
                        } else {
                            Logger.info(logTag, "点击麦位，麦位是别人，显示资料卡")
                            getZeusViewModel().showUserCard(info.uid, 1)
                        }
                    } else {
                        Logger.info(logTag, "点击空麦位")
                        showApplyDialog("2", seatView.index)
                    }
                }
            })
        }
    }

    /**
     * For the local user this starts preview when the seat has video, marks the seat, takes the
     * mic and refreshes mic state. For any other user it subscribes to the remote stream by
     * session id, uid and position.
     */
    private fun openVideo(position: Int, info: Lpfm2ClientLiveroom.MicInfo) {
        val rUId = info.user.uid
        val mediaType = info.mediaType
        if (AccountManager.myUid() == rUId) {
            val view = linkView?.findViewById<SeatListView>(R.id.seatListView)?.getSeatViewList()
                ?.getOrNull(position - 1)
            val checkMediaType = mediaType in arrayOf(0, 2)
            Logger.info(logTag, "openVideo position" + position + " rUId" + rUId + " mediaType" + mediaType + " " + checkMediaType + " " + view)
            if (view != null) {
                if (view is VideoSeatView && checkMediaType) {
                    Logger.info(logTag, "openVideo startPreview ${position - 1}")
                    ThunderManager.startPreview(view.videoLayout)
                }
                view.updateFirstFrameRenderCallbacked(true)
                Logger.info(logTag, "openVideo user take mic.")
                RoomConsole.onSelfTakeMic(mediaType, info.audioControlStatus)
                ZeusMicManager.refreshMicState()
                // Position 1 gets the shade check; any other position sets isApplyingLD to false.
                if (position == 1) {
                    Logger.info(logTag, "openVideo 开启预览")
                    // 观众席位上是否没有人
                    val isAllBlur =
                        ZeusRoom.micInfos()?.filter { it.position.index != 1 && it.micStatus == 1 }?.isEmpty()
                            ?: false
                    if (isAllBlur) {
                        Logger.info(logTag, "openVideo 位开启预览 且观众席位没人")
                        linkView?.findViewById<SeatListView>(R.id.seatListView)?.visibleVideoShadeLayout()
                    }
                } else {
                    ZeusRoom.isApplyingLD().value = false
                    Logger.info(logTag, "openVideo 观众开启预览")
                }
            }
        } else {
            Logger.info(
                logTag,
                "openVideo 订阅观众 sid" + ZeusSession.sid() + " remoteUid" + rUId + " position" + position
            )
            ThunderManager.videoManager().subscribe(
                ZeusSession.sid().toString(),
                rUId.toString(),
                position
            )
        }
    }

    /**
     * For the local user this stops local video, clears the seat and posts isLinking false. For
     * others it unsubscribes the stream and drops the seat's follow observer for that uid.
     */
    fun closeVideo(position: Int, rUId: Long, mediaType: Int) {
        Logger.info(logTag, "closeVideo position" + position + " remoteUid" + rUId + " mediaType" + mediaType)
        if (AccountManager.myUid() == rUId) {
            LiveSdkService.stopLocalVideo()
            linkView?.findViewById<SeatListView>(R.id.seatListView)
                ?.getSeatViewList()?.getOrNull(position - 1)?.let {
                    if (it is VideoSeatView) {
                        it.videoLayout.removeAllViews()
                    }
                    it.updateData(null)
                }
            // postValue delivers the false to observers on the main thread later, not within this
            // call.
            ZeusRoom.isLinkingLD().postValue(false)
            Logger.info(logTag, "closeVideo 停止预览 position$position")
        } else {
            ThunderManager.videoManager().unsubscribe(
                ZeusSession.sid().toString(),
                rUId.toString(),
                position
            )
            linkView?.findViewById<SeatListView>(R.id.seatListView)
                ?.getSeatViewList()?.getOrNull(position - 1)?.let {
                    if (it is VideoSeatView) {
                        it.removeFollowObserve(rUId)
                    }
                }
            Logger.info(logTag, "closeVideo 取消订阅下麦的观众  position$position")
        }
    }

    /**
     * Example: mediaType 1 gives mic open and video closed; mediaType 2 gives video open and mic
     * closed.
     */
    private fun updateSeatMicStatus(position: Int, audioControlStatus: Int, mediaType: Int, isOnMic: Boolean) {
        val micOpen = mediaType in arrayOf(0, 1)
        linkView?.findViewById<SeatListView>(R.id.seatListView)
            ?.getSeatViewList()?.getOrNull(position - 1)?.let { seatView ->
                val videoOpen = mediaType in arrayOf(0, 2)
                if (seatView.userInfo?.uid == AccountManager.myUid()) {
                    ZeusRoom.bottomBtnComponent()?.updateMicState(micOpen)
                }
                seatView.updateSeatStatus(position, videoOpen, micOpen, audioControlStatus)
            }
        // The local-audio decision checks the stored mic info's user, not the seat view's user.
        if (ZeusRoom.getMicInfo(position)?.user?.uid == AccountManager.myUid()) {
            handleSelfMicBanChange(audioControlStatus, micOpen, isOnMic, mediaType)
        }
    }

    /**
     * Checks run in this order: not on mic means no change; audioControlStatus 1 stops the local
     * audio stream; a KTV room sends audio whatever micOpen is; otherwise micOpen decides.
     * Example: status 0, non-KTV room, mediaType 2 gives micOpen false, so audio is stopped.
     */
    private fun handleSelfMicBanChange(audioControlStatus: Int, micOpen: Boolean, isLiving: Boolean, mediaType: Int) {
        Logger.info(
            logTag,
            "handleSelfMicBanChange mediaType=" + mediaType + " micOpen=" + micOpen + " audioControlStatus = " + audioControlStatus +
                ". liveStatus：" + isLiving
        )
        if (!isLiving) {
            Logger.info(logTag, "handleSelfMicBanChange " + AccountManager.myUid() + " is disconnectd, ignored.")
            return
        }
        if (audioControlStatus == 1) {
            ThunderManager.engine()?.stopLocalAudioStream(true)
        } else if (ZeusRoom.currentBzType().isKtvRoom()) {
            ThunderManager.engine()?.stopLocalAudioStream(false)
        } else if (micOpen) {
            ThunderManager.engine()?.stopLocalAudioStream(false)
        } else {
            ThunderManager.engine()?.stopLocalAudioStream(true)
        }
    }

    /**
     * Collects the uids of occupied seats and appends the new uid unless it is -1. Duplicates are
     * not removed: seats [5, 7] with new uid 7 send [5, 7, 7].
     */
    private fun updateSeatRankInfo(newCheckRankRUId: Long) {
        Logger.info(logTag, "updateSeatRankInfo $newCheckRankRUId")
        linkView?.findViewById<SeatListView>(R.id.seatListView)?.getSeatViewList()?.let { seatViewList ->
            val seatUIds = seatViewList
                .filter { seatView -> seatView.userInfo != null }
                .map { it.userInfo?.uid ?: 0L }
                .toLongArray()
            val rankUIds = if (newCheckRankRUId != -1L) seatUIds + newCheckRankRUId else seatUIds
            roomRevenueDataSource.updateUserRoomReceiveScoreByUids(rankUIds)
        }
    }

    /**
     * For each occupied mic entry, remote users are subscribed and the local user's seat starts
     * preview when it has video. return@forEach moves on to the next entry.
     */
    private fun subscribeRemoteVideos() {
        linkView?.findViewById<SeatListView>(R.id.seatListView)?.getSeatViewList()?.let { seatViewList ->
            val youAreAnchor = ZeusHelper.isAnchor()
            Logger.info(logTag, "addRemoteVideoAndStartPreview youAreAnchor:$youAreAnchor infoSize:${ZeusRoom.micInfos()?.size}")
            ZeusRoom.micInfos()?.filter {
                !TextUtils.isEmpty(it.seatId.toString()) && it.micStatus == 1
            }?.forEach {
                Logger.info(logTag, "addRemoteVideoAndStartPreview micInfo$it")
                if (it.user.uid != AccountManager.myUid()) {
                    // 别人的麦位订阅远端流
                    Logger.info(logTag, "addMultiVideo uid" + it.user?.uid)
                    ThunderManager.videoManager().subscribe(
                        ZeusSession.sid().toString(),
                        it.user?.uid.toString(),
                        it.position.index
                    )
                    return@forEach
                }
                // Positions are 1-based, so index equal to the list size still maps to the last
                // seat; a larger index only logs.
                if (it.position.index <= seatViewList.size) {
                    val v = seatViewList[it.position.index - 1]
                    val checkMediaType = it.mediaType in arrayOf(0, 2)
                    Logger.info(logTag, "seatViewList startPreview pos:${it.position?.index} checkMediaType:$checkMediaType $v")
                    if (v is VideoSeatView && checkMediaType) {
                        ThunderManager.startPreview(v.videoLayout)
                    }
                    return@forEach
                }
                Logger.info(logTag, "seatViewList startPreview error size:${seatViewList.size}pos:${it.position.index}")
            } ?: Logger.info(logTag, "getMicInfos null")
        }
    }

    private fun startAnchorPreview() {
        // Returns early when the seat list is not available.
        linkView?.findViewById<SeatListView>(R.id.seatListView)?.getSeatViewList() ?: return
        // Preview starts only for the anchor, and only when the host seat is a VideoSeatView and
        // liveMode is 2.
        if (ZeusHelper.isAnchor()) {
            val anchor = linkView?.findViewById<SeatListView>(R.id.seatListView)?.getHostSeatView()
            if (anchor != null) {
                val checkHostPreView = anchor is VideoSeatView && ZeusHelper.liveMode() == 2
                Logger.info(
                    logTag,
                    "anchor start preview $checkHostPreView liveMode:${ZeusHelper.liveMode()} $anchor"
                )
                if (anchor is VideoSeatView && ZeusHelper.liveMode() == 2) {
                    ThunderManager.startPreview(anchor.videoLayout)
                    anchor.setFirstFrameRenderCallbacked(true)
                }
            } else {
                Logger.info(logTag, "getHostSeatView null")
            }
        } else {
            Logger.info(logTag, "you are not Anchor,will not preview getHostSeatView")
        }
    }

    /**
     * 等麦位信息到达后再订阅远端视频
     */
    private fun addRemoteVideoAndStartPreview() {
        // Polls with growing delays of 20, 30, 40 ms and so on; three empty checks wait 90 ms in
        // all. A null list ends the wait at once. The job runs in the activity's lifecycleScope
        // and is cancelled by the next call.
        remotePreviewJob?.cancel()
        remotePreviewJob = activity?.lifecycleScope?.launch {
            var delayTime = 20L
            while (ZeusRoom.micInfos()?.isEmpty() == true) {
                delay(delayTime)
                delayTime += 10
                Logger.info(logTag, "waitFor micInfos")
            }
            subscribeRemoteVideos()
        }
    }

    /**
     * Order matters: every remote subscription is dropped before the video positions change, and
     * addRemoteVideoAndStartPreview creates them again afterwards. The anchor preview starts after
     * the publish play type is set.
     */
    private fun initMultiVideo(
        bitmap: Bitmap?,
        outerPositions: ArrayList<VideoPositionWrapper>
    ) {
        ZeusRoom.micInfos()?.forEach {
            if (it.micStatus == 1 && it.user.uid != AccountManager.myUid()) {
                ThunderManager.videoManager().unsubscribe(ZeusSession.sid().toString(), it.user.uid.toString(), it.position.index)
            }
        }
        val fullScreen = VideoPositionWrapper(
            -1,
            0,
            0,
            DimensionUtil.screenWidth(),
            DimensionUtil.screenHeight()
        )
        ThunderManager.videoManager().setVideoPositions(
            outerPositions,
            fullScreen,
            bitmap,
            linkView?.findViewById<SeatListView>(R.id.seatListView)?.videoLayout
        )
        ThunderManager.videoManager().setPublishPlayType(LivePublishPlayType.LIVE_PUBLISH_MULTI_INTERACT)
        startAnchorPreview()
        addRemoteVideoAndStartPreview()
    }

    /**
     * Apply count falls back to 0 without room data, and a null need-pay value counts as false.
     */
    fun showApplyDialog(from: String, applyPosition: Int? = 0) {
        roomDialogHelper.showApplyLinkDialog(
            requireActivity(),
            from,
            applyPosition,
            ZeusRoom.linkRoomLD().value?.allApplyCount ?: 0,
            BooleanUtil.isTrue(roomRevenueDataSource.getApplyNeedPayData().value)
        )
    }

    /**
     * Tip text: admins get room_supmic; linked users get multiroom_ranknoone; anyone else gets the
     * micro info title, or room_apply_female when the title is empty. Admins and owners get a
     * fixed default UI with room_supmic.
     */
    private fun refreshLinkUi(playing: Boolean, type: Int) {
        val isAdministrator = ZeusHelper.isAdministrator()
        val isRoomOwner = ZeusHelper.isRoomOwner()
        val applyBtnTip =
            if (ZeusHelper.isAdministrator()) getString(R.string.room_supmic) else (
                if (BooleanUtil.isTrue(ZeusRoom.isLinkingLD().value)) getString(
                    R.string.multiroom_ranknoone
                ) else (
                    if (TextUtils.isEmpty(ZeusRoom.microInfoLD().value?.title)) getString(
                        R.string.room_apply_female
                    ) else ZeusRoom.microInfoLD().value?.title
                        ?: ""
                    )
                )
        val linkTipRes =
            if (ZeusRoom.currentBzType().isKtvRoom()) R.drawable.ic_ktv_apply else R.drawable.ic_seat
        linkView?.updateApplyLinkBtn(
            isAdministrator,
            isRoomOwner,
            ZeusRoom.isApplyingLD().value,
            ZeusRoom.isLinkingLD().value,
            ZeusRoom.linkRoomLD().value?.allApplyCount,
            applyBtnTip,
            ZeusRoom.microInfoLD().value?.subTitle
        )
        if (!isAdministrator && !isRoomOwner) {
            linkView?.updateDefaultUI(
                BooleanUtil.isTrue(ZeusRoom.isLinkingLD().value),
                applyBtnTip,
                ZeusRoom.microInfoLD().value?.subTitle ?: "",
                linkTipRes
            )
        } else {
            linkView?.updateDefaultUI(
                false,
                getString(R.string.room_supmic),
                "",
                linkTipRes
            )
        }
    }

    /**
     * A cancel shows a toast and clears the invite. Otherwise the invite is cleared before acting,
     * so an observer attached later receives null, which handleReceiveLinkInvite ignores.
     */
    private fun handleRecieveLinkInviteUnicast(data: Lpfm2ClientInterconnect.LinkInvite) {
        if (data.isCancel) {
            Logger.info(logTag, "收到取消邀请的广播")
            ToastUtil.show(ResourceUtil.getString(R.string.link_apply_refused_tip))
            ZeusRoom.linkInviteLD().value = null
            return
        }
        val mediaType = data.mediaType
        val isVideo = mediaType == 0 || mediaType == 2
        Logger.info(
            logTag,
            "handleRecieveLinkInviteUnicast isVideo:" + isVideo + " liveMode：" + ZeusHelper.liveMode() + " isApplying:" +
                ZeusRoom.isApplyingLD().value.toString()
        )
        ZeusRoom.linkInviteLD().value = null
        // 正在申请中直接接受邀请
        if (ZeusRoom.isApplyingLD().value == true) {
            ChannelLifecycleRepo.acceptInvite(data)
            return
        }
        LinkRecieveInviteDialog()
            .setData(
                data,
                ZeusRoom.microInfoLD().value,
                ZeusHelper.liveMode(),
                { auto: Boolean ->
                    Logger.info(logTag, "LinkRecieveInviteDialog acceptInvite callback,auto:$auto")
                    ChannelLifecycleRepo.acceptInvite(data, auto)
                },
                { auto: Boolean ->
                    Logger.info(logTag, "LinkRecieveInviteDialog refuseInvite callback,auto:$auto")
                    RoomConsole.refuseInvite(data, auto)
                }
            )
            .show(activity)
    }

    /**
     * Sizes the seat list and its video layout to the screen. The apply button's top margin is the
     * seat list top plus 62dp for non-KTV rooms when the users-visible config is on, and plus 11dp
     * otherwise.
     */
    private fun updateSeatLayout(bzType: Int) {
        val seatListView = linkView?.findViewById<SeatListView>(R.id.seatListView)
        ViewLayoutUtil.setSize(seatListView, DimensionUtil.screenWidth(), DimensionUtil.screenHeight())
        ViewLayoutUtil.setSize(
            linkView?.findViewById<SeatListView>(R.id.seatListView)?.videoLayout,
            DimensionUtil.screenWidth(),
            DimensionUtil.screenHeight()
        )
        linkView?.findViewById<LinearLayout>(R.id.ll_apply_link)?.visibility = View.VISIBLE
        // KTV is judged here from the bzType argument, whereas other checks read
        // ZeusRoom.currentBzType().
        val isKtv = bzType == BusinessType.LIVE_ROOM_KTV_1_3.value || bzType == BusinessType.LIVE_ROOM_KTV_1_7.value
        if (!isKtv && AppConfigV2.getBoolean(AppConfigKey.ROOM_USERS_VISIBLE)) {
            ViewLayoutUtil.setTopMargin(
                linkView?.findViewById<LinearLayout>(R.id.ll_apply_link),
                seatListTop() + DimensionUtil.dp2px(62)
            )
        } else {
            ViewLayoutUtil.setTopMargin(
                linkView?.findViewById<LinearLayout>(R.id.ll_apply_link),
                seatListTop() + DimensionUtil.dp2px(11)
            )
        }
    }

    /**
     * The background is picked from the current business type. Once the bitmap arrives and the
     * activity still exists, the view lays out the seats and hands back positions; then layout,
     * seat data and multi-video setup run in that order.
     */
    private fun updateSeatType(type: Int) {
        GlideUtilsKt.drawableToBitmap(
            activity,
            if (ZeusRoom.currentBzType().isKtvRoom()) R.drawable.bg_ktv else R.drawable.bg_room_type_video
        ) { bitmap: Bitmap? ->
            Logger.info(logTag, "drawableToBitmap $bitmap")
            if (activity != null) {
                linkView?.updateSeatType(ZeusRoom.currentBzType()) { positions: ArrayList<VideoPositionWrapper> ->
                    updateSeatLayout(type)
                    updateSeatData()
                    initMultiVideo(bitmap, positions)
                }
            } else {
                Logger.info(logTag, "getSeatTypeData has Destroy")
            }
        }
    }

    /**
     * The seat list top depends on the current business type and drives the apply button margin.
     */
    private fun seatListTop(): Float {
        return SeatListView.getSeatListTop(ZeusRoom.currentBzType())
    }

    companion object
}
