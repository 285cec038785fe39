package com.norvino.voicegroup.bean

/** How a voice-group request went: done, or failed with the server's reason. */
sealed class VResult {
    object Success : VResult()

    class Failure(val errorMessage: String) : VResult()
}
