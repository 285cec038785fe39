/*
 * Starts a topic's voice through the media service and keeps a weak reference to it as the one
 * playing; the listener marks the row's icon selected, counts the time text down and resets both
 * when playback completes or is cancelled.
 */
package audio

import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.dorvarex.girgir.mediaservice.api.AudioPlayStateListener
import com.dorvarex.girgir.mediaservice.api.IMediaService
import com.girgir.proto.nano.FindYouYrpcNotice
import java.lang.ref.WeakReference
import service.ServiceLocator

/** Plays one topic's voice at a time through the media service; the row's icon and time show the play. */
object AudioPlayer {
    /**
     * Weak, so a topic dropped elsewhere is not kept alive by the player.
     */
    private var playing = WeakReference<FindYouYrpcNotice.AudioTopic>(null)

    /** The topic voice playing now (empty when none). */
    fun getPlayingAudio(): WeakReference<FindYouYrpcNotice.AudioTopic> = playing

    fun play(audio: FindYouYrpcNotice.AudioTopic?, owner: LifecycleOwner, icon: ImageView?, time: TextView?) {
        audio ?: return
        playing = WeakReference(audio)
        ServiceLocator.getService(IMediaService::class.java)?.playAudio(audio.audioTopic, owner, object : AudioPlayStateListener {
            override fun prepared() {
                icon?.isSelected = true
            }

            override fun onPlayTick(localTime: Int, duration: Int) {
                // Remaining time, never below zero: audioDuration 10 at localTime 12 shows 0s.
                time?.text = "${(audio.audioDuration - localTime).coerceAtLeast(0)}s"
            }

            override fun onComplete() = onCancel()

            override fun onCancel() {
                icon?.isSelected = false
                time?.text = "${audio.audioDuration}s"
                // Clears the reference only if this topic is still the current one, so a later
                // play of another topic is not wiped by this callback.
                if (playing.get() === audio) playing = WeakReference(null)
            }
        })
    }

    fun stop(owner: LifecycleOwner) {
        playing = WeakReference(null)
        ServiceLocator.getService(IMediaService::class.java)?.stopAudioPlay(owner)
    }
}
