/*
 * Receives one asynchronous outcome: a value of type T on success, or an Exception.
 */
package com.beldedor.ads.request.callback;

public interface Callback<T> {

    void onSuccess(T result);

    void onFailed(Exception e);
}
