package com.dorvarex.girgir.mediaservice.audio

import android.media.MediaRecorder
import java.io.File
import kotlinx.coroutines.CoroutineScope
import voice.VoiceInfo

class AacRecorder : AbsRecorder() {

    private var mediaRecorder: MediaRecorder? = null

    override fun setOutputFile(file: File) {
        super.setOutputFile(file)
    }

    override fun startRecording(scope: CoroutineScope): Boolean {
        return try {
            // 配置 MediaRecorder 的参数，例如音频格式、音频源等
            mediaRecorder = MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioChannels(2)
                setOutputFile(file!!.absolutePath)
            }
            // Only the error code is forwarded to mListener; the extra detail is dropped.
            mediaRecorder!!.setOnErrorListener { mr, what, extra ->

                mListener?.invoke(what)
            }
            // prepare() must succeed before start(); failures from either land in the catch below.
            mediaRecorder!!.prepare()
            mediaRecorder!!.start()
            super.startRecording(scope)
            true
        } catch (e: Exception) {
            printError("startRecording", "failed to start recording", e)
            notifyStateListener(IMediaServiceAudioRecord.EVENT_START_RECORD_FAIL, e)
            false
        }
    }


    /**
     * maxAmplitude is the peak since the previous call; -1 when the recorder is null or reading it
     * throws.
     */
    override fun getAmplitude(): Int = try {
        mediaRecorder!!.maxAmplitude
    } catch (e: Exception) {
        -1
    }

    override fun stopRecording(resultCallback: ((VoiceInfo?) -> Unit)?): File? {
        // When the base class returns null, the recorder is left untouched and null is returned.
        super.stopRecording(resultCallback = resultCallback) ?: return null
        val stopped = try {
            mediaRecorder!!.stop()
            true
        } catch (e: RuntimeException) {
            printError("stopRecording", "failed to stop recording", e)
            false
        } finally {
            mediaRecorder?.release()
        }
        // Nulled after release; a later release() call then throws on the !!, which its catch
        // swallows.
        mediaRecorder = null
        return if (stopped) file else null
    }

    override fun release() {
        super.release()
        try {
            mediaRecorder!!.release()
        } catch (e: Exception) {
            // do nothing
        }
        mediaRecorder = null
    }

    companion object {
        private const val TAG3 = "AacRecorder"
    }
}
