/*
 * Builds a cold Flow that, once collected, writes a 44-byte WAV header followed by the raw PCM
 * copied in 1 KB chunks. It then emits the WAV file's path. The header always describes 16-bit
 * PCM.
 */
package com.dorvarex.girgir.mediaservice.audio

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * PCM 转 WAV 格式转换器。
 */
object PcmToWavConverter {

    fun flowPcmToWav(
        channel: Int,
        sampleRate: Int,
        audioFormat: Int,
        inputFilePath: String,
        outputFilePath: String
    ): Flow<String> = flow {
        // ".wav" is appended to the given path, so "/x/a" becomes "/x/a.wav". An existing file at
        // that path is truncated.
        val outputFilePathWav = "$outputFilePath.wav"
        val pcmFile = File(inputFilePath)
        val wav = File(outputFilePathWav)
        FileOutputStream(wav).use { wavHandler ->
            FileInputStream(pcmFile).use { pcmHandler ->
                val totalAudioLen = pcmHandler.channel.size()
                // The RIFF size counts what follows it: 1000 bytes of PCM gives 1036.
                val totalDataLen = totalAudioLen + 36
                // byteRate is 16 × sampleRate × channel / 8, so 16000 Hz mono gives 32000 bytes
                // per second.
                writeWavHeader(
                    wavHandler, totalAudioLen, totalDataLen, sampleRate.toLong(),
                    channel, (16 * sampleRate * channel / 8).toLong()
                )

                val data = ByteArray(1024)
                // read returns -1 at the end of the file. Only i bytes are written because the
                // last chunk may be short.
                var i = pcmHandler.read(data)
                while (i != -1) {
                    wavHandler.write(data, 0, i)
                    i = pcmHandler.read(data)
                }
            }
        }
        // The path is emitted only after both streams have closed, so the file is complete when
        // collectors receive it.
        emit(outputFilePathWav)
    }

    private fun writeWavHeader(
        wavHandler: FileOutputStream, totalAudioLen: Long, totalDataLen: Long,
        sampleRate: Long, channels: Int, byteRate: Long
    ) {
        val header = ByteBuffer.allocate(44)
        //RIFF块
        header.order(ByteOrder.BIG_ENDIAN)
        header.put("RIFF".toByteArray())
        // WAV numeric fields are little-endian. The four-letter tags are written as raw bytes.
        header.order(ByteOrder.LITTLE_ENDIAN)
        // toInt truncates lengths above Int.MAX_VALUE.
        header.putInt(totalDataLen.toInt())
        header.put("WAVE".toByteArray())
        //fmt块
        header.order(ByteOrder.BIG_ENDIAN);
        header.put("fmt ".toByteArray())
        header.order(ByteOrder.LITTLE_ENDIAN);
        // 16 is the size of the PCM fmt chunk body.
        header.putInt(16)
        header.putShort(1) // format = 1
        header.putShort(channels.toShort())
        header.putInt(sampleRate.toInt())
        header.putInt(byteRate.toInt())
        // Bytes per frame: 2 for mono, 4 for stereo.
        header.putShort((channels * 16 / 8).toShort()) // block align
        header.putShort(16) // bits per sample
        //data块
        header.order(ByteOrder.BIG_ENDIAN);
        header.put("data".toByteArray())
        header.order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(totalAudioLen.toInt())
        // All 44 header bytes go out before any sample data.
        wavHandler.write(header.array(), 0, header.capacity())
    }
}
