/*
 * Collects form parameters in insertion order and renders them in toString as an
 * application/x-www-form-urlencoded body, which HttpClient.sendRequest converts to UTF-8 and
 * sends.
 */
package com.tallazo.security.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form parameters of an API request, sent as application/x-www-form-urlencoded.
 */
public class RequestParams {
    /**
     * LinkedHashMap keeps keys in the order of their first put; putting a key again replaces its
     * value without moving it.
     */
    private final Map<String, String> values = new LinkedHashMap<>();

    public RequestParams() {
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(String key, int value) {
        values.put(key, String.valueOf(value));
    }

    /**
     * @return The parameters as a form-encoded string; null values are left out
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                // Null values are skipped and '&' goes only before a pair that is written, so a="x
                // y", b=null, c=2 gives "a=x+y&c=2".
                if (entry.getValue() == null) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this is not expected; it is
            // rethrown unchecked because toString can't declare the checked exception.
            throw new IllegalStateException(e);
        }
        return builder.toString();
    }
}
