/*
 * A BaseTask with an integer type and a nullable list of User2; toString leaves out type and gives
 * only the list size, or null.
 */
package chat.task

import com.norvino.voicegroup.chat.data.task.BaseTask
import model.User2

class UserTask(var type:Int): BaseTask() {
    var users: ArrayList<User2>? = null

    override fun toString(): String {
        return "UserTask { users : ${users?.size}}"
    }
    companion object
}
