/*
 * Two constants that name the kinds of session-deletion task.
 */
package com.dorvarex.girgir.im.data.task

/** 删会话：只删会话（DELETE）或连同消息（DELETEALL） */
enum class TaskType {
    DELETE, DELETEALL
}
