package song

/** A requested song: its id, name, length in seconds and who sings it. */
data class SongInfo(val id: Long, val songName: String?, val duration: Long, val singer: Singer) {
    data class Singer(val uid: Long, val name: String, val cdn: String?)
}
