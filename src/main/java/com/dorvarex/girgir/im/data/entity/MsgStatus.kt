/*
 * Lists a message's four send states; a new Msg starts at INIT.
 */
package com.dorvarex.girgir.im.data.entity

/** 消息状态：新建、发送中、已发送、发送失败 */
enum class MsgStatus {
    INIT, SENDING, SUCCESS, FAIL
}
