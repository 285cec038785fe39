package tv.athena.service.api

import android.os.Bundle

/** An IDataCallback with its own "timeout" and "retrystrategy" (a list: one entry per retry). */
interface IDataCusRetryCallback : IDataCallback {
    val retryStrategy: Bundle
}
