package lyrics

/**
 * A song's lyrics read from LRC text: "[mm:ss.xx]line" rows, kept in time order.
 */
class LyricsReader(lrc: String) {

    val lines: List<Pair<Long, String>> = lrc.lines().mapNotNull { row ->
        TIME.find(row)?.let { m ->
            val (min, sec, frac) = m.destructured
            val ms = min.toLong() * 60_000 + sec.toLong() * 1000 + (frac.padEnd(3, '0').take(3).toLongOrNull() ?: 0)
            ms to row.substring(m.range.last + 1).trim()
        }
    }.sortedBy { it.first }

    /** The line sung at progress ms, or "" before the first. */
    fun lineAt(progress: Long): String = lines.lastOrNull { it.first <= progress }?.second ?: ""

    companion object {
        private val TIME = Regex("""\[(\d+):(\d+)(?:\.(\d+))?]""")
    }
}
