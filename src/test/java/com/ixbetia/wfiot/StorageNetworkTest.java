/*
 * Robolectric tests of the bridge's storage, reload, language, HTTP, zip download, app update and
 * soft-AP methods, run against a local HttpServer on an ephemeral port that is started before each
 * test and stopped after it. The server logs every request in requests as "METHOD URI X-Kit body"
 * and answers from routes by path, falling back to 404 with an empty body. Setup also points the
 * static version url of HttpVersionParams at this server, and teardown restores the saved value
 * before stopping the server. Helpers build zips and hex MD5s, pick downloadZipHandle codes out of
 * the host log, and reach the ItemBridge memory cache by reflection.
 */
package com.ixbetia.wfiot;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import com.ixbetia.wfiot.model.jsbridge.ItemBridge;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StorageNetworkTest {
    private HttpServer server;
    private String base;
    /**
     * The static version url as it was before setup, restored in stop.
     */
    private Object versionUrl;
    /**
     * Path to {status code, body bytes}; tests add entries before or during a run.
     */
    private final Map<String, Object[]> routes = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A missing X-Kit header appears as "null", and an empty body leaves a trailing space,
            // as in "GET /api?q=1 k1 ".
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Kit") + " " + body);
            Object[] r = routes.getOrDefault(ex.getRequestURI().getPath(), new Object[] {404, new byte[0]});
            byte[] out = (byte[]) r[1];
            // Per HttpServer, -1 means no response body; 0 would mean chunked output of any
            // length.
            ex.sendResponseHeaders((int) r[0], out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The root page's version check asks this server (404: no update), never the vendor's.
        versionUrl = versionField().get(null);
        // The path /version has no route, so the check gets 404.
        versionField().set(null, base + "/version?");
    }

    @After
    public void stop() throws Exception {
        versionField().set(null, versionUrl);
        server.stop(0);
    }

    private static Field versionField() throws Exception {
        Field f = Class.forName("com.ixbetia.wfiot.persenter.HttpVersionParams").getDeclaredField("url");
        f.setAccessible(true);
        return f;
    }

    /**
     * Arguments alternate entry name and text; an odd count throws on the missing text. Closing
     * the stream writes the zip's central directory before the bytes are taken.
     */
    public static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Each byte becomes two lowercase hex digits, so a digest is 32 characters.
     */
    public static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * The raw answer serves as the failure message when the code differs.
     */
    private static void assertAnswer(int code, String body, String answer) throws Exception {
        JSONObject json = new JSONObject(answer);
        assertEquals(answer, code, json.getInt("code"));
        assertEquals(body, json.getString("body"));
    }

    /** The codes of the downloadZipHandle events since line from. */
    private static String codes(AppHost host, int from) throws Exception {
        StringBuilder codes = new StringBuilder();
        for (String line : host.lines(from)) {
            // The 23-character prefix "call downloadZipHandle " is cut off and the codes joined
            // with single spaces, e.g. "1001 1000".
            if (line.startsWith("call downloadZipHandle ")) {
                codes.append(codes.length() == 0 ? "" : " ").append(new JSONObject(line.substring(23)).getInt("code"));
            }
        }
        return codes.toString();
    }

    /**
     * mCache is static, so the map is read with a null owner and outlives a single host.
     */
    private static Map<?, ?> items() throws Exception {
        Field f = ItemBridge.class.getDeclaredField("mCache");
        f.setAccessible(true);
        return (Map<?, ?>) f.get(null);
    }

    /**
     * Resolves a path such as "www/old.js" under the app's files directory.
     */
    private static File files(String path) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
    }

    @Test
    public void itemsGoToMemoryAndCacheToFilesUntilCleared() throws Exception {
        AppHost host = new AppHost(line -> { }).start();
        assertEquals("null", host.call("setItem", "{\"user\":\"ann\",\"n\":2}"));
        assertEquals("ann", items().get("user"));
        // The number 2 is stored as the string "2".
        assertEquals("2", items().get("n"));

        // A value of more than 1 KB, with three-byte characters across the 1024-byte reads.
        String text = new String(new char[600]).replace("\0", "中");
        assertEquals("null", host.call("setCache", "{\"h5/cfg\":{\"t\":\"" + text + "\"}}"));
        // The key "h5/cfg" becomes a relative path under the cache directory.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "h5/cfg");
        assertTrue(cached.exists());
        // clearCache answers the stored text and deletes the file; a second clear answers "null".
        assertEquals("{\"t\":\"" + text + "\"}", host.call("clearCache", "{\"key\":\"h5/cfg\"}"));
        assertFalse(cached.exists());
        assertEquals("null", host.call("clearCache", "{\"key\":\"h5/cfg\"}"));
    }

    @Test
    public void wwwFilesAreSeenAndRemovedOnlyInsideWww() throws Exception {
        AppHost host = new AppHost(line -> { }).start();
        Context app = RuntimeEnvironment.getApplication();
        // index.html is expected in www once the host has started.
        assertEquals("true", host.call("isFileExist", "{\"path\":\"index.html\"}"));
        assertEquals("false", host.call("isFileExist", "{\"path\":\"none.html\"}"));

        Files.write(files("www/old.js").toPath(), new byte[] {1});
        Files.write(files("keep.txt").toPath(), new byte[] {1});
        assertEquals("true", host.call("removeFile", "{\"path\":\"old.js\"}"));
        assertFalse(files("www/old.js").exists());
        // A path escaping www with ".." is refused with false and the file stays.
        assertEquals("false", host.call("removeFile", "{\"path\":\"../keep.txt\"}"));
        assertTrue(files("keep.txt").exists());

        // Creates the database file so its deletion by clearWebViewCache can be observed.
        app.openOrCreateDatabase("webview.db", 0, null).close();
        assertEquals("null", host.call("clearWebViewCache", "{}"));
        assertFalse(app.getDatabasePath("webview.db").exists());
    }

    @Test
    public void reloadsRestartFromSplash() throws Exception {
        AppHost host = new AppHost(line -> { }).start();
        host.call("setItem", "{\"a\":\"1\"}");
        Files.write(files("www/stale.html").toPath(), new byte[] {1});
        int from = host.lines().size();
        // Reload goes through SplashActivity and ends on MainActivity with the stale file gone,
        // index.html back and the item cache empty.
        assertEquals("null", host.call("reload", "{}"));
        host.await("activity SplashActivity", from, 5000);
        host.await("finish SplashActivity", from, 10000);
        assertEquals("MainActivity", host.top().getClass().getSimpleName());
        assertFalse(files("www/stale.html").exists());
        assertTrue(files("www/index.html").exists());
        assertTrue(items().isEmpty());

        from = host.lines().size();
        assertEquals("null", host.call("appReload", "{}"));
        host.await("activity SplashActivity", from, 5000);
        host.await("finish SplashActivity", from, 10000);

        from = host.lines().size();
        // webViewReload only reloads the page, which must end in /www/index.html.
        host.send("webViewReload", "{}");
        assertTrue(host.await("page ", from, 5000).endsWith("/www/index.html"));
    }

    @Test
    public void setLanguageSavesAndRestartsOnlyWhenAsked() throws Exception {
        AppHost host = new AppHost(line -> { }).start();
        int from = host.lines().size();
        // reload 1 restarts through the splash, after which the top activity's locale is zh.
        assertEquals("null", host.call("setLanguage", "{\"lan\":\"zh\",\"reload\":1}"));
        host.await("finish SplashActivity", from, 10000);
        assertEquals("zh", host.top().getResources().getConfiguration().getLocales().get(0).getLanguage());

        from = host.lines().size();
        // With reload 0 no splash line may appear, but "en" is still saved in the "language"
        // preferences.
        assertEquals("null", host.call("setLanguage", "{\"lan\":\"en\",\"reload\":0}"));
        host.settle(300, 2000);
        assertFalse(host.lines(from).toString().contains("SplashActivity"));
        assertEquals("en", RuntimeEnvironment.getApplication().getSharedPreferences("language", 0).getString("language", null));
    }

    @Test
    public void httpRequestAnswersCodeAndBody() throws Exception {
        routes.put("/api", new Object[] {200, "pong".getBytes(StandardCharsets.UTF_8)});
        AppHost host = new AppHost(line -> { }).start();
        assertAnswer(200, "pong",
                host.call("http_request", "{\"method\":\"get\",\"url\":\"" + base + "/api?q=1\",\"headers\":{\"X-Kit\":\"k1\"}}"));
        assertTrue(requests.toString(), requests.contains("GET /api?q=1 k1 "));
        routes.put("/gone", new Object[] {404, "nope".getBytes(StandardCharsets.UTF_8)});
        assertAnswer(404, "nope", host.call("http_request", "{\"method\":\"GET\",\"url\":\"" + base + "/gone\"}"));
        // An unrouted path gives 404 with an empty body.
        assertAnswer(404, "", host.call("http_request", "{\"method\":\"GET\",\"url\":\"" + base + "/none\"}"));
        // PUT, and a request without url, are refused with code -1 and the error text, without a
        // request being made.
        assertAnswer(-1, "参数不合法", host.call("http_request", "{\"method\":\"PUT\",\"url\":\"" + base + "\"}"));
        assertAnswer(-1, "参数不合法", host.call("http_request", "{\"method\":\"GET\"}"));
        assertAnswer(200, "pong",
                host.call("http_request", "{\"method\":\"POST\",\"url\":\"" + base + "/api\",\"httpBody\":\"a=1\"}"));
        // No headers were given, so X-Kit is logged as null and the body a=1 arrives as sent.
        assertTrue(requests.toString(), requests.contains("POST /api null a=1"));
        String text = String.join("", Collections.nCopies(400, "中")); // 1200 bytes: a character spans byte 1024
        routes.put("/text", new Object[] {200, text.getBytes(StandardCharsets.UTF_8)});
        assertAnswer(200, text, host.call("http_request", "{\"method\":\"GET\",\"url\":\"" + base + "/text\"}"));
    }

    @Test
    public void downloadZipUnpacksIntoWwwWhenMd5Matches() throws Exception {
        // The good zip also holds an entry that climbs out of www with ".."; the test requires it
        // not to be written.
        byte[] good = zip("upd/new.html", "new", "../www2/evil.txt", "x");
        routes.put("/h5.zip", new Object[] {200, good});
        routes.put("/bad.zip", new Object[] {200, zip("bad.html", "b")});
        AppHost host = new AppHost(line -> { }).start();
        // Each suffix closes the url string early to add an md5 field. bad.zip carries the good
        // zip's MD5 and so mismatches, none.zip gets 404, and h5.zip's upper-case MD5 must still
        // match.
        String[][] calls = {{"/bad.zip\",\"md5\":\"" + md5(good), "1001 1000"}, {"/none.zip", "1000"},
                {"/h5.zip\",\"md5\":\"" + md5(good).toUpperCase(), "1001 1002 1003"}};
        for (String[] c : calls) {
            int from = host.lines().size();
            host.send("downloadZip", "{\"url\":\"" + base + c[0] + "\"}");
            // Waits for the final answer so every handle event is already in the log before the
            // codes are read.
            host.await("answer downloadZip ", from, 10000);
            assertEquals(c[0], c[1], codes(host, from));
        }
        assertFalse(files("www/bad.html").exists());
        assertEquals("new", new String(Files.readAllBytes(files("www/upd/new.html").toPath())));
        assertFalse(files("www2/evil.txt").exists());
    }

    /** The system installer: it asks the user to confirm, as a real device does for an app's own update. */
    @Implements(PackageInstaller.Session.class)
    public static class ConfirmingSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * commit only stores the status receiver, so the test can later report the installer's
         * outcome itself; volatile so a store from another thread is seen by the test.
         */
        static volatile IntentSender status;

        @Implementation
        protected void commit(IntentSender statusReceiver) {
            status = statusReceiver;
        }
    }

    @Test
    @Config(shadows = ConfirmingSession.class)
    public void downloadUpdateAppDownloadsAndOpensTheInstaller() throws Exception {
        // 20000 zero bytes stand in for the package body.
        routes.put("/app.apk", new Object[] {200, new byte[20000]});
        AppHost host = new AppHost(line -> { }).start();
        assertEquals("{\"msg\":\"url is null\"}", host.call("downloadUpdateApp", "{}"));

        int from = host.lines().size();
        assertEquals("null", host.call("downloadUpdateApp", "{\"url\":\"" + base + "/app.apk\"}"));
        assertEquals("{\"msg\":\"installing\"}", host.await("call appUpdateSuccessHandle ", from, 10000));
        // Progress reaches 100 before success is reported.
        assertTrue(host.lines().contains("call appUpdateProgressHandle {\"progress\":100}"));
        // Reports a pending user action with a confirm intent, as the installer does; the app must
        // start that intent.
        ConfirmingSession.status.sendIntent(host.top(), 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")), null, null);
        host.await("intent android.content.pm.action.CONFIRM_INSTALL", from, 5000);

        from = host.lines().size();
        host.send("downloadUpdateApp", "{\"url\":\"" + base + "/none.apk\"}");
        // An unrouted apk gets 404, and the failure callback contains the url.
        assertTrue(host.await("call appUpdateFailHandle ", from, 10000).contains("/none.apk"));
    }

    @Test
    public void softApConnectPostsTheFormAndAnswersFlag() throws Exception {
        routes.put("/config", new Object[] {204, new byte[0]});
        AppHost host = new AppHost(line -> { }).start();
        // The params are posted as a form in the order ssid, password, random; the 204 reply
        // without body counts as success.
        assertEquals("{\"flag\":true}", host.call("softAPConnect",
                "{\"path\":\"" + base + "/config\",\"params\":{\"ssid\":\"kit\",\"password\":\"12345678\",\"random\":7}}"));
        assertTrue(requests.toString(), requests.contains("POST /config null ssid=kit&password=12345678&random=7"));
        host.call("softAPConnect", "{\"path\":\"" + base + "/config\",\"params\":{\"ssid\":\"my kit&1\",\"password\":\"p+q=1\",\"random\":7}}");
        // Form encoding turns the space into +, & into %26, + into %2B and = into %3D.
        assertTrue(requests.toString(), requests.contains("POST /config null ssid=my+kit%261&password=p%2Bq%3D1&random=7"));
        // /other has no route, so the 404 gives flag false.
        assertEquals("{\"flag\":false}", host.call("softAPConnect",
                "{\"path\":\"" + base + "/other\",\"params\":{\"ssid\":\"kit\",\"password\":\"1\",\"random\":7}}"));
    }
}
