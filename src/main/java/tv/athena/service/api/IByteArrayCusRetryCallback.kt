package tv.athena.service.api

import android.os.Bundle

/** An IByteArrayCallback with its own "timeout" and "retrystrategy" (a list: one entry per retry). */
interface IByteArrayCusRetryCallback<K> : IByteArrayCallback<K> {
    val retryStrategy: Bundle
}
