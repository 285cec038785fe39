// Stand-in for the Hummer IM SDK (not available): a 1:1 message: its receiver, content and uuid.
package com.syroren.im.model.chat

import com.syroren.im.model.message.TextMessage
import com.syroren.im.model.user.User

class Message(val receiver: User, val content: TextMessage, val uuid: String)
