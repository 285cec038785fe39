// Stand-in for the app's backend (not available): the server's state, one table of JSON rows per
// name (users, relations, sessions, messages, rooms, balances, posts …). It is seeded from the file
// the system property girgir.seed names, else stubs/server/seed.json (run from the project folder),
// else server/seed.json on the class path; handlers read and change the rows in memory.
package server

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class State(seed: JSONObject) {
    private val tables = HashMap<String, MutableList<JSONObject>>()

    init {
        for (name in seed.keys()) {
            val rows = seed.getJSONArray(name)
            tables[name] = MutableList(rows.length()) { rows.getJSONObject(it) }
        }
    }

    fun table(name: String): MutableList<JSONObject> = tables.getOrPut(name) { ArrayList() }

    fun user(uid: Long): JSONObject? = table("users").firstOrNull { it.optLong("uid") == uid }

    companion object {
        fun load(): State {
            val file = File(System.getProperty("girgir.seed") ?: "stubs/server/seed.json")
            val text = if (file.isFile) file.readText()
            else State::class.java.classLoader?.getResource("server/seed.json")?.readText()
                ?: error("no seed: $file")
            return State(JSONObject(text))
        }

        /** The strings of [array], or none. */
        fun strings(array: JSONArray?): Array<String> = Array(array?.length() ?: 0) { array!!.getString(it) }
    }
}
