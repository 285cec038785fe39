/*
 * Records AAC through Android's MediaRecorder into the base class's file at 44.1 kHz and 128
 * kbit/s. startRecording configures and starts the recorder before handing over to AbsRecorder.
 * stopRecording stops it and then lets the base class finish. release frees it after the base
 * class has released.
 */
package com.dorvarex.girgir.mediaservice.audio

import android.media.MediaRecorder
import java.io.File
import kotlinx.coroutines.CoroutineScope
import voice.VoiceInfo

/**
 * AAC through the device's encoder at 44.1 kHz and 128 kbit/s: larger files than AacRecorder's.
 */
class AacHqRecorder : AbsRecorder() {

    private var mediaRecorder: MediaRecorder? = null

    /**
     * Returns the base class's result on success. Any exception, including a missing file,
     * releases the partly built recorder, reports EVENT_START_RECORD_FAIL and returns false.
     */
    override fun startRecording(scope: CoroutineScope): Boolean {
        // Kept outside the try block so the catch can release a recorder that failed during
        // prepare or start.
        var recorder: MediaRecorder? = null
        return try {
            recorder = MediaRecorder()
            mediaRecorder = recorder.apply {
                // MediaRecorder requires source, then format, then encoder, all before prepare, or
                // it throws IllegalStateException.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(44100)
                setAudioEncodingBitRate(128000)
                setOutputFile(file!!.absolutePath)
                // Runtime recorder errors are forwarded to mListener with MediaRecorder's error
                // code.
                setOnErrorListener { _, what, _ -> mListener?.invoke(what) }
                prepare()
                start()
            }
            super.startRecording(scope)
        } catch (e: Exception) {
            printError("startRecording", "failed to start recording", e)
            // Cleared only if it still refers to this attempt's recorder, for example when
            // super.startRecording threw.
            if (mediaRecorder === recorder) mediaRecorder = null
            recorder?.release()
            notifyStateListener(IMediaServiceAudioRecord.EVENT_START_RECORD_FAIL, e)
            false
        }
    }

    /**
     * -1 means no recorder is active.
     */
    override fun getAmplitude(): Int = mediaRecorder?.maxAmplitude ?: -1

    override fun stopRecording(resultCallback: ((VoiceInfo?) -> Unit)?): File? {
        mediaRecorder?.run {
            try {
                // MediaRecorder.stop throws when stopped before any data was recorded. The
                // exception is logged so the base class still finishes the stop.
                stop()
            } catch (e: Exception) {
                printError("stopRecording", "failed to stop recording", e)
            }
        }
        return super.stopRecording(resultCallback)
    }

    /**
     * The base class is released before the recorder; the field is nulled so later calls see no
     * recorder.
     */
    override fun release() {
        super.release()
        mediaRecorder?.release()
        mediaRecorder = null
    }
}
