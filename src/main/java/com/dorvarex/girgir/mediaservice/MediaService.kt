/*
 * Runs audio recording and playback for each LifecycleOwner, with at most one recorder and one
 * player per owner. Recording starts only after the RECORD_AUDIO permission dialog reports
 * success. The start path then checks the permission again, stops the owner's previous recording,
 * builds a recorder of the requested type and points it at a file in the record directory. It
 * wires the timeout handling, stores the recorder once it has started and observes the owner. When
 * an owner is destroyed, the shared observer stops and drops both its recorder and its player.
 * Playback reuses the owner's player, resuming a paused file when the same path is played again.
 */
package com.dorvarex.girgir.mediaservice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.annotation.MainThread
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.GenericLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.dorvarex.girgir.commonresource.util.PermissionDialogUtil
import com.dorvarex.girgir.mediaservice.api.AudioPlayStateListener
import com.dorvarex.girgir.mediaservice.api.AudioRecordResult
import com.dorvarex.girgir.mediaservice.api.AudioRecordState
import com.dorvarex.girgir.mediaservice.api.IMediaService
import com.dorvarex.girgir.mediaservice.api.TickCallback
import com.dorvarex.girgir.mediaservice.audio.AbsRecorder
import com.dorvarex.girgir.mediaservice.audio.AudioPlayer
import com.dorvarex.girgir.mediaservice.audio.IAudioPlayerState
import com.dorvarex.girgir.mediaservice.audio.RecorderFactory
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.MainScope
import tv.athena.annotation.ServiceRegister
import recording.AudioStopResult
import tv.athena.util.ufc9a_2

@ServiceRegister(serviceInterface = IMediaService::class)
class MediaService : IMediaService {

    private val requiredPermissions = arrayOf(
        Manifest.permission.RECORD_AUDIO
    )

    /**
     * An entry exists only for a recorder whose startRecording succeeded, and stopAudioRecord
     * removes it, so a recording is never stopped twice through the map.
     */
    private val recorders = ConcurrentHashMap<LifecycleOwner, AbsRecorder>()
    /**
     * A player is created on the owner's first playAudio and stays here, even after completion,
     * until stopAudioPlay or the owner's destruction.
     */
    private val players = ConcurrentHashMap<LifecycleOwner, AudioPlayer>()

    // Recording timers and PCM writers run here; each stops with its recording.
    private val scope = MainScope()

    /**
     * One instance serves every owner because the lifecycle passes the owner in as source. Adding
     * it to an owner that already has it is harmless.
     */
    private val OBSERVER = GenericLifecycleObserver { source, event ->
        if (event == Lifecycle.Event.ON_DESTROY) {
            onOwnerDestroyed(source)
        }
    }

    override fun init() {
    }

    /**
     * The recording is stopped with no result callback, and the player is released and removed, so
     * a later playAudio builds a fresh one.
     */
    private fun onOwnerDestroyed(owner: LifecycleOwner) {
        stopAudioRecord(owner)
        stopAudioPlay(owner)
    }

    /**
     * The permission request is asynchronous, so recording begins only inside onSuccess. onCancel
     * and onNeverAskAgain do nothing, so no callback runs when permission is refused.
     */
    @MainThread
    override fun startAudioRecord(context: Context, fileName: String, recordType: Int,
                                       owner: LifecycleOwner,
                                          permissionHost: FragmentActivity,
                                       resultCb: Function1<AudioRecordResult, Unit>?,
                                       stateCb: Function1<AudioRecordState, Unit>?,
                                       tickCallback: TickCallback?,
                                       secondLimit: Int?) {
        // The permission flow runs on the context when it is a FragmentActivity, otherwise on
        // permissionHost.
        (context as? FragmentActivity ?: permissionHost).let { host ->
            PermissionDialogUtil.apply {
                registerPermissionCallback2(host, object : PermissionDialogUtil.Callback{
                    override fun onSuccess() {
                        startRecordInternal(recordType, owner, fileName, resultCb, stateCb, tickCallback, secondLimit)
                    }

                    override fun onCancel() {

                    }

                    override fun onNeverAskAgain() {

                    }
                })
                // The callback is registered before this request so that the request's outcome has
                // a receiver.
                requestPermissionWithDialog(host, arrayOf(Manifest.permission.RECORD_AUDIO),
                    "\u662f\u5426\u5141\u8bb8\u6709\u7231\u5f55\u5236\u97f3\u9891",
                    "\u5f55\u97f3\u6743\u9650\u7528\u4e8e\u58f0\u97f3\u5f55\u5236\u529f\u80fd\uff0c\u6d89\u53caIM\u8bed\u97f3\u6d88\u606f\u3001IM\u8bed\u97f3\u7535\u8bdd\u3001IM\u89c6\u9891\u7535\u8bdd\u3001\u58f0\u97f3\u5361\u7247\u5f55\u5236\u7b49\u573a\u666f")
            }
        }
    }


    /**
     * Every entry of requiredPermissions must be granted. One denied permission makes the whole
     * check false.
     */
    private fun checkRecordPermission(): Boolean {
        return requiredPermissions.all {
            ContextCompat.checkSelfPermission(ufc9a_2.ﶻ(), it) == PackageManager.PERMISSION_GRANTED
        }
    }


    /**
     * Replaces the owner's recording with a new one in fileName; at the limit the recording is
     * stopped and resultCb gets it.
     */
    private fun startRecordInternal(recordType: Int, owner: LifecycleOwner, fileName: String,
                                    resultCb: ((AudioRecordResult) -> Unit)?,
                                    stateCb: ((AudioRecordState) -> Unit)?,
                                    tickCallback: TickCallback?, secondLimit: Int?) {
        // If permission is missing here, the method returns without any callback and nothing is
        // stored.
        if (!checkRecordPermission()) return
        // Any earlier recording for this owner is stopped first. Its stateCallback learns its
        // final state, but it gets no result callback.
        stopAudioRecord(owner)
        val recorder = RecorderFactory.createRecorder(recordType)
        recorder.setOutputFile(File(AudioFileNamer.buildFilePath(fileName)))
        recorder.setLimitSeconds(secondLimit)
        recorder.stateCallback = stateCb
        // The wrapper forwards every tick and timeout to the caller's TickCallback before it acts
        // on a timeout itself.
        recorder.tickCallback = object : TickCallback {
            override fun onTick(tick: Int) {
                tickCallback?.onTick(tick)
            }

            override fun isTimeout(timeout: Boolean) {
                tickCallback?.isTimeout(timeout)
                // The identity check stops a timeout from a replaced recorder from ending the
                // newer recording that now holds this owner's entry.
                if (timeout && recorders[owner] === recorder) {
                    val path = stopAudioRecord(owner)
                    // When a limit was set, the limit is reported as the duration: secondLimit 60
                    // yields AudioRecordResult(path, 60). With no limit, the last tick count is
                    // reported.
                    resultCb?.invoke(AudioRecordResult(path, secondLimit ?: recorder.currentDuration))
                }
            }
        }
        // The recorder is stored and the owner observed only after a successful start, so a failed
        // start leaves no entry behind.
        if (recorder.startRecording(scope)) {
            recorders[owner] = recorder
            owner.lifecycle.addObserver(OBSERVER)
            stateCb?.invoke(recorder.publicState)
        } else {
            // Calling release here is harmless even when startRecording already released the
            // recorder, because release returns early once isReleased is set.
            recorder.release()
        }
    }

    /**
     * Returns the recorded file's path, or "" when the owner records nothing or nothing was
     * recorded.
     */
    override fun stopAudioRecord(owner: LifecycleOwner, resultCallback: ((AudioStopResult) -> Unit)?): String {
        // An owner with no active recorder gets "" and no callbacks at all.
        val recorder = recorders.remove(owner) ?: return ""
        // The duration is read before the recorder is stopped and released, so it holds the last
        // tick value.
        val duration = recorder.currentDuration
        val path = recorder.stopRecording(null)?.absolutePath ?: ""
        recorder.release()
        // release() leaves a recorder that was not yet released in RELEASED, and publicState
        // reports that as IDLE.
        recorder.stateCallback?.invoke(recorder.publicState)
        // The stop callback gets the same path this method returns, "" when no non-empty file
        // exists, together with the captured duration.
        resultCallback?.invoke(AudioStopResult(path, duration))
        return path
    }

    /**
     * Playing the file the owner has paused resumes it; anything else starts from the beginning.
     */
    override fun playAudio(path: String, owner: LifecycleOwner, listener: AudioPlayStateListener?, looping: Boolean) {
        val player = players.getOrPut(owner) { AudioPlayer() }
        owner.lifecycle.addObserver(OBSERVER)
        // A resume needs both a paused state and the same path. Pausing a.m4a and then playing
        // a.m4a resumes it, while playing b.m4a restarts the player with b.m4a. A resume ignores
        // listener and looping.
        if (player.state() == IAudioPlayerState.PAUSED && player.currentFilePath == path) {
            player.resumePlay()
        } else {
            player.asyncPlay(owner, path, listener, looping)
        }
    }

    override fun playAudio(path: String, owner: LifecycleOwner, listener: AudioPlayStateListener?) {
        // Without an explicit choice, playback does not loop.
        return  playAudio(path, owner, listener,false)
    }

    override fun pauseAudioPlay(owner: LifecycleOwner) {
        // An owner that has no player is ignored.
        players[owner]?.pausePlay()
    }

    override fun stopAudioPlay(owner: LifecycleOwner) {
        players.remove(owner)?.release()
    }

    override fun audioPlayerState(owner: LifecycleOwner): Int {
        // -1 means either that the owner has no player or that its player has never played, since
        // a new AudioPlayer also starts at -1.
        return players[owner]?.state() ?: -1
    }

    override fun getAudioRecorderState(owner: LifecycleOwner): AudioRecordState {
        // An owner that is not recording reports IDLE.
        return recorders[owner]?.publicState ?: AudioRecordState.IDLE
    }


}
