package stream

/** The media engine's network quality of the user's stream: 0 unknown, 1 excellent … 6 down; 3 and worse is weak. */
open class StreamState {
    private var level = 0

    fun update(txQuality: Int, rxQuality: Int) {
        level = maxOf(txQuality, rxQuality)
    }

    fun getLevel() = level

    fun isWeak() = level >= 3

    val isPoor get() = isWeak()
}
