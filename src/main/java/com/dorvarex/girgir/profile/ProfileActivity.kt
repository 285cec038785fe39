/*
 * Shows one user's profile screen and drives everything a visitor can do from it, from the intent
 * built by start through avatar upload, chat, likes, guard gifts and stepping through a
 * recommendation queue. onCreate reads the extras and calls loadProfile, which hands the target
 * uid to ProfileViewModel, then binds views, listeners and LiveData observers and fires the data
 * requests. Observer callbacks such as onUserInfoChanged then render the replies into the child
 * widgets. loadProfile runs again whenever the next or previous button switches to another uid, so
 * several setup steps guard against repetition, and late asynchronous replies are checked against
 * the current target uid. Profile edits announced on the bus are buffered in pendingItemChanges
 * and handled in onResume, and view lookups go through a cache that overrides findViewById.
 */
package com.dorvarex.girgir.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.duowan.voice.videochat.api.IMediaCenter
import com.girgir.proto.nano.FindYouDynamic.QueryIfNeedDynamicToastResp
import com.girgir.proto.nano.GirgirRcs.QueryBannedStatusResp
import com.girgir.proto.nano.GirgirUser.GetTargetBusinessCardResp
import com.girgir.proto.nano.GirgirUser.UserInfo
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.commonresource.dialog.CommonDialog
import com.dorvarex.girgir.commonresource.dialog.CommonSingleDialog
import com.dorvarex.girgir.commonresource.util.ResourceStrings
import com.dorvarex.girgir.dynamic.api.IDynamicService
import com.dorvarex.girgir.dynamic.const_.GuideType
import com.dorvarex.girgir.edit.ProfileEditActivity
import com.dorvarex.girgir.edit.ProfileEditViewModel
import com.dorvarex.girgir.framework.messages.NetworkConnectEvent
import com.dorvarex.girgir.framework.platform.BaseActivity
import com.dorvarex.girgir.framework.util.StatusBarUtil
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.framework.util.DimensionUtil
import com.dorvarex.girgir.framework.util.isTrue
import com.dorvarex.girgir.framework.util.getFileExtension
import com.dorvarex.girgir.framework.widget.dialog.CommonBottomDialog
import com.dorvarex.girgir.framework.widget.dialog.PhotoSelectFaceGuideDialog
import com.dorvarex.girgir.framework.widget.onClick
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.home.api.IHomeService
import com.dorvarex.girgir.im.ChatFrom
import com.dorvarex.girgir.im.IIMChatService
import com.dorvarex.girgir.login.IBizSwitchService
import com.dorvarex.girgir.login.IUploadService
import com.dorvarex.girgir.orderreview.IOrderPunish
import com.dorvarex.girgir.profile.api.IFollowService
import com.dorvarex.girgir.profile.api.IUpdateHeaderService
import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.profile.dialog.GuardInfoDialog
import com.dorvarex.girgir.profile.profilecard.ProfileCardActivity
import com.dorvarex.girgir.profile.widget.GuardView
import com.dorvarex.girgir.profile.widget.GuardViewData
import com.dorvarex.girgir.profile.widget.ProfileBasisInfoView
import com.dorvarex.girgir.profile.widget.ProfileBottomHeartBeatStyle
import com.dorvarex.girgir.profile.widget.ProfileBottomOrdinaryStyle
import com.dorvarex.girgir.profile.widget.ProfileCertificationView
import com.dorvarex.girgir.profile.widget.ProfileDynamicView
import com.dorvarex.girgir.profile.widget.ProfileOptionVIew
import com.dorvarex.girgir.profile.widget.ProfileOtherInfo
import com.dorvarex.girgir.profile.widget.ProfileTagInfoView
import com.dorvarex.girgir.profile.widget.ProfileUserInfoView
import com.dorvarex.girgir.profile.widget.ProfileVoiceCardView
import com.dorvarex.girgir.repository.UserRepository
import com.dorvarex.girgir.revenue.api.gift.IGiftUIService
import com.dorvarex.girgir.taskcenter.api.ItaskCenter
import com.google.android.material.appbar.AppBarLayout
import com.norvino.queue.scene.IScene
import com.yy.imagepicker.image.bean.ImageItem
import com.yy.imagepicker.image.builder.ImageCameraBuilder
import com.yy.imagepicker.image.builder.ImagePickerBuilder
import com.yy.imagepicker.image.builder.Mode
import com.yy.imagepicker.image.callback.CameraCallback
import com.yy.imagepicker.image.callback.PickerCallback

import java.util.UUID

import kotlin.LazyThreadSafetyMode

import kotlinx.coroutines.launch

import tv.athena.annotation.MessageBinding
import tv.athena.core.sly.Sly
import tv.athena.util.NetworkUtils
import tv.athena.util.common.SizeUtils
import tv.athena.util.file.ufc0c_2

import service.ServiceLocator
import account.AccountManager
import gender.GenderHelper
import log.Logger
import profileevent.ProfileItemChangeEvent
import userevent.UserInfoUpdateEvent
import chatfrom.ChatFromConverter
import scene.ProfileScene
import scene.ProfileRelatedScene
import com.dorvarex.girgir.personal.R

class ProfileActivity : BaseActivity() {

    /**
     * Read from KEY_SID in onCreate; start writes 0 when the caller passes null.
     */
    private var sid: Long = 0

    /**
     * Snapshot of the signed-in user's info, taken at the end of onCreate after loadProfile has
     * run; it is passed to the dynamic guide dialog and read for the gender flag of the gift
     * record event.
     */
    private var currentUserInfo: UserInfo? = null
    /**
     * Last banned-status reply fetched by clickChangeAvatar; it is stored before the lifecycle
     * check there, so it is updated even while the screen is closing.
     */
    var bannedStatus: QueryBannedStatusResp? = null
    /**
     * Backs the findViewById override: maps an id to the first non-null view found for it, and is
     * never cleared.
     */
    private val viewCache = mutableMapOf<Int, View>()
    /**
     * Item names from ProfileItemChangeEvent, queued while the screen is not in front; drained in
     * onResume and read again by onDynamicToastChanged when a toast reply arrives.
     */
    private val pendingItemChanges = ArrayList<String>()
    /**
     * Set the first time the dynamic toast LiveData gets an observer, so later loadProfile calls
     * skip adding another.
     */
    private var dynamicToastObserved = false

    /**
     * Both view models are scoped to this activity through ViewModelProvider(this), so they
     * survive profile switches; the NONE mode gives an unsynchronized lazy, so first access has to
     * come from one thread.
     */
    private val profileViewModel by lazy(LazyThreadSafetyMode.NONE) { ViewModelProvider(this).get(ProfileViewModel::class.java) }
    /**
     * JvmName renames the generated getter, which would otherwise clash on the JVM with the
     * explicit getEditViewModel() function below.
     */
    @get:JvmName("editViewModelLazy") private val editViewModel by lazy(LazyThreadSafetyMode.NONE) { ViewModelProvider(this).get(ProfileEditViewModel::class.java) }

    /**
     * Same key string that start writes; onCreate reads it with a false default.
     */
    private val KEY_IS_FROM_HOME = "KEY_IS_FROM_HOME"

    /**
     * Updated by initAppBarListener to EXPANDED, COLLAPSED or INTERNEDIATE as the app bar offset
     * crosses the thresholds there.
     */
    private var collapsingState: CollapsingState = CollapsingState.EXPANDED

    /**
     * 记录个人资料卡进来的推荐队列
     */
    private var nextRecommendUids: List<Long> = ArrayList()

    /**
     * 记录上一次进来的推荐队列
     */
    private var previousRecommendUids: List<Long> = ArrayList()

    companion object {
        // Builds the launch intent. When fromCtx is null the app context is used instead, and
        // nothing happens if that is null too. onCreate reads KEY_SID, KEY_UID,
        // KEY_RECOMMEND_UID_LIST and KEY_IS_FROM_HOME, and initIntentArgs reads the string keys.
        fun start(
                fromCtx: Context?,
                uid: Long,
                from: String?,
                chatFrom: String? = null,
                roleType: String?,
                targetRoleType: String?,
                sid: Long? = 0,
                extraMessage: String,
                playType: Int?,
                target: Long?,
                realAnchorUid: Long?,
                roomType: Int?,
                recommendUidList : List<Long>?,
                isFromHome: Boolean?
        ) {
            (fromCtx ?: DrawableUtil.getAppContext())?.let {
                val intent = Intent(it, ProfileActivity::class.java)
                intent.putExtra("KEY_UID", uid)//用户ID
                intent.putExtra("KEY_SID", sid ?: 0L)
                intent.putExtra("KEY_FROM", from)//进入个人资料页的入口
                intent.putExtra("KEY_CHAT_FROM", chatFrom)
                intent.putExtra("KEY_ROLETYPE", roleType)//用户角色类型
                intent.putExtra("KEY_TARGETROLETYPE", targetRoleType)//目标角色类型
                intent.putExtra("KEY_INTENT", extraMessage)
                intent.putExtra("KEY_PLAYTYPE", playType)
                intent.putExtra("KEY_TARGET", target)
                intent.putExtra("KEY_ROOMTYPE", roomType)
                intent.putExtra("KEY_REALANCHORUID", realAnchorUid)
                intent.putExtra("KEY_IS_FROM_HOME", isFromHome)//是否来自主界面
                // The array extra is left out when the list is null or empty, so onCreate then
                // gets null and the recommendation queue stays empty.
                if (recommendUidList != null && recommendUidList.size > 0) {
                    intent.putExtra("KEY_RECOMMEND_UID_LIST", recommendUidList.toLongArray())
                }
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK; an Activity caller keeps its own task.
                if (it !is Activity) {
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                it.startActivity(intent)
            }
        }
    }

    /**
     * Fires every request for the current target uid and binds the observers. It runs at the end
     * of each loadProfile, so it runs once per profile shown, not once per activity, and must
     * tolerate being repeated.
     */
    private fun initData() {
        // The visit is recorded first, even when the target is the signed-in user.
        UserRepository.saveVisitor(profileViewModel.getTargetUid())
        profileViewModel.requestInitData()
        profileViewModel.requestExtraData()
        // The update-header prompt is offered on other users' profiles, never on one's own.
        if (profileViewModel.getTargetUid() != AccountManager.getMyUid()) {
            ServiceLocator.getService(IUpdateHeaderService::class.java)
                    ?.showUpdateHeaderFragment(IUpdateHeaderService.SourceType.PROFILE, this)
        }
        loadDynamicInfo(profileViewModel.getTargetUid())
        profileViewModel.queryGuardInfo()

        // Observers left from the previous profile are removed and the old reply is cleared, so a
        // card fetched for an earlier uid does not pop up again when the observer is re-added; the
        // null it receives instead is ignored by showBusinessCard.
        profileViewModel.getBusinessCardData().apply {
            removeObservers(this@ProfileActivity)
            value = null
            observe(this@ProfileActivity, businessCardObserver)
        }

        // The view model lives as long as this screen, so a single observer serves every profile.
        if (!dynamicToastObserved) {
            dynamicToastObserved = true
            profileViewModel.getDynamicToastData().observe(this) {
                onDynamicToastChanged(it)
            }
        }

        // realNameObserver is one fixed instance, and LiveData ignores a second observe of the
        // same observer with the same owner, so repeated loads keep a single callback.
        profileViewModel.getRealNameData().observe(this, realNameObserver)
        profileViewModel.queryRealNameStatus()

        // Clearing the value first means the guard view is handed null rather than the previous
        // profile's guard data before the new reply lands.
        profileViewModel.getGuardData().apply {
            value = null
            observe(this@ProfileActivity, {
                onGuardInfoChanged(it)
            })
        }
        // Any change to the liked-uid list refreshes the bottom bar through onHeartBeatIdsChanged.
        ServiceLocator.getService(IIMChatService::class.java)?.getAlreadyHeartBeatIds()?.observe(this, Observer {
            onHeartBeatIdsChanged(it)
        })
    }

    /**
     * Edit controls show on one's own profile only. The gift-record row needs one's own profile
     * plus a current-user gender other than 0; if IUserService or its info is missing, the null
     * gender also differs from 0, so the row shows.
     */
    private fun initView() {
        val showEdit = if (profileViewModel.getTargetUid() == AccountManager.getMyUid()) View.VISIBLE else View.GONE
        findViewById<FrameLayout>(R.id.fl_edit).visibility = showEdit
        findViewById<ImageView>(R.id.img_edit_album).visibility = showEdit
        findViewById<ImageView>(R.id.img_edit_avatar).visibility = showEdit
        initRevenueGuard()
        findViewById<ConstraintLayout>(R.id.profile_gift_record).visibility =
                if (profileViewModel.getTargetUid() == AccountManager.getMyUid()
                                && ServiceLocator.getService(IUserService::class.java)?.getCurrentUserInfo()?.gender
                                != 0)
                        View.VISIBLE else View.GONE
    }

    /**
     * On reconnect the follow status of the target is fetched again, passing true as the second
     * argument; on loss only a toast is shown.
     */
    @MessageBinding
    fun networkConnect(event: NetworkConnectEvent) {
        Logger.info(profileActivityTag, "networkConnect() state is: ${event.isConnected}")
        if (event.isConnected) {
            //查询关注状态
            ServiceLocator.getService(IFollowService::class.java)?.getFollowStatusData(profileViewModel.getTargetUid(), true)
        } else {
            ToastUtil.showToastRes(R.string.network_error)
        }
    }

    /**
     * Order matters here: the layout is set before any findViewById, and the recommendation queue
     * and next button are prepared before loadProfile so the first profile already sees them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.profile_activity)
        DimensionUtil.setStatusBarColor(this, ContextCompat.getColor(this, R.color.bg_50_00000000))
        StatusBarUtil.setStatusBarLightContent(this)

        // Paired with the Sly call in onDestroy, which runs after super.onDestroy().
        Sly.滑.卵(this)

        sid = intent.getLongExtra("KEY_SID", 0)
        // A missing KEY_UID gives 0, which loadProfile treats as nothing to load.
        val uid = intent.getLongExtra("KEY_UID", 0)
        val recommendUidList = intent.getLongArrayExtra("KEY_RECOMMEND_UID_LIST")
        // The queue from the intent is kept only when GenderHelper.isEnabled() and the array has
        // entries; otherwise nextRecommendUids stays empty and the next button gets its disabled
        // style.
        if (GenderHelper.isEnabled() && recommendUidList?.isNotEmpty().isTrue()) {
            val list = recommendUidList?.toList() ?: ArrayList()
            nextRecommendUids = list
            Logger.info(profileActivityRecommend, list.toString())
        }
        val isFromHome = intent.getBooleanExtra(KEY_IS_FROM_HOME, false)

        // The next button appears only when the caller set KEY_IS_FROM_HOME; the previous button
        // is not touched here and is made visible later by updatePreviousButton.
        findViewById<TextView>(R.id.btn_next).visibility = if (isFromHome) View.VISIBLE else View.GONE

        if (isFromHome) {
            updateNextButton()
            ServiceLocator.getService(IHiido::class.java)
                    ?.sendEvent("52001", "0005")
        }

        Logger.info(profileActivityRecommend, nextRecommendUids.size.toString())

        // Changes to the signed-in user's info are forwarded to the view model when they concern
        // the shown uid, which keeps one's own profile in step with edits made elsewhere.
        ServiceLocator.getService(IUserService::class.java)?.let { service ->
            service.observeCurrentUserInfo(this@ProfileActivity) {
                onCurrentUserInfoChanged(it)
            }
        }

        loadProfile(uid)
        // Taken after loadProfile, so code run synchronously inside loadProfile still sees null in
        // currentUserInfo.
        currentUserInfo = ServiceLocator.getService(IUserService::class.java)?.getCurrentUserInfo()
    }

    /**
     * Releases the view model first; when leaving one's own profile the signed-in user's info is
     * queried again so it reflects edits made here.
     */
    override fun onDestroy() {
        profileViewModel.release()
        if (profileViewModel.getTargetUid() == AccountManager.getMyUid()) {
            ServiceLocator.getService(
                    IUserService::class.java
            )?.queryUserInfo(AccountManager.getMyUid(), null)
        }
        super.onDestroy()
        Sly.滑.ﴯ(this)
    }

    /**
     * Changed item names are buffered instead of handled at once, and empty names are dropped;
     * onResume handles them once this screen is back in front.
     */
    @MessageBinding
    fun onProfileItemChangeEvent(event: ProfileItemChangeEvent) {
        Logger.info(profileActivityTag, "onProfileItemChangeEvent  ${event.getItemName()}")
        if (!TextUtils.isEmpty(event.getItemName())) {
            pendingItemChanges.add(event.getItemName())
        }
    }

    /**
     * The buffer is cleared right after handling, so each queued name is handled in one onResume;
     * a dynamic-toast reply that arrives later reads whatever has been queued since then.
     */
    override fun onResume() {
        super.onResume()
        if (pendingItemChanges.isNotEmpty()) {
            handleProfileItemChanges(pendingItemChanges)
            pendingItemChanges.clear()
        }
    }

    /**
     * Only updates for the shown uid are forwarded; while someone else's profile is shown, the
     * signed-in user's changes are ignored here.
     */
    private fun onCurrentUserInfoChanged(userInfo: UserInfo) {
        if (userInfo.uid == profileViewModel.getTargetUid()) {
            profileViewModel.getUserInfoData().value = userInfo
        }
    }

    /**
     * Null replies are ignored. forbidStatus 1 opens a dialog that ends the screen on either
     * button; its confirm text and whether confirming also blocks the user depend on the current
     * block state, which counts as not blocked when the follow service or its data is missing.
     */
    private fun onUserInfoChanged(userInfo: UserInfo?) {
        if (userInfo != null) {
            if (userInfo.forbidStatus == 1) {

                // forbided by system !

                val hasBlock =
                    ServiceLocator.getService(IFollowService::class.java)?.getBlockStatusData(profileViewModel.getTargetUid())
                            ?.value ?: false

                CommonDialog.Builder()
                        .setContent(getString(R.string.anti_garbage_user_banned_tips))
                        .setConfirmText(getString(if (hasBlock) R.string.confirm else R.string.fobid_block_confirm))
                        .setOnConfirmListener(object : CommonDialog.Builder.OnConfirmListener {
                            override fun onConfirm() {
                                if (!hasBlock) {
                                    ServiceLocator.getService(IFollowService::class.java)?.setBlockStatus(true, userInfo.uid)
                                }
                                this@ProfileActivity.finish()
                            }
                        })
                        .setOnCancelListener(object : CommonDialog.Builder.OnCancelListener {
                            override fun onCancel() {
                                this@ProfileActivity.finish()
                            }
                        })
                        .build()
                        .show(this@ProfileActivity)

                // The widgets are filled from an empty UserInfo so none of the banned user's data
                // stays on screen behind the dialog.
                updateUserInfo(UserInfo())

            } else {
                updateUserInfo(userInfo)
            }
        }
    }

    /**
     * Refreshes through the view model only for the shown uid; the new value comes back through
     * userInfoObserver.
     */
    @MessageBinding
    fun onUserInfoUpdateEvent(event: UserInfoUpdateEvent) {
        Logger.info(profileActivityTag, "onUserInfoUpdateEvent  ${event.getUid()}")
        if (event.getUid() == profileViewModel.getTargetUid()) {
            profileViewModel.refreshUserInfo()
        }
    }

    /**
     * Called by both picker paths in pickAvatar. When offline, a toast is shown, the picked file
     * path is passed to ufc0c_2 and nothing is uploaded.
     */
    fun uploadAvatar(imageFilePath: String) {
        Logger.info(profileActivityTag, "imageFilePath: " + imageFilePath)
        if (!NetworkUtils.ﯠ(this)) {
            ToastUtil.showToastRes(R.string.network_error)
            ufc0c_2.ﻸ.ﴦ(imageFilePath)
            return
        }
        // The file goes under the signed-in user's uid, named by a random UUID plus the original
        // file's extension, so repeated uploads get distinct names.
        val path = AccountManager.getMyUid().toString()
        val fileName = UUID.randomUUID().toString()
        val ext = imageFilePath.getFileExtension()
        Logger.info(profileActivityTag, "path:" + path + ", fileName:" + fileName + ", ext:" + ext)
        // The loading indicator is hidden here on failure only; on success the flow continues into
        // onAvatarUploaded and saveProfileField, which shows it again and hides it when the save
        // ends.
        showLoading()
        ServiceLocator.getService(IUploadService::class.java)
                ?.uploadFile(imageFilePath, path, fileName + "." + ext, object : IDataCallback<String> {
                    override fun onDataNotAvailable(code: Int, desc: String) {
                        Logger.info(profileActivityTag, "uploadAvatar onDataNotAvailable " + code + " " + desc)
                        ToastUtil.showToastRes(R.string.profile_save_failed)
                        hideLoading()
                    }

                    override fun onDataLoaded(downloadUrl: String) {
                        Logger.info(profileActivityTag, "uploadAvatar onDataLoaded " + downloadUrl)
                        onAvatarUploaded(downloadUrl, imageFilePath)
                    }
                }, true)
    }

    /**
     * Stops when the home service is missing or does not enable the dynamic feature. Otherwise the
     * dynamic section is hidden until a fresh reply arrives; calling getProfileDynamicView() here
     * inflates the ViewStub on first use.
     */
    private fun loadDynamicInfo(uid: Long) {
        if (!ServiceLocator.getService(IHomeService::class.java)?.showDynamicFunc().isTrue()) {
            Logger.info(profileActivityTag, "queryDynamicInfo() don't open dynamic function")
            return
        }
        
        getProfileDynamicView()?.visibility = View.GONE

        // One's own list is requested directly; for others the request is started in
        // lifecycleScope, so it does not start once the activity's lifecycle is destroyed.
        if (uid == AccountManager.getMyUid()) {
            queryDynamicInfoInner(uid)
            return
        }

        lifecycleScope.launch {
            queryDynamicInfoInner(uid)
        }
    }

    /**
     * Asks for up to 4 images. The reply is moved to the UI thread and then compared with the
     * current target uid, because next or previous may have loaded another profile while the
     * request was in flight; a stale reply is dropped.
     */
    private fun queryDynamicInfoInner(uid: Long) {
        Logger.info(profileActivityTag, "queryDynamicInfoInner uid: $uid, $this")

        ServiceLocator.getService(IDynamicService::class.java)
                ?.requestDynamicImageList(uid, 4) {
                    runOnUiThread {

                        Logger.info(
                                profileActivityTag,
                                "queryDynamicInfo() uid: $uid, list size: ${it.size}, $this"
                        )

                        if (uid != profileViewModel.getTargetUid()) {
                            Logger.info(profileActivityTag, "uid changed, return")
                            return@runOnUiThread
                        }

                        // An empty list keeps the section hidden; otherwise it is shown, bound to
                        // uid and given at most the first 4 items.
                        if (it.isEmpty()) {
                            getProfileDynamicView()?.visibility = View.GONE
                            return@runOnUiThread
                        }

                        getProfileDynamicView()?.run {
                            visibility = View.VISIBLE
                            init(uid)
                            updateData(it.take(4))
                        }
                    }
                }
    }

    /**
     * Pushes one UserInfo into every profile widget. The living-status label is shown only for
     * userStatus 2, and clicking it joins that user's room.
     */
    fun updateUserInfo(userInfo: UserInfo) {
        updateVoiceCard(userInfo)

        findViewById<TextView>(R.id.tv_living_status)?.apply {
            visibility = if (userInfo.userStatus == 2) View.VISIBLE else View.GONE
            setOnClickListener {
                enterLivingRoom(userInfo, it)
            }
        }

        findViewById<ProfileUserInfoView>(R.id.pv_user_info)?.updateData(userInfo)
        findViewById<ProfileCertificationView>(R.id.pv_certification)?.updateData(userInfo)
        findViewById<ProfileBasisInfoView>(R.id.pv_basis_info)?.updateData(userInfo)
        findViewById<ProfileOtherInfo>(R.id.profile_other_info_view).updateData(userInfo)
        findViewById<ProfileTagInfoView>(R.id.profile_basic_info).update(userInfo)
        // The bottom bar is emptied on each update and refilled by updateHeartBeatStatus only for
        // other users whose userType is not 2; one's own profile and userType 2 are left without a
        // bar.
        findViewById<FrameLayout>(R.id.fl_bottom_layout).removeAllViews()

        if (profileViewModel.getTargetUid() != AccountManager.getMyUid() && userInfo.userType != 2) {
            updateHeartBeatStatus()
        }
    }

    /**
     * If any changed item is one of the dynamic-toast keys, the server decides through
     * queryDynamicToast and onDynamicToastChanged; otherwise the guide type is derived from the
     * names alone.
     */
    private fun handleProfileItemChanges(changedItemNames: ArrayList<String>) {
        if (changedItemNames.intersect(ProfileEditViewModel.getDynamicToastKeys()).isNotEmpty()) {
            profileViewModel.queryDynamicToast()
        } else {
            showDynamicGuide(false, changedItemNames)
        }
    }

    /**
     * Assigns the uploaded URL to the object that getCurrentUserInfo returns, then saves the
     * avatar field through the edit view model with "1" as its first event key.
     */
    private fun onAvatarUploaded(cdnUrl: String, photoPath: String) {
        ServiceLocator.getService(IUserService::class.java)?.getCurrentUserInfo()?.avatarUrl = cdnUrl
        saveProfileField("1", ProfileEditViewModel.getAvatarKey())
        ServiceLocator.getService(IHiido::class.java)
                ?.sendEvent("20203", "0005", "1")
    }

    /**
     * Does nothing when the view model has no guard gift info. The prompt's diamond total is num
     * times price, for example 3 gifts at 20 each ask for 60; confirming sends through the view
     * model, closes the dialog and reports an event, and a separate event is reported when the
     * dialog opens.
     */
    fun showSendGuardGiftDialog() {
        profileViewModel.getGuardGiftInfo()?.let {
            val dialog = CommonSingleDialog()
            dialog.setContent("是否消耗${it.num * it.price}钻赠送${it.num}个守护礼物？")
            dialog.setConfirmText("送给ta")
            dialog.setOnConfirm {
                profileViewModel.sendGuardGift(this)
                dialog.dismiss()
                ServiceLocator.getService(IHiido::class.java)?.sendEvent("53003", "0006", "0")
            }
            dialog.setOnClose { }
            dialog.show(this)
            ServiceLocator.getService(IHiido::class.java)?.sendEvent("53004", "0005")
        }
    }

    /**
     * Shows the loading indicator and saves the one edited key; both outcomes hide it unless the
     * activity is finishing or destroyed by then.
     */
    fun saveProfileField(hiidoKey1: String, key: String) {
        showLoading()
        getEditViewModel().saveProfile(hiidoKey1, "2", key, object : IDataCallback<UserInfo> {
            override fun onDataNotAvailable(code: Int, desc: String) {
                if (!isFinishing && !isDestroyed) {
                    hideLoading()
                }
            }

            override fun onDataLoaded(result: UserInfo) {
                if (!isFinishing && !isDestroyed) {
                    hideLoading()
                }
            }
        })
    }

    /**
     * Returns a lambda rather than acting directly, so checkBanned can run it only when the user
     * is not banned.
     */
    private fun clickChangeAvatarCallback(activity: ProfileActivity): () -> Unit = {
        activity.showPhotoSelectDialog()
    }

    /**
     * A null reply counts as not banned, so the action runs.
     */
    private fun checkBanned(resp: QueryBannedStatusResp?, function: () -> Unit) {
        if (resp != null && resp.banned) {
            ToastUtil.showToast(resp.punishContent)
        } else {
            function()
        }
    }

    /**
     * Plays the guard animation into fl_revenue_guard_top and keeps the edit label's task icon in
     * step with the task center's LiveData; called from initView, so once per loaded profile.
     */
    private fun initRevenueGuard() {
        ServiceLocator.getService(IGiftUIService::class.java)?.playSvga(
                context = this,
                svgaData = IGiftUIService.SVGAData().apply {
                    setFrom(IGiftUIService.SVGAData.From.GUARD_WEB)
                },
                target = R.id.fl_revenue_guard_top
        )

        ServiceLocator.getService(ItaskCenter::class.java)?.hasUserInformationTask()?.let { hasUserInfoTaskLiveData ->
            hasUserInfoTaskLiveData.observe(this, Observer { hasTask ->
                updateTaskRedBagIcon(hasTask)
            })
        }

    }

    /**
     * Must run first in loadProfile, since it sets the target uid that every later step reads.
     * Missing string extras become empty text, and the enter time is reset for each profile shown.
     */
    private fun initIntentArgs(uid: Long) {
        profileViewModel.setTargetUid(uid)
        profileViewModel.setFrom(intent.getStringExtra("KEY_FROM") ?: "")
        (intent.getStringExtra("KEY_CHAT_FROM") ?: ChatFrom.PROFILE.value.toString()).let {
            runCatching { profileViewModel.setChatFrom(ChatFromConverter.fromValue(it.toInt())) }
        }
        profileViewModel.setRoleType(intent.getStringExtra("KEY_ROLETYPE") ?: "")
        profileViewModel.setTargetRoleType(intent.getStringExtra("KEY_TARGETROLETYPE") ?: "")
        profileViewModel.setEnterTime(System.currentTimeMillis())
        profileViewModel.refreshUserInfo()
        getEditViewModel().loadEditItems()

        // userInfoObserver is a single instance, so observing again on later loads does not add a
        // second callback.
        profileViewModel.getUserInfoData().observe(this, userInfoObserver)

        // Gender 1 marks the current user as male; a missing service or missing info counts as not
        // male.
        profileViewModel.setCurrentUserMale(ServiceLocator.getService(IUserService::class.java)?.getCurrentUserInfo()?.gender == 1)

    }

    /**
     * Two gates come before the picker. If isBizAvailable(2) is false the service's toast is shown
     * and the flow stops, while a missing switch service lets it continue; then the banned status
     * is queried and a banned reply shows its punish text. A failed query still opens the picker,
     * and nothing happens if IOrderPunish is missing.
     */
    private fun clickChangeAvatar() {
        if (ServiceLocator.getService(IBizSwitchService::class.java)?.run {
                    if (!isBizAvailable(2)) {
                        toastBizUnavailable()
                        true
                    } else
                        false
                } == true) {
            return
        }
        ServiceLocator.getService(IOrderPunish::class.java)?.run {
            queryBannedStatus(2,
                    object : IDataCallback<QueryBannedStatusResp> {
                        override fun onDataLoaded(bannedResp: QueryBannedStatusResp) {
                            this@ProfileActivity.bannedStatus = bannedResp
                            if (isDestroyed || isFinishing) return
                            checkBanned(this@ProfileActivity.bannedStatus, clickChangeAvatarCallback(this@ProfileActivity))
                        }

                        override fun onDataNotAvailable(errorCode: Int, desc: String) {
                            if (isDestroyed || isFinishing) return
                            showPhotoSelectDialog()
                        }
                    })
        }

    }

    /**
     * Held as a field so the same instance is passed to observe on every load.
     */
    private val userInfoObserver = Observer<UserInfo> {
        onUserInfoChanged(it)
    }

    /**
     * Also a fixed instance; initData removes and re-adds it for each profile.
     */
    private val businessCardObserver = Observer<GetTargetBusinessCardResp> {
        showBusinessCard(it)
    }

    /**
     * Only a reply with code 0 opens the card dialog. The intimacy argument comes from the view
     * model's data, 0 when unset, and is passed beside the reply's own totalIntimacy.
     */
    private fun showBusinessCard(resp: GetTargetBusinessCardResp?) {
        if (resp != null && resp.code == 0) {
            val totalIntimacy = profileViewModel.getUserIntimacyData().value ?: 0L
            ServiceLocator.getService(IIMChatService::class.java)?.showUserProfileCardDialog(
                    profileViewModel.getTargetUid(),
                    this,
                    resp.emotion,
                    resp.wechat,
                    totalIntimacy,
                    profileViewModel.getUserInfoData().value?.nickName ?: "",
                    resp.explanation,
                    resp.totalIntimacy,
                    resp.unlock
            )
        }
    }

    /**
     * needToast true shows the PROFILE guide; anything else, including a null reply, falls back to
     * the guide type derived from pendingItemChanges as it stands when the reply arrives.
     */
    private fun onDynamicToastChanged(resp: QueryIfNeedDynamicToastResp?) {
        if (resp?.needToast == true) {
            showDynamicGuide(true, pendingItemChanges)
        } else {
            showDynamicGuide(false, pendingItemChanges)
        }
    }

    /**
     * The null set by initData before each load is passed to the view as well.
     */
    private fun onGuardInfoChanged(info: GuardViewData?) {
        findViewById<GuardView>(R.id.gv_guard)?.update(info)
    }

    /**
     * The photo key wins when both keys are present: a list with photo and emotion gives PHOTO,
     * one with only emotion gives EMOTION, and any other list gives NONE.
     */
    private fun ArrayList<String>.toGuideType(): GuideType {
        var type = GuideType.NONE
        if (contains(ProfileEditViewModel.getPhotoKey())) {
            type = GuideType.PHOTO
        } else if (contains(ProfileEditViewModel.getEmotionKey())) {
            type = GuideType.EMOTION
        }
        return type
    }

    /**
     * Needs IUserService and a current user info, or no dialog opens; type NONE also opens
     * nothing. The signed-in user's info is passed as targetUserInfo and the snapshot taken in
     * onCreate as currentUserInfo.
     */
    private fun showDynamicGuide(show: Boolean, changedItemNames: ArrayList<String>) {
        var type = GuideType.NONE
        ServiceLocator.getService(IUserService::class.java)?.run {
            getCurrentUserInfo()?.let {
                type = if (show) GuideType.PROFILE else changedItemNames.toGuideType()
                Logger.info(profileActivityTag, "handleDynamicGuide " + type + ".")
                if (type == GuideType.NONE) return@run
                ServiceLocator.getService(IDynamicService::class.java)?.showDynamicGuideDialog(
                        this@ProfileActivity,
                        type,
                        targetUserInfo = it,
                        currentUserInfo = this@ProfileActivity.currentUserInfo
                )
            }
        }

    }

    private fun getEditViewModel(): ProfileEditViewModel {
        return editViewModel
    }

    /**
     * If a chat with this uid is already open, the screen just finishes so the user returns to it
     * rather than a second chat being opened; otherwise toChat is called, with any exception
     * swallowed by runCatching.
     */
    private fun chatWithUser() {
        val uid = profileViewModel.getTargetUid()
        val currentChatUid = ServiceLocator.getService(IIMChatService::class.java)?.getCurrentChatUid() ?: 0L
        if (uid == currentChatUid) {
            finish()
            return
        }
		kotlin.runCatching {
			ServiceLocator.getService(IIMChatService::class.java)?.toChat(this, profileViewModel.getTargetUid(), profileViewModel.getChatFrom())
		}
    }

    private val profileActivityTag: String = "ProfileActivity"
    private val profileActivityRecommend: String = "ProfileActivityRecommend"
    /**
     * Called after each queue change; restyles both buttons from the new list sizes.
     */
    private fun refreshRecommendButtons() {
        Logger.info(profileActivityRecommend, "pre size: ${previousRecommendUids.size} next size: ${nextRecommendUids.size}")
        Logger.debug(profileActivityRecommend, "pre: $previousRecommendUids")
        Logger.debug(profileActivityRecommend, "next: $nextRecommendUids")
        updatePreviousButton()
        updateNextButton()
    }

    /**
     * The next button stays clickable whatever its style, and its click handler toasts when the
     * queue is empty. A non-empty queue gives the enabled arrow, text colour and background, and
     * an empty one gives the disabled set.
     */
    private fun updateNextButton() {
        val nextBtn = findViewById<TextView>(R.id.btn_next)
        nextBtn?.let {
            val anchorButtonSize = SizeUtils.滑(5f)
            it.compoundDrawablePadding = anchorButtonSize
            it.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0,
                    0,
                    if (nextRecommendUids.size > 0) R.drawable.icon_down_arrow_enable else R.drawable.icon_down_arrow_unable,
                    0
            )
            it.setTextColor(
                    if (nextRecommendUids.size > 0) ResourceStrings.getColor(R.color.bg_141_ff6e4e) else ResourceStrings.getColor(
                            R.color.text_77_c7c7c7
                    )
            )
            it.background =
                    if (nextRecommendUids.size > 0) ResourceStrings.getDrawable(R.drawable.bg_profile_next) else ResourceStrings.getDrawable(
                            R.drawable.bg_profile_next_unable
                    )

        }
    }

    /**
     * Also makes the previous button visible, so it first appears after a next or previous click;
     * its styling follows the same enabled and disabled rule as updateNextButton, keyed on
     * previousRecommendUids.
     */
    private fun updatePreviousButton() {
        val previousBtn = findViewById<TextView>(R.id.btn_previous)
        previousBtn?.visibility = View.VISIBLE
        previousBtn?.let {
            val anchorButtonSize = SizeUtils.滑(5f)

            it.compoundDrawablePadding = anchorButtonSize
            it.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0,
                    0,
                    if (previousRecommendUids.size > 0) R.drawable.icon_up_arrow else R.drawable.icon_up_arrow_unable,
                    0
            )
            it.setTextColor(
                    if (previousRecommendUids.size > 0) ResourceStrings.getColor(R.color.bg_141_ff6e4e) else ResourceStrings.getColor(
                            R.color.text_77_c7c7c7
                    )
            )
            it.background =
                    if (previousRecommendUids.size > 0) ResourceStrings.getDrawable(R.drawable.bg_profile_next) else ResourceStrings.getDrawable(
                            R.drawable.bg_profile_next_unable
                    )
        }
    }

    /**
     * If the target has not been liked yet, a like is sent after a connectivity check, and the
     * callback given to sendHeartBeatMsg opens the chat with the target. A true return lights the
     * button at once without waiting for the liked-id LiveData; a missing service counts as a
     * failed send.
     */
    private fun clickHeartBeat() {
        if (!getHeartBeatStyle().isHeartBeat) {
            val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            // 网络不可用,直接弹toast
            if (connectivityManager.activeNetworkInfo == null || !connectivityManager.activeNetworkInfo?.isConnectedOrConnecting.isTrue()) {
                ToastUtil.showToastRes(R.string.network_error)
                return
            }

            val isSendSuccess =
                    ServiceLocator.getService(IIMChatService::class.java)?.sendHeartBeatMsg(profileViewModel.getTargetUid(), true) {
                        ServiceLocator.getService(IIMChatService::class.java)?.toChat(
                                this,
                                profileViewModel.getTargetUid(),
                                ChatFrom.PROFILE
                        )
                    } ?: false
            if (isSendSuccess) {
                getHeartBeatStyle().setHeartBeat(true)
                getHeartBeatStyle().showHeartBeatBnLight(true)
            }
        } else {
            // Reached when the button already shows a like; the message says only one like per
            // person per day is allowed.
            ToastUtil.showToast("每天对每个人只能发送一次喜欢")
        }
    }

    private fun onHeartBeatIdsChanged(heartBeatIds: ArrayList<*>?) {
        // Only a bar that updateUserInfo attached is refreshed: one's own profile and userType 2 keep none.
        if (findViewById<FrameLayout>(R.id.fl_bottom_layout).childCount > 0) updateHeartBeatStatus()
    }

    /**
     * 更新底部布局
     */
    fun updateHeartBeatStatus() {
        Logger.info(profileActivityTag, "updateBottomLayout")

        // Attaches the heart-beat bar into fl_bottom_layout and sets its liked state from the chat
        // service's liked-id list; until that LiveData holds a value, or without the service, the
        // state is false.
        getHeartBeatStyle().apply {
            val frameLayout = this@ProfileActivity.findViewById<FrameLayout>(R.id.fl_bottom_layout)
            attachView(frameLayout)

            var isHeartBeatIdsInit = false
            val heartBeatIds =
                    ServiceLocator.getService(IIMChatService::class.java)?.getAlreadyHeartBeatIds()?.value
            heartBeatIds?.let {
                isHeartBeatIdsInit = true
                setHeartBeat(it.contains(profileViewModel.getTargetUid()))
                showHeartBeatBnLight(it.contains(profileViewModel.getTargetUid()))
            }
            if (!isHeartBeatIdsInit) {
                setHeartBeat(false)
                showHeartBeatBnLight(false)
            }
        }
    }

    private fun clickSendGift() {
        showSendGuardGiftDialog()
    }

    /**
     * Joins the room in userInfo.sid through IMediaCenter, passing the fixed argument "6".
     */
    private fun enterLivingRoom(userInfo: UserInfo, btnEnterRoom: View) {
        ServiceLocator.getService(IMediaCenter::class.java)?.joinRoom(this,
                "6", userInfo.sid)
    }

    /**
     * Both paths crop the image with the same hint text and pass the resulting file path to
     * uploadAvatar. A camera failure is ignored; from the gallery one picture at most is chosen,
     * and an empty selection uploads nothing.
     */
    private fun pickAvatar(isTakePhoto: Boolean) {
        if (isTakePhoto) {
            ImageCameraBuilder()
                    .also { builder ->
                        builder.setNeedCrop(true)
                        with(builder.cropParam) {
                            setTopGuideText(getString(R.string.profile_avatar_edit_tips))
                        }
                        builder.setCallback(object : CameraCallback {

                            override fun onSuccess(path: String) {
                                uploadAvatar(path)
                            }

                            override fun onFail() {}
                        })
                        builder.build(this@ProfileActivity)
                    }

        } else {

            ImagePickerBuilder().also { builder ->
                with(builder.pickerParam) {
                    setMode(Mode.PICTURE)
                    setMultiSelectAble(false)
                    setNeedCrop(true)
                    with(cropParam) {
                        setTopGuideText(getString(R.string.profile_avatar_edit_tips))
                    }
                    setCallback(object : PickerCallback {
                        override fun onSuccess(
                                selectPhotoList: ArrayList<ImageItem>
                        ) {
                            if (selectPhotoList.isNotEmpty()) {
                                uploadAvatar(selectPhotoList[0].path)
                            }
                        }
                    })
                }

                builder.build(this@ProfileActivity)
            }
        }
    }

    /**
     * Cancel does nothing; the other two choices pick from the gallery or from the camera.
     */
    private fun showPhotoSelectDialog() {
        val dialog = PhotoSelectFaceGuideDialog(this, object : PhotoSelectFaceGuideDialog.OnItemClickListener {
            override fun clickCancel() {
            }

            override fun clickSelectPhoto() {
                pickAvatar(false)
            }

            override fun clickSelectCamera() {
                pickAvatar(true)
            }
        })
        dialog.show()
    }

    /**
     * Loads each profile shown, called from onCreate and from the next and previous buttons. A uid
     * of 0 is ignored and leaves the screen as it was. The steps run in this order because
     * initView, initClickListeners and initData all read the target uid set by initIntentArgs, and
     * each call repeats the whole setup on the same activity.
     */
    private fun loadProfile(uid: Long) {
        Logger.info(profileActivityRecommend, "init $uid")

        if (uid == 0L) {
            return
        }
        initIntentArgs(uid)
        initView()
        initAppBarListener()
        initClickListeners()
        initData()
        ServiceLocator.getService(IUserService::class.java)?.showNewUserGiftDialog(this, profileViewModel.getTargetUid())
    }

    /**
     * verticalOffset is 0 when fully expanded and reaches -totalScrollRange when collapsed. In
     * between, alpha is |offset| / range and the fade is sped up by 1.4: with a range of 500 and
     * an offset of -150, alpha is 0.3, the overlay views get 1 - 0.42 = 0.58 and the toolbar 0.42,
     * and they finish fading at about 71% of the range.
     */
    private fun initAppBarListener() {
        findViewById<AppBarLayout>(R.id.appBarLayout)
                .addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
                    when {
                        verticalOffset == 0 -> {
                            if (collapsingState != CollapsingState.EXPANDED) {
                                collapsingState = CollapsingState.EXPANDED //修改状态标记为展开
                            }
                            findViewById<View>(R.id.vw_toolbar).alpha = 0f
                            findViewById<TextView>(R.id.tv_living_status).alpha = 1f
                            findViewById<ProfileVoiceCardView>(R.id.voice_card).alpha = 1f
                            findViewById<GuardView>(R.id.gv_guard).alpha = 1f
                            findViewById<ImageView>(R.id.img_edit_album).alpha = 1f
                            findViewById<ImageView>(R.id.img_edit_avatar).alpha = 1f

                            DimensionUtil.setStatusBarColor(
                                    this@ProfileActivity,
                                    ContextCompat.getColor(this@ProfileActivity, R.color.bg_50_00000000)
                            )
                            StatusBarUtil.setStatusBarLightContent(this@ProfileActivity)
                        }
                        // At full collapse the overlay is hidden and the toolbar fully opaque; the
                        // icons and status bar keep whatever the middle branch last set.
                        Math.abs(verticalOffset) >= appBarLayout.totalScrollRange -> {
                            if (collapsingState != CollapsingState.COLLAPSED) {
                                collapsingState = CollapsingState.COLLAPSED //修改状态标记为折叠
                            }
                            findViewById<View>(R.id.vw_toolbar).alpha = 1f
                            findViewById<TextView>(R.id.tv_living_status).alpha = 0f
                            findViewById<ProfileVoiceCardView>(R.id.voice_card).alpha = 0f
                            findViewById<GuardView>(R.id.gv_guard).alpha = 0f
                            findViewById<ImageView>(R.id.img_edit_album).alpha = 0f
                            findViewById<ImageView>(R.id.img_edit_avatar).alpha = 0f
                        }
                        else -> {
                            if (collapsingState != CollapsingState.INTERNEDIATE) {
                                collapsingState = CollapsingState.INTERNEDIATE //修改状态标记为中间
                            }

                            val alpha = Math.abs(verticalOffset).toFloat() / (appBarLayout.totalScrollRange * 1.0f)
                            findViewById<TextView>(R.id.tv_living_status).alpha = 1f - alpha * 1.4f
                            findViewById<GuardView>(R.id.gv_guard).alpha = 1f - alpha * 1.4f
                            findViewById<ProfileVoiceCardView>(R.id.voice_card).alpha = 1f - alpha * 1.4f
                            findViewById<View>(R.id.vw_toolbar).alpha = 0f + alpha * 1.4f
                            findViewById<ImageView>(R.id.img_edit_album).alpha = 1f - alpha * 1.4f
                            findViewById<ImageView>(R.id.img_edit_avatar).alpha = 1f - alpha * 1.4f
                            // Past 20% of the range the back and more icons switch to their white
                            // variants with a white status bar and dark status-bar content; below
                            // that the defaults come back.
                            if (alpha > 0.2f) {
                                findViewById<ImageView>(R.id.iv_back).setImageResource(R.drawable.personal_ic_profile_back_white)
                                findViewById<ProfileOptionVIew>(R.id.profile_option).setImageResource(R.drawable.personal_ic_profile_more_white)
                                DimensionUtil.setStatusBarColor(
                                        this@ProfileActivity,
                                        ContextCompat.getColor(this@ProfileActivity, R.color.white)
                                )
                                StatusBarUtil.setStatusBarDarkContent(this@ProfileActivity)
                            } else {
                                findViewById<ImageView>(R.id.iv_back).setImageResource(R.drawable.personal_ic_profile_back)
                                findViewById<ProfileOptionVIew>(R.id.profile_option).setImageResource(R.drawable.personal_ic_profile_more)
                                DimensionUtil.setStatusBarColor(
                                        this@ProfileActivity,
                                        ContextCompat.getColor(this@ProfileActivity, R.color.bg_50_00000000)
                                )
                                StatusBarUtil.setStatusBarLightContent(this@ProfileActivity)
                            }
                        }
                    }
                })
    }

    /**
     * The label text is the same in both branches; only the red-bag icon at the end is added or
     * removed, and a null value counts as no task.
     */
    private fun updateTaskRedBagIcon(hasUserInfoTask: Boolean?) {

        if (hasUserInfoTask == true) {
            findViewById<TextView>(R.id.tv_edit).setText(R.string.text_edit_personal_profile)
            val drawable = resources.getDrawable(R.drawable.personal_ic_task_red_bag)
            // setCompoundDrawables uses the drawable's own bounds, so they are set from its
            // minimum size first or the icon would not show.
            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            findViewById<TextView>(R.id.tv_edit).compoundDrawablePadding = DimensionUtil.dp2px(5)
            findViewById<TextView>(R.id.tv_edit)
                    .setCompoundDrawables(null, null, drawable, null)
        } else {
            findViewById<TextView>(R.id.tv_edit).setText(R.string.text_edit_personal_profile)
            findViewById<TextView>(R.id.tv_edit)
                    .setCompoundDrawables(null, null, null, null)
        }
    }

    /**
     * Opens the gift record for the target, telling it whether the page is one's own, and reports
     * an event whose last value is 0 for current-user gender 0 and 1 for anything else, null
     * included.
     */
    private fun giftRecordClick(): () -> Unit = {
        ProfileGiftRecordActivity.goTo(
                this,
                profileViewModel.getTargetUid() == AccountManager.getMyUid(),
                profileViewModel.getTargetUid()
        )
        ServiceLocator.getService(IHiido::class.java)?.sendEvent(
                "53005",
                "0004",
                if (currentUserInfo?.gender == 0) "0" else "1"
        )

    }

    /**
     * Runs on each loadProfile, so handlers are bound again for every profile shown.
     */
    private fun initClickListeners() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<FrameLayout>(R.id.fl_edit_bn).onClick {
            ProfileEditActivity.start(this, "2")
            profileViewModel.onEditClicked()
        }

        findViewById<ConstraintLayout>(R.id.profile_gift_record).onClick { giftRecordClick()() }

        // The call button of the heart-beat style offers voice or video in a bottom sheet, while
        // the ordinary style has a separate button for each.
        getHeartBeatStyle().apply {
            setClickHeartBeatListen { clickHeartBeat() }
            setClickIMListen { chatWithUser() }
            setClickCallListen {
                CommonBottomDialog.Builder(this@ProfileActivity).addItem("语音通话") {
                    profileViewModel.startAudioCall(this@ProfileActivity)
                }.addItem("视频通话") {
                    profileViewModel.startVideoCall(this@ProfileActivity)
                }.build().show()
            }
        }

        getOrdinaryStyle().apply {
            setClickChatListener {
                chatWithUser()
            }
            setClickAudioChatListener {
                profileViewModel.startAudioCall(this@ProfileActivity)
            }
            setClickVideoChatListener {
                profileViewModel.startVideoCall(this@ProfileActivity)
            }
        }
        // Moves forward one step: the current uid goes to the end of the history and the head of
        // the queue is loaded. With history [], current 7 and queue [8, 9], the result is history
        // [7], queue [9], and 8 is loaded.
        findViewById<TextView>(R.id.btn_next).onClick {
            Logger.info(profileActivityRecommend, "点击下一个 size: ${nextRecommendUids.size}")

            if (nextRecommendUids.isNotEmpty()) {
                val preIds = previousRecommendUids.toMutableList()
                preIds.add(profileViewModel.getTargetUid())
                previousRecommendUids = preIds

                val nextIds = nextRecommendUids.toMutableList()
                val nextUid = nextIds.removeAt(0)
                nextRecommendUids = nextIds

                refreshRecommendButtons()

                nextUid.let {
                    loadProfile(it)
                }
            } else {
                ToastUtil.showToastRes(R.string.personal_recommend_is_empty)
            }
            // The event is reported on each click, including when the queue is empty.
            ServiceLocator.getService(IHiido::class.java)
                    ?.sendEvent("52001", "0006", "0")
        }

        // Steps back, the exact reverse of next: with history [7], current 8 and queue [9], the
        // result is queue [8, 9], history [], and 7 is loaded. An empty history loads nothing but
        // still reports the event.
        findViewById<TextView>(R.id.btn_previous).onClick {
            Logger.info(profileActivityRecommend, "点击上一个 size: ${previousRecommendUids.size}")

            if (previousRecommendUids.isNotEmpty()) {
                // The last history entry, the profile shown just before this one.
                val lastPreIds = previousRecommendUids.get(previousRecommendUids.size - 1).let {
                    it
                }

                // 将当前他的 uid 加入 nextIds
                val currentNextIds = nextRecommendUids.toMutableList()
                currentNextIds.add(0, profileViewModel.getTargetUid())
                nextRecommendUids = currentNextIds

                val currentPreIds = previousRecommendUids.toMutableList()
                currentPreIds.removeAt(currentPreIds.size - 1)
                previousRecommendUids = currentPreIds

                refreshRecommendButtons()

                lastPreIds.let {
                    loadProfile(it)
                }
            }
            ServiceLocator.getService(IHiido::class.java)
                    ?.sendEvent("52001", "0006", "1")
        }

        // One's own profile opens ProfileCardActivity; for others the card is fetched and shown
        // later through businessCardObserver.
        findViewById<ProfileUserInfoView>(R.id.pv_user_info)
                ?.setShowCardListen {
                    if (profileViewModel.getTargetUid() == AccountManager.getMyUid()) {
                        ProfileCardActivity.start(this, profileViewModel.getTargetUid())
                    } else {
                        // show profile card.
                        profileViewModel.queryBusinessCard()
                        ServiceLocator.getService(IHiido::class.java)?.sendEvent("52001", "0003", "0")
                    }
                }
        findViewById<GuardView>(R.id.gv_guard)
                .setGotoGuardListListen {
                    ServiceLocator.getService(IIMChatService::class.java)?.gotoGuardListPage(this)
                }
        findViewById<GuardView>(R.id.gv_guard)
                .setClickGuardListen {
                    // The dialog gets the clicked guard data; its guard action queries guard info
                    // again so the guard view refreshes, and its gift and chat actions reuse
                    // clickSendGift and chatWithUser.
                    GuardInfoDialog().apply {
                        setGuardData(it)
                        setOnGuardListener {
                            profileViewModel.queryGuardInfo()
                        }
                        setOnSendGiftListener {
                            clickSendGift()
                        }
                        setOnChatListener {
                            chatWithUser()
                        }
                        show(this@ProfileActivity)
                    }
                }

        //修改头像
        findViewById<ImageView>(R.id.img_edit_avatar)?.apply {
            onClick {
                Logger.info(profileActivityTag, "img_edit_avatar click")
                clickChangeAvatar()
            }
        }
        //进入个人信息编辑页
        findViewById<ImageView>(R.id.img_edit_album)?.apply {
            onClick {
                Logger.info(profileActivityTag, "img_edit_album click")
                ProfileEditActivity.start(
                        this@ProfileActivity,
                        "2",
                        editType = 4
                )
            }
        }
    }

    private fun updateVoiceCard(userInfo: UserInfo) {
        findViewById<ProfileVoiceCardView>(R.id.voice_card).let {
            it.update(userInfo)
        }
    }

    /**
     * Caches each non-null lookup by id and returns it on later calls without walking the
     * hierarchy. The cache is never cleared, so a view later removed or replaced under the same id
     * is still returned; misses are not cached and are looked up again. The cast is unchecked, so
     * asking for the wrong type fails where the result is used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : View?> findViewById(id: Int): T {
        viewCache[id]?.let { return it as T }
        val view = super.findViewById<T>(id)
        if (view != null) {
            viewCache[id] = view
        }
        return view
    }

    /**
     * BaseActivity's scene hooks: ProfileScene is the main scene, and ProfileRelatedScene is the
     * only entry in the list.
     */
    override fun currentScene(): Class<out IScene> {
        return ProfileScene::class.java
    }

    override fun currentScenes(): List<Class<out IScene>>? {
        return listOf(
                ProfileRelatedScene::class.java
        )
    }

    /**
     * JvmName avoids a JVM signature clash between these property getters and the explicit
     * getOrdinaryStyle and getHeartBeatStyle functions; each style is built once per activity and
     * reused across loaded profiles.
     */
    @get:JvmName("ordinaryStyleLazy") private val ordinaryStyle by lazy { ProfileBottomOrdinaryStyle(this) }
    @get:JvmName("heartBeatStyleLazy") private val heartBeatStyle by lazy { ProfileBottomHeartBeatStyle(this) }
    private fun getOrdinaryStyle() = this.ordinaryStyle
    private fun getHeartBeatStyle() = this.heartBeatStyle

    /**
     * Inflates the ViewStub on first access and keeps the result, since a ViewStub can inflate
     * only once before it leaves the hierarchy; yields null if the stub is missing or the inflated
     * root is not a ProfileDynamicView.
     */
    private val dynamicViewLazy = lazy {
        findViewById<ViewStub>(R.id.view_stub_dynamic)?.inflate() as? ProfileDynamicView
    }

    private fun getProfileDynamicView() = dynamicViewLazy.value

    /**
     * Null values are skipped; true or false is passed to the certification view.
     */
    private val realNameObserver = Observer<Boolean> {
        if (null != it) {
            findViewById<ProfileCertificationView>(R.id.pv_certification)?.setRealNameState(it)
        }
    }
}
