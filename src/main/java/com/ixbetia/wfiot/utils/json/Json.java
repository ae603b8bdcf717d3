/*
 * Wraps fastjson parsing so malformed input is logged and replaced by an empty result instead of a
 * thrown JSONException. Object parses fall back to parsing "{}", array parses fall back to "[]",
 * and the single-argument variant wraps its result in JsonData. loadStringFromJsonFile reads a
 * whole file as UTF-8 and returns the re-serialized value found under its "m" key.
 */
package com.ixbetia.wfiot.utils.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.TypeReference;
import com.ixbetia.wfiot.utils.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class Json {

    private static final String TAG = "Json-util";

    public static JsonData parseObject(String json) {
        try {
            return new JsonData(JSON.parseObject(json));
        } catch (JSONException e) {
            Logger.c(TAG, e.toString(), e);
            // This fallback lets callers use the result on bad input, e.g. parseObject("{x") gives
            // an empty JsonData instead of throwing.
            return new JsonData(JSON.parseObject("{}"));
        }
    }

    public static <T> T parseObject(String json, Class<T> clazz) {
        try {
            return JSON.parseObject(json, clazz);
        } catch (JSONException e) {
            Logger.c(TAG, e.toString(), e);
            // Parsing "{}" into clazz gives an instance with none of its fields taken from the bad
            // input.
            return JSON.parseObject("{}", clazz);
        }
    }

    public static <T> T parseObject(String json, TypeReference<T> type) {
        try {
            return JSON.parseObject(json, type);
        } catch (JSONException e) {
            Logger.c(TAG, e.toString(), e);
            return JSON.parseObject("{}", type);
        }
    }

    public static String toJSONString(Object object) {
        return JSON.toJSONString(object);
    }

    public static <T> List<T> parseArray(String json, Class<T> clazz) {
        try {
            return JSON.parseArray(json, clazz);
        } catch (JSONException e) {
            Logger.c(TAG, e.toString(), e);
            return JSON.parseArray("[]", clazz);
        }
    }

    /**
     * 不考虑大数据的情况
     */
    public static String loadStringFromJsonFile(File jsonFile) throws IOException {
        // The buffer holds the whole file at once and is filled by a single read call.
        byte[] buffer = new byte[(int) jsonFile.length()];
        FileInputStream fileInputStream = new FileInputStream(jsonFile);
        fileInputStream.read(buffer);
        fileInputStream.close();
        String json = new String(buffer, "UTF-8");
        try {
            // Only the "m" member is returned, re-serialized as text, e.g. {"m":{"a":1}} yields
            // {"a":1}.
            return JSON.toJSONString(JSON.parseObject(json).get("m"));
        } catch (JSONException e) {
            Logger.c(TAG, e.toString(), e);
            // A parse failure surfaces as IOException, so callers handle a single exception type
            // for both unreadable and malformed files.
            throw new IOException("不是正常的json");

        }
    }
}
