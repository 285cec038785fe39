// Stand-in for the Hummer IM SDK (not available): a message's text content.
package com.syroren.im.model.message

class TextMessage(val text: String)
