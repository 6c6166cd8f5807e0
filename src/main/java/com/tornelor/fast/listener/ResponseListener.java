package com.tornelor.fast.listener;

/**
 * Hears the outcome of a ConnectionSender request on the main thread; each method does nothing
 * unless overridden.
 */
public abstract class ResponseListener {

    public void onBytes(byte[] responseArray) {
    }

    public void onResponse(String code, String response) {
    }

    /**
     * On success result holds the answer and error is null. On failure result is null.
     */
    public void onCompleted(String result, String error) {
    }
}
