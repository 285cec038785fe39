/*
 * Base recorder that keeps an internal state, a countdown timer, the output file and the
 * callbacks. startRecording moves the state to RECORDING and starts the timer in the caller's
 * scope. Each timer tick updates currentDuration and is forwarded to tickCallback. stopRecording
 * returns the output file only when it exists and is non-empty. release is idempotent and clears
 * the file. Both stopRecording and release clean the timer.
 */
package com.dorvarex.girgir.mediaservice.audio

import androidx.annotation.NonNull
import com.dorvarex.girgir.mediaservice.api.AudioRecordState
import com.dorvarex.girgir.mediaservice.api.TickCallback
import kotlinx.coroutines.CoroutineScope
import recording.AudioStopResult
import java.io.File
import log.Logger

/**
 * 录音器抽象基类
 * 管理录音状态、计时和输出文件
 */
abstract class AbsRecorder {

    /**
     * 内部状态机
     */
    enum class InternalRecordState {
        /**
         * publicState maps INITIAL and RELEASED to IDLE, and PAUSED through the else branch to
         * PAUSED.
         */
        INITIAL, RECORDING, PAUSED, RELEASED, ERROR
    }

    /**
     * 设置录制最大时长（秒）
     */
    fun setLimitSeconds(second: Int?) {
        // A null limit leaves the timer's own maximum unchanged.
        second?.let {
            mRecordTimer.maxSecond = it
        }
    }

    // 内部状态机
    var state: InternalRecordState = InternalRecordState.INITIAL

    // 是否已释放
    @Volatile
    var isReleased = false
        private set

    // 录制输出文件
    var outputFile: File? = null
        private set

    // 状态回调
    var stateCallback: ((AudioRecordState) -> Unit)? = null

    // 进度回调
    var tickCallback: TickCallback? = null

    // 录制时长
    var currentDuration: Int = 0

    // 录制计时器
    private val mRecordTimer by lazy(LazyThreadSafetyMode.NONE) {
        // The timer is built without locking on first use, by setLimitSeconds, startRecording,
        // stopRecording or release. tickCallback is read at each tick, so a callback set after
        // creation still receives ticks.
        RecordCountdown().apply {
            tickCallback = object : TickCallback {
                override fun onTick(tick: Int) {
                    this@AbsRecorder.currentDuration = tick
                    this@AbsRecorder.tickCallback?.onTick(tick)
                }

                override fun isTimeout(timeout: Boolean) {
                    this@AbsRecorder.tickCallback?.isTimeout(timeout)
                }
            }
        }
    }

    /**
     * 当前状态对应的对外公开 AudioRecordState
     */
    val publicState: AudioRecordState
        get() = toPublicState(state)

    /**
     * 将内部状态转换为对外公开的 AudioRecordState
     */
    fun toPublicState(internalStat: InternalRecordState): AudioRecordState = when (internalStat) {
        InternalRecordState.ERROR -> AudioRecordState.ERROR
        InternalRecordState.INITIAL -> AudioRecordState.IDLE
        InternalRecordState.RELEASED -> AudioRecordState.IDLE
        InternalRecordState.RECORDING -> AudioRecordState.RECORDING
        else -> AudioRecordState.PAUSED
    }

    /**
     * 设置录制输出文件
     */
    open fun setOutputFile(@NonNull file: File) {
        outputFile = file
    }

    /**
     * 开始录制
     */
    open fun startRecording(scope: CoroutineScope): Boolean {
        // A released recorder cannot be restarted. It reports false and enters ERROR.
        if (isReleased) {
            state = InternalRecordState.ERROR
            return false
        }

        // State becomes RECORDING before the timer starts. If the timer throws, the recorder
        // releases itself and returns false.
        return try {
            state = InternalRecordState.RECORDING
            mRecordTimer.runTime(scope)
            true
        } catch (e: Exception) {
            state = InternalRecordState.ERROR
            release()
            false
        }
    }

    /**
     * 停止录制
     */
    open fun stopRecording(resultCallback: ((AudioStopResult?) -> Unit)?): File? {
        // An already released or errored recorder returns null and leaves the timer alone.
        if (isReleased || state == InternalRecordState.ERROR) {
            return null
        }

        return try {
            state = InternalRecordState.RELEASED

            val result = outputFile
            // A missing or zero-byte file counts as no result: a 0-byte recording yields null, and
            // MediaService then reports "".
            if (result != null && result.exists() && result.length() > 0) {
                result
            } else {
                null
            }
        } catch (e: Exception) {
            state = InternalRecordState.ERROR
            null
        } finally {
            // The timer is cleaned on every path past the early return, whether or not a file is
            // returned.
            mRecordTimer.clean()
        }
    }

    /**
     * 释放录音器资源
     */
    open fun release() {
        // A second call returns at once, so callers may release more than once.
        if (isReleased) return

        try {
            state = InternalRecordState.RELEASED
        } finally {
            // The finally block sets the flags even if the state assignment throws. Clearing
            // outputFile makes file return null from then on.
            isReleased = true
            outputFile = null
            mRecordTimer.clean()
        }
    }

    // 录音设备错误回调（错误码）
    var mListener: ((Int) -> Unit)? = null

    val file: File?
        get() = outputFile

    fun printError(method: String, msg: String, e: Exception) {
        Logger.error(TAG, "$method: $msg", e)
    }

    /**
     * A start failure moves the recorder to ERROR; the state callback then sees the public state.
     */
    fun notifyStateListener(event: Int, e: Exception?) {
        // Only the start-failure event changes the state. Every event, whatever its code,
        // re-reports the current public state.
        if (event == IMediaServiceAudioRecord.EVENT_START_RECORD_FAIL) {
            state = InternalRecordState.ERROR
        }
        stateCallback?.invoke(publicState)
    }

    /**
     * 获取音频流幅度（子类实现）
     */
    abstract fun getAmplitude(): Int

    companion object {
        private val TAG = "AbsRecorder"
    }
}
