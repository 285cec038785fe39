/*
 * Declares per-owner recording and playback operations and the recording type codes. Recording
 * defaults to a 60-second limit, so a caller that passes nothing gets a recording that stops at 60
 * seconds. Stopping returns the file path as a string. Player state is reported as a raw Int.
 */
package com.dorvarex.girgir.mediaservice.api

import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import recording.AudioStopResult

interface IMediaService {

    /**
     * These codes are passed as recordType and turned into recorders by RecorderFactory. The
     * factory's handling of other values is not defined here.
     */
    companion object {
        /** Recording types for startAudioRecord (see RecorderFactory). */
        const val TYPE_GP_HQ = 1
        const val TYPE_GP_AAC = 2
        const val TYPE_GP_WAV = 3
    }

    /** 初始化 */
    fun init()

    /**
     * 开始录音
     */
    fun startAudioRecord(context: Context, fileName: String, recordType: Int, owner: LifecycleOwner, permissionHost: FragmentActivity, resultCb: ((AudioRecordResult) -> Unit)? = null, stateCb: ((AudioRecordState) -> Unit)? = null, tickCallback: TickCallback? = null, secondLimit: Int? = 60)

    /**
     * 停止录制引擎
     */
    fun stopAudioRecord(owner: LifecycleOwner, resultCallback: ((AudioStopResult) -> Unit)? = null): String

    /**
     * 获取当前指定 Owner 的录音状态机
     */
    fun getAudioRecorderState(owner: LifecycleOwner): AudioRecordState

    /**
     * 播放音频
     */
    fun playAudio(path: String, owner: LifecycleOwner, listener: AudioPlayStateListener?)
    /**
     * 播放音频
     */
    fun playAudio(path: String, owner: LifecycleOwner, listener: AudioPlayStateListener?, looping: Boolean)

    /**
     * 暂停指定 Owner 的音频播放
     */
    fun pauseAudioPlay(owner: LifecycleOwner)

    /**
     * 停止指定 Owner 的音频播放
     */
    fun stopAudioPlay(owner: LifecycleOwner)

    /**
     * 获取指定 Owner 的播放器状态机
     */
    fun audioPlayerState(owner: LifecycleOwner): Int
}
