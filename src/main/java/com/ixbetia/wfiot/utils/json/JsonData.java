/*
 * Wraps a fastjson object and gives lookups that return defaults when the wrapped object is null:
 * null for strings, 0, false, an empty wrapper, or an empty org.json object.
 */
package com.ixbetia.wfiot.utils.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import org.json.JSONException;

/**
 * Json数据封装
 */
public class JsonData implements Serializable {

    private JSONObject mJSONObject;

    public JsonData(JSONObject jsonObject) {
        this.mJSONObject = jsonObject;
    }

    public String getString(String key) {
        if (mJSONObject == null) return null;
        return mJSONObject.getString(key);
    }

    public Integer getInteger(String key) {
        if (mJSONObject == null) return 0;
        // A missing or null value under the key also yields 0 instead of null.
        return mJSONObject.getInteger(key) != null ? mJSONObject.getInteger(key) : 0;
    }

    public Boolean getBoolean(String key) {
        if (mJSONObject == null) return false;
        return mJSONObject.getBoolean(key) != null ? mJSONObject.getBoolean(key) : false;
    }

    public JsonData getObject(String key) {
        if (mJSONObject == null) return new JsonData(JSON.parseObject("{}"));
        // Unlike the null-wrapper case, a missing key here wraps null, and getters on that result
        // then return their defaults.
        return new JsonData(mJSONObject.getJSONObject(key));
    }

    public org.json.JSONObject toJSONObject() {
        if (mJSONObject == null) return new org.json.JSONObject();
        try {
            // Converts by serializing to text and reparsing with org.json; a parse failure yields
            // an empty object.
            return new org.json.JSONObject(mJSONObject.toJSONString());
        } catch (JSONException e) {
            return new org.json.JSONObject();
        }

    }

}
