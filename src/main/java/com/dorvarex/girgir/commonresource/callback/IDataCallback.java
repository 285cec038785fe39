package com.dorvarex.girgir.commonresource.callback;

/**
 * The outcome of a data request: the data, the server's refusal with its code, or an error here.
 * Declared in Java so that its implementers may take the data as nullable or not.
 */
public interface IDataCallback<T> {
    void onDataLoaded(T data);

    void onDataNotAvailable(int error, String msg);

    default void onDataLoadFailed(Exception error) {
    }
}
