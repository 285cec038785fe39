package tv.athena.service.api

import android.os.Bundle
import com.google.protobuf.nano.MessageNano

/** An IMessageCallback with its own "timeout" and "retrystrategy" (a list: one entry per retry). */
interface IMessageCusRetryCallback<T : MessageNano> : IMessageCallback<T> {
    val retryStrategy: Bundle
}
