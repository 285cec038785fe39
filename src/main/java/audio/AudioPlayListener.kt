package audio

import com.dorvarex.girgir.mediaservice.api.AudioPlayStateListener

/** The playback listener under the name the chat's topic preview uses. */
typealias AudioPlayListener = AudioPlayStateListener
