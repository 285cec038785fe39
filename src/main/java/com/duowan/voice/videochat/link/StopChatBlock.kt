/*
 * Tears down a link at most once per leaving flag: it removes video, leaves the SDK room with a
 * StopChatCallback and, if the status is not yet END, sets END, notifies the media store and sends
 * gender-dependent reports before clearing the start time. It then runs StopChatSuspendBlock on an
 * IO coroutine in the source's scope.
 */
package com.duowan.voice.videochat.link

import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.videochat.api.LinkStatus
import com.duowan.voice.videochat.facemonitor.IFaceMonitorDS
import com.duowan.voice.zeus.ThunderManager
import com.duowan.voice.zeus.manager.LiveSdkService
import com.dorvarex.girgir.hiido.api.IReportCode
import com.dorvarex.girgir.hiido.api.ReportCodeURI
import com.dorvarex.girgir.store.IMediaStore
import account.AccountManager
import gender.GenderHelper
import log.Logger
import service.ServiceLocator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StopChatBlock(
    private val source: LinkDataSource,
    private val delayFinish: Boolean,
    private val finishChatActivity: Boolean?
) : () -> Unit {
    override fun invoke() {
        // The finish flag is stored only when finishing is not delayed; a null request counts as
        // false.
        if (!delayFinish) {
            source.finishChatActivity = finishChatActivity ?: false
        }
        // Checked before the flag is set, so a repeat call returns without leaving the room twice.
        if (source.isInLeavingRoom) {
            Logger.info("LinkDataSource", "1v1trace leaveCurrentRoom isInLeavingRoom or already leaved return")
            return
        }

        source.isInLeavingRoom = true

        source.removeVideo()

        Logger.info("LinkDataSource", "1v1trace stopChat removeVideo sid:${source.sid} targetUid:${source.targetUid}")
        ThunderManager.areaViewModel.clearRemoteVideo(source.sid.toString(), source.targetUid.toString())

        val linkParams = source.chatParams()
        // Falls back to the AUDIO_1V1 value when chat params or their business type are missing.
        val businessType = linkParams?.getBusinessType()?.value ?: BusinessType.AUDIO_1V1.value

        val mLocalUid = AccountManager.currentUid()


        // A value of 0 is reported as BIZ_TYPE_INVALID, but the leave call still goes ahead.
        if (businessType == 0) {
            ServiceLocator.serviceFinder.find(IReportCode::class.java)?.report(
                ReportCodeURI.BIZ_TYPE_INVALID, "999"
            )
        }
        LiveSdkService.instance.leaveRoom(source.sid, mLocalUid, businessType, "", StopChatCallback(source))

        Logger.info("LinkDataSource", "status before:${source.linkStatusData.value} " + source.statusInfo())
        // Guarding on END keeps the dispatches and reports to a single run even if END was set
        // elsewhere.
        if (source.linkStatusData.value != LinkStatus.END) {
            source.linkStatusData.setValue(LinkStatus.END)
            ServiceLocator.serviceFinder.find(IMediaStore::class.java)?.dispatchLeaveRoom()
            ServiceLocator.serviceFinder.find(IMediaStore::class.java)?.dispatch1v1LinkStatus(LinkStatus.END.ordinal)
            if (source.businessType.isVideo.not() && GenderHelper.isMale()) {
                source.reportLinkViolation(0)
            }
            if (GenderHelper.isMale().not() && source.businessType.isVideo) {
                try {
                    val timeStamp = source.startTimeMillis
                    if (timeStamp != 0L) {
                        val linkDuration = (System.currentTimeMillis() - timeStamp) / 1000 //通话时长
                        val femaleFaceCount = source.getService(IFaceMonitorDS::class.java)?.femaleFaceCnt ?: 0

                        Logger.info("LinkDataSource", "女户有人脸:$femaleFaceCount")
                        // Example: a 100 s call with femaleFaceCount 80 gives (100 - 80) * 100 /
                        // 100 = 20; a zero duration gives 0 instead of dividing by zero.
                        val per = if (linkDuration > 0) (linkDuration - femaleFaceCount) * 100 / linkDuration else 0L

                        // The reported user is the local account when selfStopChat is true,
                        // otherwise the remote target.
                        val userId = if (source.selfStopChat()) AccountManager.currentUid() else source.targetUid
                        source.reportFaceMonitor(linkDuration, femaleFaceCount, per, source.targetUid, userId)
                    }
                } catch (throwable: Throwable) {
                    // a failed face monitor report is ignored
                }
            }
            // With the start time at 0, a later stop skips the face report instead of measuring
            // from this call.
            source.startTimeAtomic.getAndSet(0)
        }

        // Runs off the main thread; StopChatSuspendBlock switches back to Main itself.
        source.scope.launch(Dispatchers.IO) {
            StopChatSuspendBlock(source, delayFinish, finishChatActivity).run()
        }

    }
}
