/*
 * A BaseTask pairing an integer type with an optional Message2, a list of ids and a list of
 * Message2; toString shows that last list only by its size.
 */
package chat.task

import com.norvino.voicegroup.chat.data.task.BaseTask
import model.Message2

class MessageTask(var type:Int): BaseTask(){
    var sessionTask:Message2? = null
    var ids :ArrayList<String> = ArrayList()
    var sessionTasks: ArrayList<Message2> = ArrayList()
    override fun toString(): String {
        return "Msg type:$type msg:$sessionTask ids:$ids msg\uff1a${sessionTasks.size}"
    }
    companion object
}
