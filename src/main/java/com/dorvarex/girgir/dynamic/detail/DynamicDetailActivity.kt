/*
 * Shows one dynamic post with its comment list and a comment input bar, and drives all of it
 * through DynamicDetailViewModel. onCreate builds the views, copies the intent extras into the
 * view model, binds the observers and then starts the detail and admin requests. Results come back
 * through those observers, which fill the header view, append comment pages, and report the
 * outcome of posting, deleting and pinning. User actions come from option sheets, comment taps,
 * the input bar's sendComment callback and the popup's delete callback; they call view model
 * methods, and write actions show a loading state that the matching result handler hides. Leaving
 * normally hands a DynamicUpdateEvent to Sly.滑, while a delete hands over a DynamicDeleteEvent and
 * finishes.
 */
package com.dorvarex.girgir.dynamic.detail

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.dorvarex.girgir.commonresource.dialog.CommonDialog
import com.dorvarex.girgir.commonresource.widget.LoadMoreFooter
import com.dorvarex.girgir.dynamic.R
import com.dorvarex.girgir.dynamic.api.IDynamicService
import com.dorvarex.girgir.dynamic.bean.DynamicDetailSource
import com.dorvarex.girgir.dynamic.bean.DynamicTransInfo
import com.dorvarex.girgir.dynamic.bean.PostDynamicFailedData
import com.dorvarex.girgir.dynamic.detail.comment.DynamicCommentsAdapter
import com.dorvarex.girgir.dynamic.widget.CommentInputView
import com.dorvarex.girgir.dynamic.widget.DynamicItemView
import com.dorvarex.girgir.framework.hugo.DebugLog
import com.dorvarex.girgir.framework.kt.DataPair
import com.dorvarex.girgir.framework.platform.BaseActivity
import com.dorvarex.girgir.framework.util.BooleanUtil
import com.dorvarex.girgir.framework.util.DimensionUtil
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.framework.util.JsonUtil
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.widget.EmptyListRetryContent
import com.dorvarex.girgir.framework.widget.dialog.ButtonItem
import com.dorvarex.girgir.framework.widget.dialog.CommonBottomDialog
import com.dorvarex.girgir.framework.widget.image.RoundCornerImageView
import com.dorvarex.girgir.framework.widget.ViewClickUtil
import com.dorvarex.girgir.im.ChatFrom
import com.dorvarex.girgir.im.IIMChatService
import com.dorvarex.girgir.orderreview.IOrderPunish
import com.dorvarex.girgir.profile.api.IUserService
import com.norvino.queue.scene.IScene
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.yy.spf.proto.dynamic.nano.SpfAsyncdynamic
import commentmodel.CommentItem
import dynamicdialog.DynamicDialogHelper
import dynamicevent.DynamicDeleteEvent
import dynamicevent.DynamicUpdateEvent
import dynamicscene.DynamicCommonScene
import dynamicscene.DynamicDetailScene
import log.Logger
import service.ServiceLocator
import tv.athena.annotation.MessageBinding
import tv.athena.core.sly.Sly
import tv.athena.util.FP
import tv.athena.util.infix.滑

/**
 * As the CommentInputView callback, text sent from the input bar arrives in sendComment. As the
 * comment popup's listener, its delete action arrives in onDeleteComment.
 */
class DynamicDetailActivity : BaseActivity(), CommentInputView.Companion.Callback, CommentOprPopupWindow.Companion.CommentOprListener {

    companion object{
        /**
         * @param dynamicId 动态Id
         * @param autoShowSoft 是否自动弹出键盘
         * @param source 动态来源
         */
        fun start(activity: Activity?, dynamicId: Long, autoShowSoft: Boolean, source: DynamicDetailSource) {
            Logger.d("DynamicDetailActivity", "startAct() dynamic id: $dynamicId")
            // A zero id is logged and dropped, so no screen opens; initIntent also falls back to 0
            // when the extra is missing.
            if (dynamicId == 0L) {
                Logger.e("DynamicDetailActivity", "startAct() dynamic must not be zero")
                return
            }
            val intent = Intent(activity, DynamicDetailActivity::class.java)
            intent.putExtra("dynamicId", dynamicId)
            intent.putExtra("autoShowSoft", autoShowSoft)
            intent.putExtra("dynamicSource", source.source)
            // Started for a result with request code 10, so the caller's onActivityResult can
            // match it.
            activity?.startActivityForResult(intent, 10)
        }
    }

    /**
     * Obtained through ViewModelProvider, so the same DynamicDetailViewModel, with its LiveData
     * and dynamicId, is kept across configuration changes of this activity.
     */
    private val viewModel by lazy {
        ViewModelProvider(this).get(DynamicDetailViewModel::class.java)
    }

    // 评论数据控制器
    private var commentAdapter: DynamicCommentsAdapter? = null

    // 评论操作弹框
    private var commentOprPopup: CommentOprPopupWindow? = null

    /**
     * Built on first access with LazyThreadSafetyMode.NONE, so it may only be touched on the UI
     * thread. It starts in the loading state until onCommentsLoaded sets the no-comments text.
     */
    private val emptyView: EmptyListRetryContent by lazy(LazyThreadSafetyMode.NONE) { createEmptyView() }

    override fun currentScene(): Class<out IScene> = DynamicDetailScene::class.java

    override fun currentScenes(): MutableList<Class<out IScene>>? = mutableListOf(DynamicCommonScene::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dynamic_dynamic_detail_layout)

        // The order matters: views and the comment adapter exist before observers are bound,
        // initIntent sets viewModel.dynamicId before loadInitialData starts the requests, and the
        // input callback is attached before any data loads.
        initViews()
        initIntent()
        bindObservers()
        initListener()
        loadInitialData()
    }

    private fun initListener() {
        findViewById<CommentInputView>(R.id.comment_input_view)?.setMCallback(this)
        // Handlers inside the DynamicItemView header: the like area goes to the view model, chat
        // and avatar navigate away, and the comment area opens the keyboard.
        val dynamicItemView = findViewById<DynamicItemView>(R.id.dynamic_detail_content)
        dynamicItemView.findViewById<LinearLayout>(R.id.ll_dynamic_preview_like).滑 {
            viewModel.toggleDynamicLike()
        }
        ViewClickUtil.onSingleClick(dynamicItemView.findViewById<ImageView>(R.id.dynamic_preview_strike_up)) {
            // getTransInfo always builds an object, so this block always runs. It stores the
            // post's id, text, time and first picture in IDynamicService before opening a chat
            // with the owner.
            getTransInfo()?.let {
                ServiceLocator.getService(IDynamicService::class.java)?.setCachedDynamicInfo(it)
                ServiceLocator.getService(IIMChatService::class.java)?.toChat(this, viewModel.ownerUid, ChatFrom.DYNAMIC)
            }
        }
        ViewClickUtil.onSingleClick(dynamicItemView.findViewById<LinearLayout>(R.id.ll_dynamic_preview_comment)) {
            findViewById<CommentInputView>(R.id.comment_input_view)?.showSoftInput()
        }
        ViewClickUtil.onSingleClick(dynamicItemView.findViewById<RoundCornerImageView>(R.id.dynamic_user_avatar)) {
            // Opens the owner's profile with source "13" and the DYNAMIC chat origin; comment
            // avatars use the same source value.
            ServiceLocator.getService(IUserService::class.java)?.openProfileActivity(viewModel.ownerUid, source = "13", chatFrom = ChatFrom.DYNAMIC.value.toString(), context = this)
        }

        findViewById<ImageView>(R.id.iv_options)?.let {
            ViewClickUtil.onSingleClick(it) {
                // The owner gets the sheet with a confirmed delete. Any other viewer gets the
                // sheet with report and, for admins, a direct delete.
                if (viewModel.self) {
                    showDynamicItemDialog()
                } else {
                    showOprDialog()
                }
            }
        }
    }

    /**
     * This sheet is for viewers who are not the owner. For admins, recommendPoolTopIndex picks the
     * pin options: 0 or missing data gives "top one day" and "top", and any other value gives
     * "cancel top". Admins also get a delete that calls the admin delete at once, with no
     * confirmation dialog. Every viewer gets report as the last item.
     */
    private fun showOprDialog() {
        val isAdmin = viewModel.admin
        val builder = CommonBottomDialog.Builder(this)
        if (isAdmin) {
            val topIndex = viewModel.dynamicLiveData.value?.dynamicInfo?.recommendPoolTopIndex ?: 0
            if (topIndex == 0) {
                builder.addItem(ButtonItem(DrawableUtil.getString(R.string.dynamic_top_one_day)) { onTopOneDayClicked() })
                builder.addItem(ButtonItem(DrawableUtil.getString(R.string.dynamic_top)) { onTopClicked() })
            } else {
                builder.addItem(ButtonItem(DrawableUtil.getString(R.string.dynamic_cancel_top)) { onCancelTopClicked() })
            }
            builder.addItem(ButtonItem(DrawableUtil.getString(R.string.dynamic_delete)) { onDeleteClicked() })
        }
        builder.addItem(ButtonItem(DrawableUtil.getString(R.string.dynamic_report)) { onReportClicked() })
        builder.build().show()
    }

    /**
     * This sheet is for the owner. Admins get the same pin choices as in showOprDialog. Delete
     * always appears, but it only opens showDeleteDialog, whose confirm calls
     * viewModel.deleteDynamic rather than the admin delete.
     */
    private fun showDynamicItemDialog() {
        val isAdmin = viewModel.admin
        val builder = CommonBottomDialog.Builder(this)
        if (isAdmin) {
            val topIndex = viewModel.dynamicLiveData.value?.dynamicInfo?.recommendPoolTopIndex ?: 0
            if (topIndex == 0) {
                builder.addItem(ButtonItem(DrawableUtil.getString(R.string.dynamic_top_one_day)) { onTopOneDayConfirmed() })
                builder.addItem(ButtonItem(DrawableUtil.getString(R.string.dynamic_top)) { onTopConfirmed() })
            } else {
                builder.addItem(ButtonItem(DrawableUtil.getString(R.string.dynamic_cancel_top)) { onCancelTopConfirmed() })
            }
        }
        builder.addItem(ButtonItem(DrawableUtil.getString(R.string.dynamic_delete_item_title)) { onDeleteConfirmed() })
            .build().show()
    }

    private fun initIntent() {
        // A missing extra gives 0, the same value start refuses to send.
        viewModel.dynamicId = intent.getLongExtra("dynamicId", 0L)
        val autoShowSoft = intent.getBooleanExtra("autoShowSoft", false)
        if (autoShowSoft) {
            // post runs the call on a later pass of the UI message loop, after onCreate has
            // returned, rather than while the layout is still being set up.
            findViewById<CommentInputView>(R.id.comment_input_view)?.post {
                showSoftInputLater()
            }
        }
        // When the extra is missing, the source falls back to DYNAMIC_LIST.
        viewModel.updateSourceType(intent.getIntExtra("dynamicSource", DynamicDetailSource.DYNAMIC_LIST.source))
    }

    /**
     * Turns a server failure message into text to show. Malformed JSON (the exception), a null
     * parse result and content for which FP.滑 returns true all give the default comment-failed
     * string. Otherwise the parsed content is returned unchanged.
     */
    private fun parsePostError(msg: String): String {
        val data = try {
            JsonUtil.fromJson(msg, PostDynamicFailedData::class.java)
        }catch (e: Exception) {
            PostDynamicFailedData(DrawableUtil.getString(R.string.dynamic_comment_failed), "")
        } ?: PostDynamicFailedData(DrawableUtil.getString(R.string.dynamic_comment_failed), "")
        if (FP.滑(data.content)) { // 如果没有从服务端拿到友好提示，显示默认的提示
            return DrawableUtil.getString(R.string.dynamic_comment_failed)
        }
        return data.content
    }

    private fun replyToComment(comment: CommentItem.Comment) {
        findViewById<CommentInputView>(R.id.comment_input_view)?.replyComment(comment)
    }

    private fun replyToReply(reply: CommentItem.Reply) {
        findViewById<CommentInputView>(R.id.comment_input_view)?.replyComment(reply)
    }

    /**
     * Both requests start together, and their results arrive through the observers bound in
     * bindObservers.
     */
    private fun loadInitialData() {
        viewModel.fetchDynamicDetail()
        viewModel.queryDynamicAdminReq()
    }

    private fun bindObservers() {
        viewModel.observeComments(this) { onCommentsLoaded(it) }
        viewModel.observeDynamic(this){onDynamicInfo(it)}
        viewModel.observeDeleteResult(this) { onDeleteResult(it) }
        viewModel.observeTopResult(this) { onTopResult(it) }
        viewModel.observeCancelTopResult(this) { onCancelTopResult(it) }
        // newComment and commentError are observed directly as LiveData with this activity as
        // owner, so posting results are delivered only while the activity is started.
        viewModel.newComment.observe(this) { onPostCommentResult(it) }
        viewModel.commentError.observe(this){onPostCommentFailed(it)}
    }

    /**
     * On a successful post, the new item is inserted locally instead of reloading the list, and
     * the input is cleared.
     */
    private fun onPostCommentResult(comment: CommentItem.BaseComment) {
        Logger.d("DynamicDetailActivity", "initObserver() postCommentLiveData: $comment")
        applyPostedComment(comment)
        findViewById<CommentInputView>(R.id.comment_input_view)?.clearData()
    }

    private fun onPostCommentFailed(failed: DataPair<Int, String>){
        Logger.d("DynamicDetailActivity", "initObserver() postCommentFailedLiveData: $failed")
        // Only codes 17 and 1001 use the rule dialog, with type 8. Code 17 shows failed.second as
        // is, or the default when it is empty, while 1001 and the default branch first run it
        // through parsePostError as JSON. Code 7 follows the same exit path as a successful
        // delete.
        when (failed.first) {
            11 -> ToastUtil.showToast(R.string.dynamic_blacklist_toast)
            14 -> {
                findViewById<CommentInputView>(R.id.comment_input_view)?.clearData()
                DynamicDialogHelper.showPrivateDialog(this)
            }
            7 -> {
                ToastUtil.showToast(R.string.dynamic_already_delete)
                exitAfterDelete()
            }
            4 -> ToastUtil.showToast(R.string.dynamic_post_contains_sensitive_words)
            17 -> {
                val content = if (TextUtils.isEmpty(failed.second)) {
                    DrawableUtil.getString(R.string.dynamic_comment_failed)
                } else {
                    failed.second
                }
                DynamicDialogHelper.showRuleDialog(this, content, 8)
            }
            1001 -> DynamicDialogHelper.showRuleDialog(this, parsePostError(failed.second), 8)
            else -> ToastUtil.showToastMessage(parsePostError(failed.second))
        }
    }

    /**
     * Top-level comments and replies go through different adapter methods; any other BaseComment
     * subtype is ignored.
     */
    private fun applyPostedComment(comment: CommentItem.BaseComment) {
        when (comment) {
            is CommentItem.Comment -> commentAdapter?.addComment(comment)
            is CommentItem.Reply -> commentAdapter?.addReply(comment)
        }
    }

    // 键盘或表情面板展开时，点击输入框上方的区域会收起它们并清空输入
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // Only an ACTION_DOWN at or above the focused view's top edge is taken. It returns true,
        // so that touch never reaches the views underneath, and the input is cleared whichever
        // panel was open. Every other event goes through normal dispatch.
        val isKeyboardShowing = findViewById<CommentInputView>(R.id.comment_input_view).softInputShowing
        val isEmotionPanelShowing = BooleanUtil.orFalse(findViewById<CommentInputView>(R.id.comment_input_view)?.isEmotionShowing)
        if ((isKeyboardShowing || isEmotionPanelShowing) && event != null && event.action == MotionEvent.ACTION_DOWN && isTouchOutsideKeyboard(event.y.toInt())) {
            if (isKeyboardShowing) {
                findViewById<CommentInputView>(R.id.comment_input_view)?.hideSoftInput()
                findViewById<CommentInputView>(R.id.comment_input_view)?.cancelInputView()
            }
            if (isEmotionPanelShowing) {
                findViewById<CommentInputView>(R.id.comment_input_view)?.hideEmotionPanel()
                findViewById<CommentInputView>(R.id.comment_input_view)?.cancelInputView()
            }
            findViewById<CommentInputView>(R.id.comment_input_view)?.clearData()
            return true
        } else {
            return super.dispatchTouchEvent(event)
        }
    }

    @DebugLog
    private fun isTouchOutsideKeyboard(ev: Int): Boolean {
        // Compares the touch y with the focused view's top edge on screen; with no focused view
        // the answer is false. Example: with the input's top at 1500 px, a touch at y 900 gives
        // 900 - 1500 = -600 ≤ 0, so true; a touch at 1600 gives 100, so false. A touch exactly on
        // the edge counts as outside.
        val currentFoc = currentFocus
        var isSin = false
        if (currentFoc == null) {
            return isSin
        }

        // 当前焦点控件在屏幕上的位置
        val leftTop: IntArray = intArrayOf(0, 0)
        currentFoc!!.getLocationOnScreen(leftTop)
        val top = leftTop[1]

        val areatop = ev - top

        isSin = areatop <= 0
        return isSin
    }

    private fun showSoftInputLater() {
        val commentView = findViewById<CommentInputView>(R.id.comment_input_view)
        commentView?.showSoftInput()
    }

    private fun initViews() {
        // The back arrow hides the keyboard and then leaves through the same path as the system
        // back key.
        findViewById<ImageView>(R.id.dynamic_notify_top_back)?.滑 {
            findViewById<CommentInputView>(R.id.comment_input_view)?.hideSoftInput()
            finishWithResult()
        }
        initCommentList()
        initRefreshLayout()
    }

    /**
     * super is not called, so every back press goes through finishWithResult.
     */
    override fun onBackPressed() {
        finishWithResult()
    }

    // 返回时携带数据
    @DebugLog
    private fun finishWithResult() {
        // If the detail has loaded, the latest data is wrapped in DynamicUpdateEvent and handed to
        // Sly.滑 before finishing. If it never loaded, nothing is sent.
        val detailInfo = viewModel.dynamicLiveData.value
        detailInfo?.let {
            Sly.滑(DynamicUpdateEvent(it))
        }
        finish()
    }

    /**
     * Always returns an object, even before data loads. Missing content becomes "", a missing time
     * becomes 0, and the picture is the first one, or "" when the list is empty or absent.
     * dynamicId comes from the view model, not from the loaded data.
     */
    private fun getTransInfo() :DynamicTransInfo? {
        val info = viewModel.dynamicLiveData.value
        val pic = info?.dynamicInfo?.pic?.getOrNull(0) ?: ""
        return DynamicTransInfo(
            viewModel.dynamicId,
            info?.dynamicInfo?.content ?: "",
            info?.dynamicInfo?.ctime ?: 0L,
            pic
        )
    }

    private fun onDeleteClicked() {
        // This is the admin delete from the other-viewer sheet; loading stays up until
        // onDeleteResult hides it.
        showLoading()
        viewModel.deleteDynamicByAdmin()
    }

    private fun onDeleteConfirmed() {
        showDeleteDialog()
    }

    private fun onReportClicked() {
        // The report dialog gets dynamicId, with zero and null for the other arguments.
        ServiceLocator.getService(IOrderPunish::class.java)?.showDynamicReportDialog(this, 0L, 0, viewModel.dynamicId, null, null)
    }

    /**
     * The Clicked and Confirmed pin handlers make the same calls; they differ only in which sheet
     * adds them.
     */
    private fun onTopClicked() {
        showLoading()
        viewModel.topDynamicByAdmin(true)
    }

    private fun onTopConfirmed() {
        showLoading()
        viewModel.topDynamicByAdmin(true)
    }

    private fun onTopOneDayClicked() {
        showLoading()
        // The one-day variants pass DynamicDetailViewModel.topOneDayDuration as a second argument;
        // the plain pin passes only true.
        viewModel.topDynamicByAdmin(true, DynamicDetailViewModel.topOneDayDuration)
    }

    private fun onTopOneDayConfirmed() {
        showLoading()
        viewModel.topDynamicByAdmin(true, DynamicDetailViewModel.topOneDayDuration)
    }

    private fun onCancelTopClicked() {
        showLoading()
        viewModel.topDynamicByAdmin(false)
    }

    private fun onCancelTopConfirmed() {
        showLoading()
        viewModel.topDynamicByAdmin(false)
    }

    /**
     * A null result is a failure and keeps the screen open. Any non-null value counts as success:
     * it shows a toast and leaves through exitAfterDelete.
     */
    private fun onDeleteResult(result: Int?) {
        hideLoading()
        if (result == null) {
            Logger.e("DynamicDetailActivity", "deleteDynamic() failed")
            ToastUtil.showToast(R.string.dynamic_detail_delete_failed)
        } else {
            ToastUtil.showToast(R.string.dynamic_detail_delete_suc)
            exitAfterDelete()
        }
    }

    /**
     * Used after a successful delete and when posting fails with code 7. It hands a
     * DynamicDeleteEvent with this id to Sly.滑 and finishes, skipping the update event that
     * finishWithResult would send.
     */
    private fun exitAfterDelete() {
        Sly.滑(DynamicDeleteEvent(viewModel.dynamicId))
        finish()
    }

    /**
     * Uses the same null-means-failure rule as onDeleteResult. The sheets read the pin state from
     * dynamicLiveData each time they open, so the options change only if the view model updates
     * that data.
     */
    private fun onTopResult(result: Int?) {
        hideLoading()
        if (result == null) {
            Logger.e("DynamicDetailActivity", "top dynamic failed")
            ToastUtil.showToast(R.string.dynamic_opr_failed)
        } else {
            ToastUtil.showToast(R.string.dynamic_opr_suc)
        }
    }

    private fun onCancelTopResult(result: Int?) {
        hideLoading()
        if (result == null) {
            Logger.e("DynamicDetailActivity", "cancel top dynamic failed")
            ToastUtil.showToast(R.string.dynamic_opr_failed)
        } else {
            ToastUtil.showToast(R.string.dynamic_opr_suc)
        }
    }

    private fun showDeleteDialog() {
        // Confirmation for the owner's delete. Cancel does nothing; confirm shows loading before
        // viewModel.deleteDynamic, and the result goes to onDeleteResult.
        CommonDialog.Builder()
            .content(DrawableUtil.getString(R.string.dynamic_detail_delete_dialog_content))
            .confirmText(DrawableUtil.getString(R.string.ok))
            .cancelText(DrawableUtil.getString(R.string.cancel))
            .gravity(Gravity.CENTER)
            .confirmListener(object : CommonDialog.Builder.OnConfirmListener {
                override fun onConfirm() {
                    showLoading()
                    viewModel.deleteDynamic()
                }
            })
            .build().show(this)
    }

    private fun initCommentList() {
        // The adapter starts empty and shows the lazily built emptyView, still loading, until data
        // arrives. Row taps go to onCommentItemClick and child-view taps to onCommentChildClick.
        val commentRv = findViewById<RecyclerView>(R.id.dynamic_detail_comment_list)
        commentRv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        commentAdapter = DynamicCommentsAdapter(mutableListOf())
        commentAdapter?.setOnItemClickListener { adapter, view, position ->
            onCommentItemClick(adapter, view, position)
        }
        commentAdapter?.setOnItemChildClickListener { adapter, view, position ->
            onCommentChildClick(adapter, view, position)
        }
        commentAdapter?.setEmptyView(emptyView)
        commentRv.adapter = commentAdapter
    }

    private fun onCommentChildClick(
        adapter: BaseQuickAdapter<*, *>,
        view: View,
        position: Int
    ) {
        // Child ids not listed here are ignored.
        when (view.id) {
            R.id.comment_root -> onCommentClick(view, position)
            R.id.comment_more -> showCommentOprPopup(view, position)
            R.id.comment_avatar -> onCommentAvatarClick(view, position)
        }
    }

    /**
     * Tapping a comment row replies to that comment, and tapping a reply row replies to that
     * reply. Fold rows and empty positions do nothing.
     */
    private fun onCommentClick(view: View, position: Int) {
        val commentAdapter = commentAdapter ?: return
        val dataItem = commentAdapter.getItem(position)
        if (dataItem == null) return

        when {
            dataItem.itemType == CommentItem.commentType() -> replyToComment(dataItem as CommentItem.Comment)
            dataItem.itemType == CommentItem.replyType() -> replyToReply(dataItem as CommentItem.Reply)
        }
    }

    private fun onCommentAvatarClick(view: View, position: Int) {
        val commentAdapter = commentAdapter ?: return
        val dataItem = commentAdapter.getItem(position)
        if (dataItem == null) return

        // Comment and reply rows give their uid; any other row type, or a failed cast, gives 0.
        val uid = when {
            dataItem.itemType == CommentItem.commentType() -> {
                dataItem as? CommentItem.Comment
            }
            dataItem.itemType == CommentItem.replyType() -> {
                dataItem as? CommentItem.Reply
            }
            else -> null
        }?.let {
            it.uid
        } ?: 0L

        // When the viewer owns the post, a tap always opens the profile without a chat origin. For
        // other viewers, a commenter whose gender differs from the current user's opens the
        // profile with the DYNAMIC origin. A same-gender commenter's avatar acts like tapping the
        // comment and starts a reply.
        if (viewModel.self) {
            ServiceLocator.getService(IUserService::class.java)?.openProfileActivity(uid, source = "13", context = this)
        } else {
            if ((dataItem as CommentItem.BaseComment).gender != ServiceLocator.getService(IUserService::class.java)?.getCurrentUserInfo()?.gender)
                ServiceLocator.getService(IUserService::class.java)?.openProfileActivity(uid, source = "13", chatFrom = ChatFrom.DYNAMIC.value.toString(), context = this)
             else{
                onCommentClick(view, position)
            }
        }
    }

    private fun showCommentOprPopup(view: View, position: Int) {
        // The popup is created once and reused, with this activity as its listener. Owner uid,
        // admin flag and comment are set again on every show so they match the tapped row.
        if (commentOprPopup == null) {
            commentOprPopup = CommentOprPopupWindow(this)
            commentOprPopup?.setCommentOprListener(this)
        }
        val dataItem = commentAdapter?.getCommentAt(position)
        if (dataItem == null) {
            return
        }
        commentOprPopup?.apply {
            setDynamicOwnerUid(viewModel.ownerUid)
           setIsAdmin(viewModel.admin)
           setData(dataItem)
        }
        // The popup drops below the tapped view, shifted 74 dp toward the start edge by the
        // negative x offset.
        val popupOffset = -DimensionUtil.dp2px(74)
        commentOprPopup?.showAsDropDown(view, popupOffset, 0, Gravity.START)
    }

    override fun onReportComment(isAdmin: Boolean, commentId: Long, uid: Long) {
    }

    override fun onDestroy() {
        // Detaching the callback before destruction stops the input view from calling back into a
        // finished activity.
        findViewById<CommentInputView>(R.id.comment_input_view)?.setMCallback(null)
        super.onDestroy()
    }

    override fun onDeleteComment(commentId: Long, uid: Long, isAdmin: Boolean) {
        // Admins delete directly and others go through reportComment, both with the same callback.
        // preCnt is read before the request, so the drop is measured in adapter rows: if rows go
        // from 10 to 6, the comment count falls by 4, and if nothing was removed it stays.
        // runOnUiThread lets the view model call back from any thread.
        val preCnt = commentAdapter?.itemCount ?: 0
        val deleteCallback: (isSuc: Boolean) -> Unit = { isSuc ->
            runOnUiThread {
                hideLoading()
                if (isSuc) {
                    commentAdapter?.removeComment(commentId)
                    val nowCnt = commentAdapter?.itemCount ?: 0
                    val dltCnt = preCnt - nowCnt
                    if (dltCnt > 0) { // 如果删除掉了评论，需要更新一下评论总数
                        viewModel.decreaseCommentCount(dltCnt)
                    }
                } else {
                    ToastUtil.showToast(R.string.delete_comment_failed)
                }
            }
        }
        showLoading()
        if (isAdmin) {
            // 管理员直接删除
            viewModel.deleteCommentByAdmin(commentId, deleteCallback)
        } else {
            // 其他人需要走举报流程
            viewModel.reportComment(commentId, uid, deleteCallback)
        }
    }

    override fun sendComment(content: String, comment: CommentItem.BaseComment?) {
        // 回复的评论ID
        var commentId = 0L
        // 回复的回复ID
        var replyId = 0L
        // Maps the reply target to the ids postComment takes. With no target, both ids stay 0 and
        // isDyComment is true. Replying to comment 42 gives commentId 42 and replyId 42. Replying
        // to reply 57 under comment 42 gives commentId 42 and replyId 57. A missing
        // parentCommentId becomes 0.
        when (comment) {
            null -> {
            }
            is CommentItem.Comment -> {
                commentId = comment.id
                replyId = comment.id
            }
            is CommentItem.Reply -> {
                commentId = comment.parentCommentId ?: 0L
                replyId = comment.id
            }
        }
        val isDyComment = comment == null
        viewModel.postComment(content, replyId, commentId, isDyComment)
    }

    private fun onCommentItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // Only fold rows react to a whole-row tap; comment and reply taps come through the
        // child-click path.
        val item = commentAdapter!!.getItem(position)
        if (item != null && item.itemType == CommentItem.foldType()) {
            toggleCommentLike(position)
        }
    }

    private fun toggleCommentLike(position: Int) {
        // Expands or collapses the replies behind a fold row, depending on its isExpanded flag;
        // other rows are ignored.
        val item = commentAdapter?.getItem(position) as? CommentItem.FoldItem ?: return
        if (item.isExpanded) {
            commentAdapter?.collapseReplies(position)
        } else {
            commentAdapter?.expandReplies(position)
        }
    }

    private fun onCommentsLoaded(data: List<MultiItemEntity>?) {
        // A non-empty page is appended and load-more stays on. A null or empty page turns
        // load-more off, so no more pages are requested, and puts the no-comments text on
        // emptyView, which the adapter shows only while it has no rows. Both branches call
        // finishLoadMore, so the footer leaves its loading state.
        val refreshLayout = findViewById<SmartRefreshLayout>(R.id.dynamic_detail_refresh_layout)
        if (data.isNullOrEmpty()) {
            emptyView.showEmptyWithoutBtn(
                getString(R.string.dynamic_no_comments),
                "",
                R.drawable.ico_list_empty
            )
            refreshLayout.setEnableLoadMore(false)
            refreshLayout.finishLoadMore()
        } else {
            refreshLayout.setEnableLoadMore(true)
            commentAdapter?.addData(data)
            refreshLayout.finishLoadMore()
        }
    }

    private fun onDynamicInfo(info: SpfAsyncdynamic.DynamicShowInfo?) {
        // A null value shows the empty layout and hides the options button, so no sheet can open.
        // The deleted text is set only when the view model flags the post as unavailable. Exposure
        // is reported on every non-null emission, not just the first.
        if (info == null) {
            BooleanUtil.setVisible(findViewById<RelativeLayout>(R.id.rl_empty))
            BooleanUtil.setGone(findViewById<ImageView>(R.id.iv_options))
            if (viewModel.dynamicUnavailable) {
                findViewById<TextView>(R.id.tv_error_tips)?.text = "动态已删除"
            }
        } else {
            bindDynamicInfo(info)
            viewModel.reportExposure()
        }
    }

    private fun bindDynamicInfo(info: SpfAsyncdynamic.DynamicShowInfo) {
        findViewById<DynamicItemView>(R.id.dynamic_detail_content)?.updateDynamicData(info)
        findViewById<TextView>(R.id.dynamic_comment_text_only_self)?.apply {
                // Only commentVisibleType 1 shows the only-self label; any other value hides it.
                val isSelfOnly = info.dynamicInfo?.commentVisibleType == 1
            this.visibility = if (isSelfOnly) View.VISIBLE else View.GONE
        }
    }

    private fun initRefreshLayout() {
        // Pull-to-refresh is off and onRefresh is empty, so only load-more works. It triggers near
        // the list end, and its results come back through onCommentsLoaded, which ends the
        // footer's loading state.
        val refreshLayout = findViewById<SmartRefreshLayout>(R.id.dynamic_detail_refresh_layout)
        refreshLayout?.setRefreshFooter(LoadMoreFooter(this))
        refreshLayout?.setEnableRefresh(false)
        refreshLayout?.setEnableAutoLoadMore(true)
        refreshLayout?.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                viewModel.loadMoreComments()
            }
        })
    }

    private fun createEmptyView(): EmptyListRetryContent {
        val emptyView = EmptyListRetryContent(this, null, 0)
        emptyView.showLoading()
        return emptyView
    }

    @MessageBinding
    fun updateDynamicSucEvent(event: DynamicUpdateEvent){
        Logger.d("DynamicDetailActivity", "onActivityResultEvent() update dynamic info: $event")
        viewModel.updateDynamic(event.showInfo)
    }
}
