/*
 * Fetches and parses the sticker list on a new thread for each call and delivers the list or the
 * error on the main thread.
 */
package com.dorvarex.girgir.videobeauty.repository

import android.os.Handler
import android.os.Looper
import com.dorvarex.girgir.videobeauty.bean.BeautyFileWrapper
import okhttp3.Request
import org.json.JSONArray
import kotlin.concurrent.thread

/**
 * The AR sticker list from the effect server: a JSON array of {"id", "name", "url", "md5"}.
 */
class VideoEffectDataImpl {

    fun getData(callback: IDataCallback<List<BeautyFileWrapper>>) {
        val main = Handler(Looper.getMainLooper())
        thread(name = "sticker-list") {
            try {
                val text = BeautyDataManager.httpClient().newCall(Request.Builder().url(listUrl).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("http ${response.code()}")
                    // An empty body becomes "", which JSONArray rejects, so it ends in
                    // onDataNotAvailable.
                    response.body()?.string() ?: ""
                }
                val array = JSONArray(text)
                val list = (0 until array.length()).map { i ->
                    val item = array.getJSONObject(i)
                    BeautyFileWrapper().apply {
                        // Missing fields do not fail the parse: id becomes 0 and the strings
                        // become empty.
                        id = item.optInt("id")
                        name = item.optString("name")
                        url = item.optString("url")
                        md5 = item.optString("md5")
                    }
                }
                main.post { callback.onDataLoaded(list) }
            } catch (e: Exception) {
                // Every failure, from the HTTP status to the JSON, reports code -1 with the
                // exception's text.
                main.post { callback.onDataNotAvailable(-1, e.toString()) }
            }
        }
    }

    /**
     * Volatile, so an address set from any thread is seen by the next getData.
     */
    companion object {
        /** Where the list is fetched from. */
        @JvmField
        @Volatile
        var listUrl = "https://effect.sampleapps.example/sticker/list"
    }
}
