/*
 * Sends blocking form-encoded POST requests and hands the parsed JSON answer to a
 * ResponseCallback. sendRequest opens the connection, writes the body built by RequestParams,
 * stores the HTTP status in the callback's response object, reads the body with readAll from the
 * normal or error stream, and passes it to the callback as a JSONObject. ApiResponse is the shared
 * base of those response objects, and readResult fills its result fields from the answer. Every
 * failure is logged and reported as false rather than thrown, and the calling thread blocks until
 * the answer arrives or a timeout ends the request.
 */
package com.tallazo.security.network;

import android.util.Log;

import com.tallazo.security.common.DebugConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking HTTP client for the site's API. Every request is a form-encoded POST; the answer is a
 * JSON object.
 */
public class HttpClient {
    private static final String TAG = "3R_HttpClient";
    /**
     * Milliseconds, set separately as the connect timeout and the read timeout, so each applies on
     * its own.
     */
    private static final int TIMEOUT = 10000;

    /**
     * Common result of an API call: the HTTP status, the server's result code and message, and
     * whether the call succeeded.
     */
    public static class ApiResponse {
        /** HTTP status of the answer; 0 when no answer arrived. */
        public int statusCode;
        /** The server's result code ("result"); 0 means success. */
        public int errorCode;
        /** true when the server reported success. */
        public boolean success;
        /** The server's message ("result_message"). */
        public String message;

        public ApiResponse() {
        }

        /**
         * Reads the common result fields of an answer.
         */
        public void readResult(JSONObject json) {
            // A missing or non-numeric "result" gives -1, so an answer without a result code never
            // counts as success; only 0 does.
            errorCode = json.optInt("result", -1);
            // An absent key leaves message null, which showResponseError replaces with a general
            // text carrying the result code.
            message = json.optString("result_message", null);
            success = (errorCode == 0);
        }
    }

    /**
     * Sends a form-encoded POST and blocks until the answer arrived.
     *
     * @param url      Full address of the endpoint
     * @param params   Form parameters, may be null
     * @param token    Session token sent as the "X-Auth-Token" header, may be null
     * @param callback Receives the answer as a JSONObject; its response gets the HTTP status
     * @return true when the server answered with a JSON body
     */
    public static boolean sendRequest(String url, RequestParams params, String token,
                                      ResponseCallback<? extends ApiResponse> callback) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            if (token != null) {
                connection.setRequestProperty("X-Auth-Token", token);
            }

            // Null params send an empty body with a content length of 0; otherwise the encoded
            // form string becomes UTF-8 bytes, matching the charset declared in the Content-Type
            // header.
            byte[] body = (params == null ? "" : params.toString()).getBytes(StandardCharsets.UTF_8);
            // The exact length is fixed before the output stream is opened, so the body is
            // streamed without buffering; writing more or fewer bytes than body.length makes the
            // request fail.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            // getResponseCode sends the request and waits for the status line; when no answer
            // arrives it throws IOException, and statusCode keeps the value it had.
            int status = connection.getResponseCode();
            // The status is stored before the body is read or parsed, so a caller can tell an HTTP
            // error from a network failure even when false is returned.
            if (callback != null && callback.response != null) {
                callback.response.statusCode = status;
            }
            // Statuses of 400 and above carry their body on the error stream; getErrorStream can
            // return null, which is treated as an empty body.
            InputStream in = (status < 400) ? connection.getInputStream() : connection.getErrorStream();
            String text = (in == null) ? "" : readAll(in);
            if (DebugConfig.debugMode) {
                Log.v(TAG, url + " -> " + status + " " + text);
            }
            // An empty body counts as failure and the callback isn't called, so the response holds
            // only its status.
            if (text.isEmpty()) {
                return false;
            }
            // A body that is not a JSON object throws JSONException, and so does onResponse when
            // it rejects the data; both end in the catch below with false.
            JSONObject json = new JSONObject(text);
            if (callback != null) {
                callback.onResponse(json);
            }
            return true;
        } catch (IOException | JSONException e) {
            Log.w(TAG, "Request failed: " + url + " " + e);
            return false;
        } finally {
            // Runs on every path, the early return for an empty body included, so the connection
            // is always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Collects the whole stream in 4096-byte chunks until read signals the end, closes it, and
     * decodes the bytes as UTF-8 only once all are read, so a multi-byte character split across
     * two chunks stays intact.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, read);
        }
        in.close();
        return buffer.toString("UTF-8");
    }
}
