/*
 * Runs a two-way JSON message channel between native code and a WebView page. Native calls go
 * through callHandler, which builds messages and holds them in startupMessages until the first
 * onPageFinished has injected the bridge script; after that, messages go straight to the page.
 * Page messages arrive on a WebView background thread and are moved to the main looper, so
 * handlers run there. Answers are matched by id: responseCallbacks keeps native callbacks waiting
 * for the page, and each page callbackId gets a callback that queues a response message.
 */
package com.ixbetia.wfiot.thridpart;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.ixbetia.wfiot.utils.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Native side of the JS bridge. The page side is the asset {@value #SCRIPT_ASSET}, injected when
 * a page has loaded; it gives the page window.WebViewJavascriptBridge with registerHandler,
 * callHandler and _getRegisterHandler.
 * Page to native: the script hands each message as JSON to the interface {@value #INTERFACE}.
 * Native to page: messages go to WebViewJavascriptBridge._handleMessageFromJava(json).
 * A message is {handlerName?, data?, callbackId?} or, as an answer, {responseId, responseData}.
 */
public class WVJBWebViewClient extends WebViewClient {
    private static final String TAG = "WVJBWebViewClient";
    private static final String INTERFACE = "WVJBInterface";
    private static final String SCRIPT_ASSET = "WebViewJavascriptBridge.js";

    public interface WVJBHandler {
        void request(Object data, WVJBResponseCallback callback);
    }

    public interface WVJBResponseCallback {
        void callback(Object data);
    }

    public interface JavascriptCallback {
        void onReceiveValue(String value);
    }

    protected final WebView webView;
    private final WVJBHandler messageHandler;
    private final Map<String, WVJBHandler> messageHandlers = new HashMap<>();
    private final Map<String, WVJBResponseCallback> responseCallbacks = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Messages for the page wait here until the bridge script is in the page.
    private List<JSONObject> startupMessages = new ArrayList<>();
    private long uniqueId = 0;

    /**
     * The interface is only visible to pages loaded after addJavascriptInterface, so the client
     * must be built before the first page loads.
     */
    public WVJBWebViewClient(WebView webView, WVJBHandler messageHandler) {
        this.webView = webView;
        this.messageHandler = messageHandler;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new BridgeInterface(), INTERFACE);
    }

    public void registerHandler(String handlerName, WVJBHandler handler) {
        messageHandlers.put(handlerName, handler);
    }

    public void callHandler(String handlerName, Object data) {
        callHandler(handlerName, data, null);
    }

    public void callHandler(String handlerName, Object data, WVJBResponseCallback responseCallback) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            message.put("data", toJson(data));
            if (responseCallback != null) {
                // Ids count up from 1 per client, e.g. the first call with a callback gets
                // java_cb_1; the entry stays until the page answers with that responseId.
                String callbackId = "java_cb_" + (++uniqueId);
                responseCallbacks.put(callbackId, responseCallback);
                message.put("callbackId", callbackId);
            }
        } catch (JSONException e) {
            Logger.c(TAG, e);
            return;
        }
        queueMessage(message);
    }

    public void executeJavascript(final String script, final JavascriptCallback callback) {
        // WebView must be used on its UI thread, so calls from other threads are reposted to the
        // main looper and run later, in the order they were posted.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    executeJavascript(script, callback);
                }
            });
            return;
        }
        // WebView's ValueCallback receives the script result as a JSON string and hands it to the
        // JavascriptCallback; without a callback the result is dropped.
        webView.evaluateJavascript(script, callback == null ? null : new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                callback.onReceiveValue(value);
            }
        });
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The script is injected after every page load, since a newly loaded page starts without
        // it.
        try (InputStream in = view.getContext().getAssets().open(SCRIPT_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // read returns -1 at the end of the stream; the text is decoded as UTF-8 only after
            // the whole asset is read, so multi-byte characters split across chunks stay intact.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            executeJavascript(out.toString("UTF-8"), null);
        } catch (IOException e) {
            Logger.c(TAG, e);
            // If the asset cannot be read, queued messages stay queued and get another chance on
            // the next page load.
            return;
        }
        // Only the first successful load flushes the queue; startupMessages is set to null first,
        // so later messages are dispatched at once, and the queued ones go out in their original
        // order.
        if (startupMessages != null) {
            List<JSONObject> messages = startupMessages;
            startupMessages = null;
            for (JSONObject message : messages) {
                dispatchMessage(message);
            }
        }
    }

    private void queueMessage(JSONObject message) {
        if (startupMessages != null) {
            startupMessages.add(message);
        } else {
            dispatchMessage(message);
        }
    }

    private void dispatchMessage(JSONObject message) {
        // quote turns the JSON text into a JavaScript string literal, e.g. {"a":1} is passed as
        // "{\"a\":1}", and the page parses it.
        executeJavascript("WebViewJavascriptBridge._handleMessageFromJava(" + JSONObject.quote(message.toString()) + ");", null);
    }

    private void processMessage(String messageJson) {
        try {
            JSONObject message = new JSONObject(messageJson);
            if (message.has("responseId")) {
                // remove makes each answer fire its callback once; a second answer with the same
                // id, or an answer for an unknown id, is dropped.
                WVJBResponseCallback callback = responseCallbacks.remove(message.getString("responseId"));
                if (callback != null) {
                    Object data = message.opt("responseData");
                    callback.callback(data == JSONObject.NULL ? null : data);
                }
                return;
            }
            WVJBResponseCallback responseCallback = null;
            if (message.has("callbackId")) {
                final String callbackId = message.getString("callbackId");
                // The handler answers the page by calling this, which sends {responseId,
                // responseData} with the page's own callbackId; without a callbackId the handler
                // gets null and cannot answer.
                responseCallback = new WVJBResponseCallback() {
                    @Override
                    public void callback(Object data) {
                        JSONObject response = new JSONObject();
                        try {
                            response.put("responseId", callbackId);
                            response.put("responseData", toJson(data));
                        } catch (JSONException e) {
                            Logger.c(TAG, e);
                            return;
                        }
                        queueMessage(response);
                    }
                };
            }
            // A message with handlerName goes to the handler registered under that name; one
            // without goes to the constructor's default handler. An unregistered name, or a
            // missing default, is logged and the message is dropped.
            WVJBHandler handler = message.has("handlerName")
                    ? messageHandlers.get(message.getString("handlerName")) : messageHandler;
            if (handler == null) {
                Logger.e(TAG, "no handler for " + message.optString("handlerName"));
                return;
            }
            // A call without data reaches its handler as an empty object.
            Object data = message.opt("data");
            handler.request(data == null || data == JSONObject.NULL ? new JSONObject() : data, responseCallback);
        } catch (Exception e) {
            // Malformed JSON and exceptions thrown by a handler are both caught here and only
            // logged.
            Logger.c(TAG, "message failed: " + messageJson, e);
        }
    }

    /**
     * The value as org.json values of the same shape, so that it reaches the page as JSON: maps,
     * lists and arrays (also inside a JSONObject or JSONArray) become objects and arrays, and
     * other objects go through fastjson.
     */
    private static Object toJson(Object value) throws JSONException {
        // Java null and JSONObject.NULL both become JSONObject.NULL, so the key still reaches the
        // page as JSON null; org.json's put would remove it for a Java null.
        if (value == null || value == JSONObject.NULL) {
            return JSONObject.NULL;
        }
        if (value instanceof JSONObject) {
            JSONObject source = (JSONObject) value;
            JSONObject result = new JSONObject();
            // Containers are copied with every value converted, e.g. a JSONObject holding a Java
            // List becomes one holding a JSONArray.
            for (java.util.Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                String key = keys.next();
                result.put(key, toJson(source.get(key)));
            }
            return result;
        }
        if (value instanceof JSONArray) {
            JSONArray source = (JSONArray) value;
            JSONArray result = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                result.put(toJson(source.get(i)));
            }
            return result;
        }
        if (value instanceof Map) {
            JSONObject result = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                result.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return result;
        }
        if (value instanceof Collection) {
            JSONArray result = new JSONArray();
            for (Object item : (Collection<?>) value) {
                result.put(toJson(item));
            }
            return result;
        }
        // Arrays are read through reflection so primitive arrays work too, e.g. int[]{1, 2}
        // becomes [1,2].
        if (value.getClass().isArray()) {
            JSONArray result = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                result.put(toJson(Array.get(value, i)));
            }
            return result;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character) {
            return value;
        }
        // fastjson's JSONObject and JSONArray implement Map and List, so converted beans finish in
        // those branches; a value that fastjson returns unchanged is sent as its String.valueOf
        // text, which also keeps the recursion from looping.
        Object json = JSON.toJSON(value);
        return json == value ? String.valueOf(value) : toJson(json);
    }

    private class BridgeInterface {
        @JavascriptInterface
        public void send(final String messageJson) {
            // Posting to the main looper keeps the maps and handlers on one thread and processes
            // page messages in the order they arrived.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    processMessage(messageJson);
                }
            });
        }
    }
}
