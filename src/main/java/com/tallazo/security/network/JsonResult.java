/*
 * Wraps a JSONObject for reading required fields: getInt and getString throw JSONException when a
 * key is missing or its value can't be converted.
 */
package com.tallazo.security.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read access to the fields of an API answer.
 */
public class JsonResult {
    private final JSONObject json;

    public JsonResult(JSONObject json) {
        this.json = json;
    }

    public int getInt(String key) throws JSONException {
        return json.getInt(key);
    }

    public String getString(String key) throws JSONException {
        return json.getString(key);
    }
}
