/*
 * Holds the state of one dynamic's detail screen: its show info, its comment list, the viewer's
 * roles and the results of user and admin actions, all exposed as LiveData. Requests go through
 * DynamicRepository with callbacks, or through DynamicAdminRepository inside viewModelScope
 * coroutines that post results back. dynamicId must be set before fetchDynamicDetail, which seeds
 * the dynamic from cache and then from the network and loads the first comment page. Like, comment
 * and top actions change the same DynamicShowInfo object in place and reassign it so observers
 * redraw without a refetch.
 */
package com.dorvarex.girgir.dynamic.detail

import account.AccountManager
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorvarex.girgir.dynamic.R
import com.dorvarex.girgir.dynamic.bean.DynamicDetailSource
import com.dorvarex.girgir.dynamic.repository.DynamicAdminRepository
import com.dorvarex.girgir.dynamic.repository.DynamicRepository
import com.dorvarex.girgir.framework.kt.DataPair as Tuple
import com.dorvarex.girgir.framework.util.DispatcherProvider
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.dorvarex.girgir.framework.widget.paging.tools.LockedLiveData
import com.dorvarex.girgir.hiido.api.IHiido
import com.yy.spf.proto.dynamic.nano.SpfAsyncdynamic.CommentShowInfo
import com.yy.spf.proto.dynamic.nano.SpfAsyncdynamic.DynamicShowInfo
import com.yy.spf.proto.dynamic.nano.SpfAsyncdynamic.GetDynamicInfoDetailResp
import com.yy.spf.proto.dynamic.nano.SpfAsyncdynamic.GetTopCommentListResp
import com.yy.spf.proto.dynamic.nano.SpfAsyncdynamic.PostCommentResp
import commentmodel.CommentItem as CommentItems
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.Logger
import services.ServiceLocator
import statistics.DynamicStatistics
import tv.athena.util.RuntimeInfo

class DynamicDetailViewModel : ViewModel() {

    /**
     * Sent with most requests here, so it must be set before fetchDynamicDetail or any action is
     * called.
     */
    var dynamicId = 0L
    var ownerUid = 0L
    var admin = false
        private set
    /**
     * Guards reportExposure so the exposure event is sent at most once per ViewModel.
     */
    private var reported = false
    /**
     * Set only when the detail request returns result code 9, so the screen can tell that case
     * apart from other failures, which only clear the dynamic.
     */
    var dynamicUnavailable = false
    /**
     * Next comment page to request; each successful load adds one, so after the first fetch
     * loadMoreComments asks for page 1.
     */
    var commentPage = 0L

    /**
     * Carries one page of built comment items at a time, or null when a load fails.
     */
    private val commentsLiveData = SafeLiveData<List<CommentItems.Item>>()

    /**
     * True when the dynamic's author uid equals the logged-in uid; set from both the cached and
     * the network data.
     */
    var self = false

    val dynamicLiveData = SafeLiveData<DynamicShowInfo>()

    /**
     * Shared by deleteDynamic and deleteDynamicByAdmin, so one observer receives the result code
     * from either path.
     */
    private val deleteResult = LockedLiveData<Int>()
    private val topResult = LockedLiveData<Int>()
    private val cancelTopResult = LockedLiveData<Int>()
    /**
     * Emits a single newly posted comment, parent or child, rather than a whole list.
     */
    val newComment = LockedLiveData<CommentItems.BaseComment>()
    /**
     * Pairs the server result code with its message when posting a comment is rejected.
     */
    val commentError = LockedLiveData<Tuple<Int, String>>()

    //详情页的动态数据源
    private var sourceType = DynamicDetailSource.DYNAMIC_LIST.source

    companion object {
        private const val TAG = "DynamicDetailViewModel"

        //缓存时长，单位是秒：调试环境为120秒，否则为1天
        var cacheTime = if (RuntimeInfo.isDebuggable) 120 else 24 * 60 * 60
            private set

        //管理员“置顶1天”的时长，单位是秒
        const val topOneDayDuration = 24 * 60 * 60

        /*
         * 构建评论列表，对后端给的原始数据做一些处理，使之更适合UI展示。
         */
        private fun List<CommentShowInfo>.buildCommentItems(): List<CommentItems.Item> {
            // Flattens each parent into: parent item, up to getMaxInlineChildCount children, then
            // a MoreReplies item when getMoreReplyCount is positive. For example, with an inline
            // max of 2, a more max of 5 and 6 children, the list gets the parent, children 0 and
            // 1, and a MoreReplies holding children 2 to 4.
            val items = ArrayList<CommentItems.Item>() //评论列表
            //遍历每个评论
            for (commentInfo in this) {
                //把一条原始评论转成ViewHolder使用的数据model
                val parent = CommentItemConverter.toParentComment(commentInfo)
                items.add(parent)

                var filledChildCount = 0

                //需要把后端给的原始子评论填充到列表中
                commentInfo.childComment?.run {
                    //如果原始子评论超过“最大可展示子评论数”，则只展示“最大可展示子评论数”条
                    //如果原始子评论少于“最大可展示子评论数”，就展示全部
                    filledChildCount = Math.min(CommentItems.getMaxInlineChildCount(), commentInfo.childComment.size)
                    for (i in 0 until filledChildCount) {
                        val childCommentInfo = commentInfo.childComment[i]
                        //构建子评论并填充到列表中
                        items.add(CommentItemConverter.toChildComment(childCommentInfo, commentInfo.commentInfo.commentId))
                    }
                }
                //如果该父评论还有更多回复，需要添加“更多回复操作按钮”
                if (CommentItemConverter.getMoreReplyCount(commentInfo) > 0) {
                    // The MoreReplies item keeps its parent and the children after the inline
                    // ones, stopping at getMaxMoreChildCount.
                    val more = CommentItems.MoreReplies()
                    //把父评论塞入“更多回复操作按钮”
                    more.parentComment = parent
                    //把剩余的子评论塞入“更多回复操作按钮”的内部列表中
                    for (i in filledChildCount until Math.min(commentInfo.childComment.size, CommentItems.getMaxMoreChildCount())) {
                        val childChildCommentInfo = commentInfo.childComment[i]
                        more.childComments.add(CommentItemConverter.toChildComment(childChildCommentInfo, commentInfo.commentInfo.commentId))
                    }
                    items.add(more)
                }
            }
            return items
        }
    }

    /**
     * Chooses the admin top or cancel-top request by the flag; topDuration is only sent when
     * pinning, for example topOneDayDuration.
     */
    fun topDynamicByAdmin(top: Boolean, topDuration: Int = 0) {
        if (top) {
            viewModelScope.launch(DispatcherProvider.background()) {
                val response = DynamicAdminRepository.topDynamicByAdmin(dynamicId, topDuration = topDuration)
                if (response.isSuccess()) {
                    // On success, the cached detail object is changed locally to 100 and reposted,
                    // so the UI updates without reloading.
                    val dynamicDetail = dynamicLiveData.value
                    //本地模拟一个默认的排序
                    dynamicDetail?.dynamicInfo?.recommendPoolTopIndex = 100
                    dynamicLiveData.postValue(dynamicDetail)
                }
                // Posted on both success and failure; the value is null when the response carries
                // no data.
                topResult.postValue(response.data?.resCode)
            }
        } else {
            viewModelScope.launch(DispatcherProvider.background()) {
                val response = DynamicAdminRepository.cancelTopDynamicByAdmin(dynamicId)
                if (response.isSuccess()) {
                    val dynamicDetail = dynamicLiveData.value
                    //本地模拟一个默认的排序
                    dynamicDetail?.dynamicInfo?.recommendPoolTopIndex = 0
                    dynamicLiveData.postValue(dynamicDetail)
                }
                cancelTopResult.postValue(response.data?.resCode)
            }
        }
    }

    /**
     * Shows the cached dynamic at once if present, then overwrites it with the network result and
     * caches that result again.
     */
    fun fetchDynamicDetail() {
        val dynamicDetailRepository = DynamicRepository
        //加载缓存
        dynamicDetailRepository.getCachedDynamic(dynamicId)?.run {
            ownerUid = userInfo.uid
            self = userInfo.uid == AccountManager.getMyUid()
            dynamicLiveData.value = this
        }
        //加载网络
        dynamicDetailRepository.requestDynamicDetail(dynamicId) { response: GetDynamicInfoDetailResp? ->
            if (response == null || response.resCode != 0) {
                // On failure the dynamic is set to null, so observers must handle an empty value.
                Logger.info(Companion.TAG, "fetchDynamicDetail() failed")
                if (response?.resCode == 9) {
                    dynamicUnavailable = true
                }
                dynamicLiveData.value = null
                return@requestDynamicDetail
            }
            // The detail response carries the first comment page, which is why commentPage is
            // incremented here too.
            val commentItems = response.comment.toList().buildCommentItems()
            commentsLiveData.value = commentItems
            self = response.dynamicShowInfo.userInfo.uid == AccountManager.getMyUid()
            ownerUid = response.dynamicShowInfo.userInfo.uid
            commentPage++
            dynamicLiveData.value = response.dynamicShowInfo
            DynamicRepository.cacheDynamic(dynamicId, response.dynamicShowInfo)
        }
    }

    /**
     * Subtracts from the count in place and reassigns the same object to notify observers; it does
     * nothing if no dynamic is loaded.
     */
    fun decreaseCommentCount(commentCount: Int) {
        val dynamicDetailShowInfo = dynamicLiveData.value ?: return
        dynamicDetailShowInfo.statisticsInfo.commentNum = dynamicDetailShowInfo.statisticsInfo.commentNum - commentCount
        dynamicLiveData.value = dynamicDetailShowInfo

    }

    fun toggleDynamicLike() {
        // Operation 2 unlikes when likeFlag is 1, otherwise 1 likes; local counts change only
        // after the server confirms.
        val dynamicDetail = dynamicLiveData.value ?: return
        //计算将要做的点赞操作，是点赞还是取消点赞
        val opeType = if (dynamicDetail.likeFlag == 1) 2 else 1
        //给Hiido埋点
        ServiceLocator.getService(IHiido::class.java)?.sendEvent("40001", "0003", opeType.toString(), dynamicId.toString())
        //做点赞操作
        DynamicRepository.likeDynamic(dynamicId, opeType) { result: Boolean ->
            if (!result) return@likeDynamic
            // For example, likeFlag 1 with likeNum 10 becomes likeFlag 0 with likeNum 9.
            if (opeType == 2) {
                dynamicDetail.statisticsInfo.likeNum--
                dynamicDetail.likeFlag = 0
            } else {
                dynamicDetail.statisticsInfo.likeNum++
                dynamicDetail.likeFlag = 1
            }
            dynamicLiveData.value = dynamicDetail
        }
    }

    /**
     * A null response shows a failure toast, result code 0 publishes the new item and raises the
     * comment count, and any other code goes to commentError; only the last two send statistics.
     */
    fun postComment(content: String, parentId: Long, topCommentId: Long, isParentComment: Boolean) {
        Logger.info(TAG, "postComment() content: $content, parentCommentId: $parentId, topCommentId: $topCommentId, isParentComment: $isParentComment,")
        DynamicRepository.postComment(content, dynamicId, parentId, topCommentId) { response: PostCommentResp? ->
            if (response == null) {
                Logger.info(TAG, "postComment() failed")
                ToastUtil.showToast(R.string.dynamic_comment_failed)
            } else if (response.resCode == 0) {
                // Replies are attached under topCommentId so they group with their top-level
                // comment.
                val item = if (isParentComment) CommentItemConverter.toParentComment(response.commentShowInfo)
                else CommentItemConverter.toChildComment(response.commentShowInfo, topCommentId)
                newComment.value = item
                incrementCommentCount()
                DynamicStatistics.reportCommentSuccess(1, 1, response.commentShowInfo.commentInfo.commentId)
            } else {
                commentError.value = Tuple(response.resCode, response.message)
                DynamicStatistics.reportCommentFail(1, 0)
            }
        }
    }

    /**
     * Keeps the shown comment count in step after a successful post.
     */
    private fun incrementCommentCount() {
        val dynamicDetail = dynamicLiveData.value ?: return
        dynamicDetail.statisticsInfo.commentNum++
        dynamicLiveData.value = dynamicDetail
    }

    /**
     * Falls back to gender 0 when no dynamic has been loaded yet.
     */
    fun reportExposure() {
        if (reported) return
        reported = true
        DynamicStatistics.reportDetailExposure(
            sourceType,
            dynamicLiveData.value?.userInfo?.gender ?: 0,
            dynamicId,
            ownerUid
        )
    }

    /**
     * Replaces the shown dynamic with data supplied by the caller.
     */
    fun updateDynamic(data: DynamicShowInfo) {
        dynamicLiveData.value = data
    }

    /**
     * Delivers the result code of either delete path.
     */
    fun observeDeleteResult(owner: LifecycleOwner, observer: Observer<Int>) {
        deleteResult.observe(owner, observer)
    }

    /**
     * The callback runs on Dispatchers.Main once the background request finishes.
     */
    fun deleteCommentByAdmin(commentId: Long, callback: (success: Boolean) -> Unit) {
        viewModelScope.launch(DispatcherProvider.background()) {
            val result = DynamicAdminRepository.deleteCommentByAdmin(dynamicId, commentId)
            viewModelScope.launch(Dispatchers.Main) { callback.invoke(result.isSuccess()) }
        }
    }

    fun observeTopResult(owner: LifecycleOwner, observer: Observer<Int>) {
        topResult.observe(owner, observer)
    }

    /**
     * Requests the page in commentPage and advances it only on success, so a failed page is
     * requested again next time.
     */
    fun loadMoreComments() {
        DynamicRepository.loadTopComments(commentPage, dynamicId) { response: GetTopCommentListResp? ->
            if (response == null || response.resCode != 0) {
                Logger.info(TAG, "fetchDynamicDetail() failed")
                commentsLiveData.value = null
                return@loadTopComments
            }
            commentPage++
            commentsLiveData.value = response.comment.toList().buildCommentItems()
        }
    }

    /**
     * Posts whatever code the repository returns, including null.
     */
    fun deleteDynamic() {
        DynamicRepository.deleteDynamic(dynamicId) { code: Int? ->
            deleteResult.postValue(code)
        }
    }

    fun observeComments(owner: LifecycleOwner, observer: Observer<List<CommentItems.Item>>) {
        commentsLiveData.observe(owner, observer)
    }

    /**
     * admin stays false until this finishes, and also stays false when the response has no data.
     */
    fun queryDynamicAdminReq() {
        viewModelScope.launch(DispatcherProvider.background()) {
            val result = DynamicAdminRepository.queryDynamicAdmin()
            viewModelScope.launch(Dispatchers.Main) {
                admin = result.data?.isAdmin ?: false
            }
        }
    }

    /**
     * Used as the source in the exposure event, so it should be set before reportExposure.
     */
    fun updateSourceType(sourceType: Int) {
        this.sourceType = sourceType
    }

    /**
     * Passes the caller's callback straight to the repository.
     */
    fun reportComment(commentId: Long, commentUid: Long, callback: (isSuccess: Boolean) -> Unit) {
        DynamicRepository.reportComment(commentUid, commentId, callback)
    }

    /**
     * Emits null after a failed detail fetch.
     */
    fun observeDynamic(owner: LifecycleOwner, observer: Observer<DynamicShowInfo>) {
        dynamicLiveData.observe(owner, observer)
    }

    /**
     * Posts the result code, or null when the response or its data is missing.
     */
    fun deleteDynamicByAdmin() {
        viewModelScope.launch(DispatcherProvider.background()) {
            val error = DynamicAdminRepository.deleteDynamicByAdmin(dynamicId)
            deleteResult.postValue(error?.data?.resCode)
        }
    }

    /**
     * Receives the result code of cancel-top requests only.
     */
    fun observeCancelTopResult(owner: LifecycleOwner, observer: Observer<Int>) {
        cancelTopResult.observe(owner, observer)
    }

    /**
     * Asks the repository to refresh this dynamic; nothing here is updated from that call.
     */
    fun refreshDynamic() {
        DynamicRepository.refreshDynamicDetail(dynamicId)
    }
}
