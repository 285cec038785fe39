package com.dorvarex.girgir.service.request;

/**
 * What ServiceRequest.Callback does with an answer. Declared in Java so that its implementers may
 * take the result and the error as nullable or not.
 */
public interface ServiceCallback<T> {
    /** The answer, decoded into a new T. */
    void onSuccess(T result);

    /** The server failed the request with [code]. */
    default void onFail(int code, String error) {
    }

    /** The request failed on this side: no service, or an answer that does not parse. */
    default void onError(Exception error) {
    }
}
