// Stand-in for the Hummer IM SDK (not available): the wire message of one 1:1 text between the
// native side and the IM server (the server stand-in's "hummer" service).
package com.syroren.im._internals.bridge.helper

import com.google.protobuf.nano.CodedInputByteBufferNano
import com.google.protobuf.nano.CodedOutputByteBufferNano
import com.google.protobuf.nano.MessageNano

class P2PText : MessageNano() {
    @JvmField var sender = 0L
    @JvmField var receiver = 0L
    @JvmField var uuid = ""
    @JvmField var text = ""
    @JvmField var time = 0L

    override fun computeSerializedSize() = super.computeSerializedSize() +
        CodedOutputByteBufferNano.computeInt64Size(1, sender) + CodedOutputByteBufferNano.computeInt64Size(2, receiver) +
        CodedOutputByteBufferNano.computeStringSize(3, uuid) + CodedOutputByteBufferNano.computeStringSize(4, text) +
        CodedOutputByteBufferNano.computeInt64Size(5, time)

    override fun writeTo(output: CodedOutputByteBufferNano) {
        output.writeInt64(1, sender)
        output.writeInt64(2, receiver)
        output.writeString(3, uuid)
        output.writeString(4, text)
        output.writeInt64(5, time)
        super.writeTo(output)
    }

    override fun mergeFrom(input: CodedInputByteBufferNano): P2PText {
        while (true) {
            when (val tag = input.readTag()) {
                0 -> return this
                8 -> sender = input.readInt64()
                16 -> receiver = input.readInt64()
                26 -> uuid = input.readString()
                34 -> text = input.readString()
                40 -> time = input.readInt64()
                else -> if (!input.skipField(tag)) return this
            }
        }
    }
}
