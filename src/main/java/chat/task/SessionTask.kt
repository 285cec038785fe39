/*
 * A BaseTask pairing an integer type with an optional Session2 and a list of ids, all of which
 * toString prints in full.
 */
package chat.task

import com.norvino.voicegroup.chat.data.task.BaseTask
import model.Session2

class SessionTask(var type:Int):BaseTask() {
    var session:Session2? = null
    var ids:ArrayList<String> = ArrayList()

    override fun toString(): String {
        return "SessionTask : { type : $type , session : $session , ids : $ids }"
    }
    companion object
}
