/*
 * Host stand-in, not part of the app: Robolectric's WebView runs no script. This shadow gives
 * each WebView a page that runs its scripts in Rhino: the scripts the app evaluates (the bridge
 * script the app injects, its messages), and the @JavascriptInterface objects the app adds. A
 * minimal window/console stands for the browser. The page side is then driven as the H5 page would drive it: call() sends a page call
 * through window.WebViewJavascriptBridge.callHandler. What the app sends into the page is told to
 * the listener: "call <handler> <data>" for each bridge call, "answer <handler> <data>" for each
 * answer to a page call, "eval <script> = <result>" for other scripts the app evaluates, and
 * "page <url>" for each page load.
 */
package host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    private static final String BROWSER = "var window = this;"
            + "var console = { log: function () { __host.log(Array.prototype.join.call(arguments, ' ')); } };";
    private static final String HOOK = "(function (b) { var f = b._handleMessageFromJava;"
            + " b._handleMessageFromJava = function (j) { var m = JSON.parse(j);"
            + " if (m.handlerName !== undefined) __host.call(m.handlerName, JSON.stringify(m.data === undefined ? null : m.data));"
            + " return f(j); }; window.__hooked = true; })(WebViewJavascriptBridge);";
    private static final String DISPATCH = "WebViewJavascriptBridge._handleMessageFromJava(";

    /** Where the page's lines go; set by the host. */
    public static Consumer<String> listener = line -> { };

    @RealObject
    private WebView view;
    private final Map<String, Object> interfaces = new LinkedHashMap<>();
    private ScriptableObject scope;
    private String injected;

    @Implementation
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        interfaces.put(name, object);
        if (scope != null) {
            bind(name, object);
        }
    }

    @Implementation
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        load(url);
    }

    @Implementation
    protected void reload() {
        super.reload();
        load(getUrl());
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        String result = run(script);
        if (scope != null && !script.startsWith(DISPATCH)) {
            if (!Boolean.TRUE.equals(scope.get("__hooked", scope)) && scope.has("WebViewJavascriptBridge", scope)) {
                injected = script;
                run(HOOK);
            } else if (!script.equals(injected)) {
                listener.accept("eval " + script + " = " + result);
            }
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(result));
        }
    }

    /** Sends a page call through the page's bridge, as the page's script does. */
    public void call(String handlerName, String dataJson) {
        String quoted = JSONObject.quote(handlerName);
        run("WebViewJavascriptBridge.callHandler(" + quoted + ", " + (dataJson == null ? "undefined" : dataJson)
                + ", function (r) { __host.answer(" + quoted + ", JSON.stringify(r === undefined ? null : r)); });");
    }

    /** Runs a script of the page's own, e.g. one that registers a page handler. */
    public String page(String script) {
        return run(script);
    }

    private void load(String url) {
        Context cx = Context.enter();
        try {
            cx.setLanguageVersion(Context.VERSION_ES6);
            scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "__host", hostObject());
            cx.evaluateString(scope, BROWSER, "browser", 1, null);
            for (Map.Entry<String, Object> entry : interfaces.entrySet()) {
                bind(entry.getKey(), entry.getValue());
            }
        } finally {
            Context.exit();
        }
        listener.accept("page " + url);
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null) {
                client.onPageStarted(view, url, null);
                client.onPageFinished(view, url);
            }
        });
    }

    private String run(String script) {
        if (scope == null) {
            return "null";
        }
        Context cx = Context.enter();
        try {
            cx.setLanguageVersion(Context.VERSION_ES6);
            Object result = cx.evaluateString(scope, script, "page", 1, null);
            if (result == null || result instanceof Undefined) {
                return "null";
            }
            Object json = NativeJSON.stringify(cx, scope, result, null, null);
            return json instanceof String ? (String) json : "null";
        } catch (RhinoException e) {
            listener.accept("script error " + e.getMessage());
            return "null";
        } finally {
            Context.exit();
        }
    }

    private void bind(String name, Object object) {
        NativeObject js = new NativeObject();
        for (Method method : object.getClass().getMethods()) {
            if (method.getAnnotation(JavascriptInterface.class) == null) {
                continue;
            }
            method.setAccessible(true);
            ScriptableObject.putProperty(js, method.getName(), new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    Object[] values = new Object[method.getParameterCount()];
                    for (int i = 0; i < values.length && i < args.length; i++) {
                        values[i] = Context.jsToJava(args[i], method.getParameterTypes()[i]);
                    }
                    try {
                        return Context.javaToJS(method.invoke(object, values), scope);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
        ScriptableObject.putProperty(scope, name, js);
    }

    private NativeObject hostObject() {
        NativeObject host = new NativeObject();
        ScriptableObject.putProperty(host, "log", line(args -> "console " + args[0]));
        ScriptableObject.putProperty(host, "call", line(args -> "call " + args[0] + " " + args[1]));
        ScriptableObject.putProperty(host, "answer", line(args -> "answer " + args[0] + " " + args[1]));
        return host;
    }

    private BaseFunction line(java.util.function.Function<Object[], String> text) {
        return new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                listener.accept(text.apply(args));
                return Undefined.instance;
            }
        };
    }
}
