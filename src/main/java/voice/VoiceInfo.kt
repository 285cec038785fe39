package voice

/** The recorders' name for the stop result. */
typealias VoiceInfo = recording.AudioStopResult
