package com.ixbetia.wfiot.thridpart;

import com.ixbetia.wfiot.model.WFWebViewClient;
import com.ixbetia.wfiot.model.WiFiInfo;
import com.ixbetia.wfiot.ui.MainActivity;
import com.ixbetia.wfiot.ui.widget.WFWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.AppHost;
import kotlin.Unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private AppHost host;
    private MainActivity main;
    private WFWebViewClient client;
    private final List<Object> received = new ArrayList<>();
    private Object reply;

    @Before
    public void start() throws Exception {
        host = new AppHost(line -> { }).start();
        main = (MainActivity) host.top();
        client = ((WFWebView) main.getWebView()).getWFWebViewClient();
        client.registerHandler("probe", (data, callback) -> {
            received.add(data);
            callback.callback(reply);
        });
    }

    @Test
    public void pageCallReachesItsHandlerAndItsAnswerAndALaterEventComeBack() throws Exception {
        reply = "done";
        assertEquals("\"done\"", host.call("probe", "{\"a\":[1,{\"b\":true}],\"s\":\"x\"}"));
        JSONObject data = (JSONObject) received.get(0);
        assertEquals("x", data.getString("s"));
        assertEquals("[1,{\"b\":true}]", data.getJSONArray("a").toString());
        int from = host.lines().size();
        main.callJavaScriptFunction("later", new JSONObject().put("n", 2));
        assertEquals("{\"n\":2}", host.await("call later ", from, 3000));
    }

    @Test
    public void callWithoutDataReachesItsHandlerAsAnEmptyObject() {
        host.call("probe", null);
        host.page().page("WebViewJavascriptBridge.callHandler('probe', function (r) { })");
        host.settle(100, 2000);
        assertEquals(2, received.size());
        for (Object data : received) {
            assertTrue(data instanceof JSONObject);
            assertEquals(0, ((JSONObject) data).length());
        }
    }

    @Test
    public void valuesReachThePageAsJsonOfTheSameShape() throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("k", Arrays.asList(1, "two"));
        reply = new JSONObject().put("map", map).put("list", Arrays.asList(true, Collections.singletonMap("x", 1)))
                .put("array", new int[] {3, 4});
        assertEquals("{\"map\":{\"k\":[1,\"two\"]},\"list\":[true,{\"x\":1}],\"array\":[3,4]}", host.call("probe", "{}"));
        int from = host.lines().size();
        main.callJavaScriptFunction("event", Collections.singletonList(new WiFiInfo("kit", "00:11", 2412, -40)));
        JSONObject ap = new JSONObject(host.await("call event ", from, 3000).replaceAll("^\\[|\\]$", ""));
        assertEquals("kit", ap.getString("ssid"));
        assertEquals(2412, ap.getInt("frequency"));
    }

    @Test
    public void pageAnswerComesBackToTheAppsCallback() throws Exception {
        host.page().page("WebViewJavascriptBridge.registerHandler('ask', function (d, cb) { cb(d.v) })");
        List<Object> got = new ArrayList<>();
        main.callJavaScriptFunction("ask", new JSONObject().put("v", true), b -> got.add(b) ? Unit.INSTANCE : Unit.INSTANCE);
        main.callJavaScriptFunction("ask", new JSONObject().put("v", "true"), b -> got.add(b) ? Unit.INSTANCE : Unit.INSTANCE);
        client.callJavaScriptFunction("ask", new JSONObject().put("v", new JSONObject().put("n", 1)), got::add);
        host.settle(100, 2000);
        assertEquals(3, got.size());
        assertEquals(true, got.get(0));
        assertEquals(false, got.get(1));
        assertEquals("{\"n\":1}", got.get(2).toString());
    }
}
