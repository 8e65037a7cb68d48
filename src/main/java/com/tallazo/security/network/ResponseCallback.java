/*
 * Pairs a response object, fixed when the callback is built, with the code that fills it from a
 * JSON answer; HttpClient.sendRequest writes the HTTP status into response before it calls
 * onResponse.
 */
package com.tallazo.security.network;

import org.json.JSONException;

/**
 * Receives the JSON answer of {@link HttpClient#sendRequest} and fills the response object it
 * was built with.
 *
 * @param <T> Type of the object to fill
 */
public abstract class ResponseCallback<T> {
    /** The object that the answer is written into. */
    public final T response;

    public ResponseCallback(T response) {
        this.response = response;
    }

    /**
     * @param data The answer, a JSONObject
     */
    public abstract void onResponse(Object data) throws JSONException;
}
