/*
 * Routes uncaught throwables to a registered ExceptionListener, or logs only the message when no
 * listener is set. WebException instances pass through unchanged, and any other throwable is
 * reported as SdkErrorCodes.defaultError carrying its message.
 */
package app.error;

import cc.quicklogin.common.util.SdkLogger;
import cc.quicklogin.common.exception.SdkErrorCodes;
import cc.quicklogin.common.exception.WebException;
import cc.quicklogin.sdk.callback.ExceptionListener;

public class UncaughtErrorReporter implements Thread.UncaughtExceptionHandler {

    public ExceptionListener listener;
    public static UncaughtErrorReporter instance = null;

    /**
     * A lazily created singleton whose listener is a single shared field, so a later setListener
     * replaces the earlier listener.
     */
    public static UncaughtErrorReporter getInstance() {
        if (instance == null) {
            synchronized (UncaughtErrorReporter.class) {
                if (instance == null) {
                    instance = new UncaughtErrorReporter();
                }
            }
        }
        return instance;
    }

    public void setListener(ExceptionListener listener) {
        this.listener = listener;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if (listener != null) {
            if (e instanceof WebException) {
                WebException exception = (WebException) e;
                listener.onException(exception);
            } else {
                listener.onException(SdkErrorCodes.defaultError
                        .setMsg(e.getMessage()));
            }
        } else {
            SdkLogger.error(e.getMessage());
        }
    }
}
