/*
 * Tracks whether each side of a video chat shows a face and exchanges that state with the remote
 * side through media extra info. On non-male clients, face detection frames reach onChanged, where
 * they are packed into a FaceDetectResult carrying hasFace and any pending report code, then sent
 * over the link. A live-time observer decides when to set report codes 1 to 3 and fire
 * reportTrigger. Messages from the target uid update hasFaceLiveData, count face-present messages
 * and record whether the remote side raised a prompt. Male clients also watch link status and,
 * when a connected call ends, report that count. initFaceMonitor must run first to wire callbacks
 * and load config, and clearData undoes it.
 */
package com.duowan.voice.videochat.facemonitor

import androidx.lifecycle.Observer
import com.duowan.voice.videochat.R
import com.duowan.voice.videochat.api.LinkStatus
import com.duowan.voice.videochat.base.AbsDataSource
import com.duowan.voice.videochat.facemask.IFaceMaskDS
import com.duowan.voice.videochat.link.ILinkDS
import com.duowan.voice.videochat.revenue.IRevenueDS
import com.duowan.voice.videochat.utils.isFreeVideoChat
import com.girgir.proto.nano.GirgirLiveplay
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.util.BooleanUtil
import com.dorvarex.girgir.framework.util.DontProguardClass
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.google.gson.annotations.SerializedName
import com.google.protobuf.nano.MessageNano
import com.thunder.livesdk.IThunderMediaExtraInfoCallback
import com.thunder.livesdk.ThunderEventHandler
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import log.Logger
import service.ServiceLocator
import tv.athena.live.component.videoeffect.IVideoEffectService
import tv.athena.live.component.videoeffect.render.FaceDetectionResult
import tv.athena.live.component.videoeffect.render.FaceDetectionResult.FaceType.MULTI
import tv.athena.live.component.videoeffect.render.FaceDetectionResult.FaceType.SINGLE
import user.GenderHelper

/**
 * Serves both as the observer of local face detection results and as the callback for incoming
 * media extra info; initFaceMonitor wires up both roles and clearData removes them.
 */
class FaceMonitorDataSource : AbsDataSource(), IFaceMonitorDS, Observer<FaceDetectionResult>, IThunderMediaExtraInfoCallback {

    companion object {
        private const val TAG = "FaceMonitorDataSource"
    }

    //对方是否触发了露脸提示
    private var triggerReported = false
    /**
     * Call second (currentLiveTime) at which the last face frame was processed; the no-face rules
     * measure gaps from it, and it starts at 0 so the first gap counts from the call start.
     */
    private var lastHasFaceSecond = 0
    // 通话期间，检测到有人脸的总时长，单位：秒
    private var hasFaceTime = 0
    // 当前通话时长，单位：秒
    var currentLiveTime = 0
        private set
    // 本地检测到人脸的次数，多张人脸只算1次
    private var femaleFaceCnt = 0
    // 关闭露脸提示时的通话秒数
    var lastReportSecond = -1
    // 上次发送人脸数据的时间戳
    private var lastSendTime = 0L
    // 发送间隔，默认为1秒
    private var sendIntervalMs = 1000
    // 是否检测女方人脸
    private var detectFemaleFace = true
    // 接通多少秒后检测，-1为不检测
    private var secondsAfterConnect = -1
    // 连续多少秒没有人脸，进行提示，-1为不检测
    private var secondsContinuouslyNoFace = -1
    // 在提示后多少秒没有人脸，进行提示，-1为不检测
    private var secondsContinuouslyNoFaceAfterCloseTips = -1
    //弹出举报时间
    private var showReportDuration = -1

    /**
     * Set from outside; while it is false, the live-time rules raise no prompt.
     */
    var isCameraOpen = false
    var startTime = ""
    private var endTime = ""
    /**
     * Recorded on LIVING, which only male clients observe.
     */
    private var currentInviterUid = -1L

    //当前是否有人露脸
    var hasFaceLiveData  = SafeLiveData<Boolean>()
        private set
    /**
     * Set to true whenever a local rule picks report code 1, 2 or 3, so observers can show the
     * prompt.
     */
    var reportTrigger = SafeLiveData<Boolean>()
        private set

    /**
     * Registered only for male clients in initFaceMonitor.
     */
    private val linkStatusObserver = Observer<LinkStatus> { status ->
        status?.let {
            when (it) {
                LinkStatus.LIVING -> {
                    startTime = SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(
                        Date(
                            System.currentTimeMillis()
                        )
                    )
                    // Falls back to 0 when the link data source is missing.
                    val inviterUId = getLinkDS()?.currentInviterUid() ?: 0L
                    currentInviterUid = inviterUId
                    Logger.i(TAG, "current inviterUId:$inviterUId")
                }
                LinkStatus.END -> {
                    // Reports only calls that actually connected, passing hasFaceTime, the count
                    // of face-present messages received from the target.
                    if(getDataSource(ILinkDS::class.java)?.hasConnected() == true) {
                        getLinkDS()?.reportLinkViolation(hasFaceTime)
                    }
                }
                else ->{}
            }
        }
    }
    private val startLiveTimeObserver = Observer<Long> {
        // The value is treated as elapsed milliseconds, e.g. 37500 becomes second 37; the equality
        // checks below compare against this whole second.
        currentLiveTime = (it / 1000).toInt()
        // Male clients only track the time; the prompt rules below apply to the other side.
        if (GenderHelper.isMale()) {
            return@Observer
        }

        if (getPlayType().isFreeVideoChat()) {
            // While the face mask is active in a free video chat, no prompt is raised.
            if (BooleanUtil.isTrue(getDataSource(IFaceMaskDS::class.java)?.isInFaceMaskTime())) {
                Logger.d(
                    TAG,
                    "in face mask time, return"
                )
                // For play type 2, a toast is shown when the observed second is exactly 10.
                if (getPlayType() == 2 && (currentLiveTime == 10)) {
                    ToastUtil.show(DrawableUtil.getString(R.string.free_video_chat_face_masked_tips))
                }
                return@Observer
            }
        }

        Logger.i(TAG, "currentLiveTime $currentLiveTime isCameraOpen:$isCameraOpen")
        if (isCameraOpen && detectFemaleFace) {
            // Fires only on that exact second and only if the last processed frame set hasFace to
            // -1; e.g. with secondsAfterConnect 5 and no face at second 5, report becomes 1.
            if (currentLiveTime == secondsAfterConnect) {
                Logger.i(TAG, "视频的第$secondsAfterConnect 秒, ${selfFaceDetectResult.hasFace}")
                if (-1 == selfFaceDetectResult.hasFace) {
                    Logger.i(TAG, "第${secondsAfterConnect}没有检测到人脸，提示女户露脸")
                    // The code is not sent here; onChanged puts it into the next outgoing message
                    // and then clears it.
                    selfFaceDetectResult.report = 1
                    reportTrigger.value = true
                }
            }
            // Equality makes this fire once per gap: with lastHasFaceSecond 20 and a limit of 15
            // it fires at second 35, and any new face frame moves the baseline forward.
            if (currentLiveTime - lastHasFaceSecond == secondsContinuouslyNoFace) {
                //连续多少秒没人脸 提示
                Logger.i(TAG, "视频期间连续${secondsContinuouslyNoFace}秒没有人脸，提示女户露脸，currentLiveTime:$currentLiveTime, lastHasFaceSecond:$lastHasFaceSecond")
                selfFaceDetectResult.report = 2
                reportTrigger.value = true
            }
            // Counts from the second the tip was closed, and only if no face frame arrived since
            // then; e.g. closed at 40 with a limit of 10 and no later face, it fires at 50.
            if (currentLiveTime - lastReportSecond == secondsContinuouslyNoFaceAfterCloseTips && lastReportSecond >= lastHasFaceSecond) {
                //关闭提示后 在多少秒后没人脸提示
                Logger.i(TAG, "关闭露脸提示后连续${secondsContinuouslyNoFace}秒没有人脸，提示女户露脸")
                selfFaceDetectResult.report = 3
                reportTrigger.value = true
            }
        }
    }

    /**
     * 获取对方是否露脸
     */
    override fun getTargetHasFaceData(): SafeLiveData<Boolean> {
        return hasFaceLiveData
    }

    /**
     * 通话时长是否短于自动弹出举报的时长
     */
    override fun getShouldReportDurationTooShort(): Boolean {
        // Reads the same elapsed-milliseconds value the live-time observer uses, or 0 if absent.
        val start = getDataSource(IRevenueDS::class.java)?.getStartLiveTimeData()?.value ?: 0L
        val liveTimeSeconds = start / 1000
        Logger.i(TAG,"通话时长:${liveTimeSeconds} 应该自动弹出举报的时长:${showReportDuration}")
        // E.g. 25000 ms gives 25 s, shorter than a showReportDuration of 30, so true; with the
        // default -1 it is false.
        return liveTimeSeconds < showReportDuration
    }

    /**
     * True once any message from the target carried report 1, 2 or 3; only clearData resets it.
     */
    override fun hasTriggerReport(): Boolean {
        Logger.i(TAG, "hasTriggerReport: $triggerReported")
        return triggerReported
    }

    override fun onRecvMediaExtraInfo(userId: String?, data: ByteBuffer?, size: Int) {
        data ?: return
        val result = GirgirLiveplay.FaceDetectResult.parseFrom(data.array())

        // Messages from any other uid are ignored; uids are compared as strings.
        if (userId == getTargetUid().toString()) {
            hasFaceLiveData.value = (result.hasFace == 1)
            if (result.hasFace == 1) {
                // Counts messages rather than seconds, so the total depends on how often the
                // sender sends.
                hasFaceTime++
                Logger.d(TAG, "onRecvMediaExtraInfo hasFaceTime:$hasFaceTime currentSecond:$currentLiveTime")
            }

            Logger.i(TAG, "targetHasFace.value:${hasFaceLiveData.value} ")

            val report = result.report
            // Code 0 means the message carries no prompt.
            if (report == 1 || report == 2 || report == 3) {
                Logger.i(TAG, "对面女户触发了露脸提示 $report")
                triggerReported = true
            }
        }
    }

    /**
     * Reused for every outgoing message; its report field holds a pending prompt code between the
     * live-time observer and onChanged.
     */
    private val selfFaceDetectResult = GirgirLiveplay.FaceDetectResult()
    override fun onChanged(faceDetectionResult: FaceDetectionResult?) {
        val nowMs = System.currentTimeMillis()
        val hasFace = faceDetectionResult?.faceType == SINGLE || faceDetectionResult?.faceType == MULTI
        // Free video chat sends every frame; otherwise a frame within sendIntervalMs of the last
        // send is dropped, e.g. with 1000 ms a frame 400 ms after the last one is skipped.
        if (getPlayType().isFreeVideoChat()) {
            //do nothing, all face info will be sent
        } else if (nowMs - lastSendTime < sendIntervalMs) {
            Logger.i(TAG, "send too frequently:$hasFace")
            return
        }

        // Nothing is sent unless the link is LIVING.
        if (getDataSource(ILinkDS::class.java)?.getLinkStatusLiveData()?.value != LinkStatus.LIVING) {
            return
        }
        // The timestamp is updated before the null check, so a null result also uses up the
        // interval.
        lastSendTime = nowMs
        faceDetectionResult ?: return
        var data: ByteArray

        when(faceDetectionResult.faceType) {
            SINGLE, MULTI -> {
                // Single and multiple faces both count as one face frame, so femaleFaceCnt grows
                // by one per sent frame.
                selfFaceDetectResult.hasFace = 1
                lastHasFaceSecond = currentLiveTime
                data = MessageNano.toByteArray(selfFaceDetectResult)
                val byteBuffer = ByteBuffer.wrap(data)
                femaleFaceCnt++
                byteBuffer
            } else -> {
                // Any other face type is sent as -1; lastHasFaceSecond stays put, so the no-face
                // gap keeps growing.
                selfFaceDetectResult.hasFace = -1
                data = MessageNano.toByteArray(selfFaceDetectResult)
                val byteBuffer = ByteBuffer.wrap(data)
                byteBuffer
            }
        }.let { byteBuffer ->
            val ret = getDataSource(ILinkDS::class.java)?.sendMediaExtraInfo(byteBuffer, data.size)
            Logger.i(TAG, "sendMediaExtraInfoResult with hasFace = ${selfFaceDetectResult.hasFace} report = ${selfFaceDetectResult.report} status = $ret")
            // Cleared after each send whatever the result, so a report code goes out in one
            // message only.
            selfFaceDetectResult.report = 0
        }
    }

    override fun onSendMediaExtraInfoFailedStatus(status: Int) {
        Logger.i(TAG, "onSendMediaExtraInfoFailedStatus status = $status")
    }

    /**
     * Mixed audio and video info are not used by face monitoring.
     */
    override fun onRecvMixAudioInfo(uid: String?, audioInfo: ArrayList<ThunderEventHandler.MixAudioInfo>?) {

    }

    override fun onRecvMixVideoInfo(uid: String?, videoInfo: ArrayList<ThunderEventHandler.MixVideoInfo>?) {

    }

    /**
     * Must run before the call so the callback, config and observers are in place; clearData
     * reverses it.
     */
    fun initFaceMonitor() {
        Logger.i(TAG, "initFaceMonitor isMale = ${GenderHelper.isMale()}")
        getDataSource(ILinkDS::class.java)?.setMediaExtraInfoCallback(this)
        // Without this config the defaults stay: a 1000 ms interval, female detection on, and
        // every rule at -1.
        val faceMonitorTipsTriggerConfig = AppConfigV2.getConfig(AppConfigKey.FACE_MONITOR_TRIGGER_CONFIG, FaceMonitorTipsTriggerConfig::class.java)
        faceMonitorTipsTriggerConfig?.let { cfg ->
            secondsAfterConnect = cfg.secondsAfterConnect
            secondsContinuouslyNoFace = cfg.secondsContinuouslyNoFace
            secondsContinuouslyNoFaceAfterCloseTips = cfg.secondsContinuouslyNoFaceAfterCloseTips
            showReportDuration = cfg.showReportDuration
            detectFemaleFace = cfg.detectFemaleFace
            sendIntervalMs = cfg.sendInterval
        }

        // Reads detectFemaleFace after the config has been applied, so this step must stay after
        // the config block.
        if (!GenderHelper.isMale() && (getPlayType().isFreeVideoChat() || detectFemaleFace)) {
            Logger.i(TAG, "observeFaceFrameData playType:${getPlayType()} config:$detectFemaleFace")
            ServiceLocator.getService(IVideoEffectService::class.java)?.observeFaceFrameData(this)
        }

        if (!GenderHelper.isMale()) {
            Logger.i(TAG, "detectFemaleFace:$detectFemaleFace sendInterval: $sendIntervalMs")
            Logger.i(TAG, "config: $secondsAfterConnect, $secondsContinuouslyNoFace, $secondsContinuouslyNoFaceAfterCloseTips")
        } else {
            // Only male clients watch link status, so they can report at call end.
            getDataSource(ILinkDS::class.java)?.getLinkStatusLiveData()?.observeForever(linkStatusObserver)
        }
        // Every client observes live time; for male clients the observer only updates
        // currentLiveTime.
        getDataSource(IRevenueDS::class.java)?.getStartLiveTimeData()?.observeForever(startLiveTimeObserver)
    }

    override fun clearData() {
        super.clearData()
        Logger.i(TAG, "clearData")
        // Resets to true, so the target is treated as showing a face until a message says
        // otherwise.
        hasFaceLiveData.value = true
        hasFaceTime = 0
        femaleFaceCnt = 0
        triggerReported = false
        lastHasFaceSecond = 0
        // currentLiveTime, lastReportSecond, lastSendTime and selfFaceDetectResult are not reset
        // here.
        ServiceLocator.getService(IVideoEffectService::class.java)?.removeObserveFaceFrameData(this)
        getDataSource(ILinkDS::class.java)?.setMediaExtraInfoCallback(null)
        unregisterObservers()
    }

    /**
     * LiveData ignores removal of an observer that was never added, so this works for either
     * gender.
     */
    fun unregisterObservers() {
        getDataSource(IRevenueDS::class.java)?.getStartLiveTimeData()?.removeObserver(startLiveTimeObserver)
        getDataSource(ILinkDS::class.java)?.getLinkStatusLiveData()?.removeObserver(linkStatusObserver)
    }

    /**
     * Loaded through AppConfigV2.getConfig; only the first six fields are read in this class.
     */
    @DontProguardClass
    data class FaceMonitorTipsTriggerConfig(
        // 发送间隔
        var sendInterval: Int,
        // 检测女性人脸
        var detectFemaleFace: Boolean,
        // 接通多少秒后检测，-1为不检测
        var secondsAfterConnect: Int,
        // 连续多少秒没有人脸，进行提示，-1为不检测
        var secondsContinuouslyNoFace: Int,
        // 在提示后多少秒没有人脸，进行提示，-1为不检测
        var secondsContinuouslyNoFaceAfterCloseTips: Int,
        //弹出举报时间
        var showReportDuration: Int,
        // 举报弹框——标题上方提示
        var showFaceTips: String,
        // 举报弹框——标题
        var reportTitle: String,
        // 举报成功提示
        var reportSuccessTips: String,
        // 举报按钮
        var reportItems: List<ReportItem>,
        @SerializedName("reportType")
        var reportType: String = ""
    )

    /**
     * One selectable entry of the report dialog, listed in reportItems.
     */
    @DontProguardClass
    data class ReportItem(var isSelected: Boolean, var desc: String)

    /**
     * Number of face frames this client has sent, counting single and multiple faces alike; reset
     * in clearData.
     */
    override fun getFemaleFaceCnt(): Int {
        return femaleFaceCnt
    }

}
