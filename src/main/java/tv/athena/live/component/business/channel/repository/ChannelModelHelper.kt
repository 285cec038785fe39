/*
 * Fetches the notice of room ZeusSession.sid and publishes it in notice; a failed request is only
 * logged, leaving the last value.
 */
package tv.athena.live.component.business.channel.repository

import androidx.lifecycle.MutableLiveData
import com.duowan.voice.zeus.ZeusSession
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientLivepublish
import tv.athena.live.ILiveCallback
import tv.athena.livesdk.LiveSdk

/** The notice of the room the user is in, as the server last gave it. */
object ChannelModelHelper {
    /**
     * Holds no value until the first successful load.
     */
    val notice = MutableLiveData<String>()

    fun getNotice() {
        LiveSdk.repo().getNotice(ZeusSession.sid, object : ILiveCallback<Lpfm2ClientLivepublish.GetNoticeResp> {
            override fun onDataLoaded(result: Lpfm2ClientLivepublish.GetNoticeResp) {
                // postValue works from any thread; observers get the notice on the main thread.
                notice.postValue(result.notice)
            }

            override fun onDataNotAvailable(errno: Int, desc: String) {
                LiveSdk.log("ChannelModelHelper", "getNotice failed $errno $desc")
            }
        })
    }
}
