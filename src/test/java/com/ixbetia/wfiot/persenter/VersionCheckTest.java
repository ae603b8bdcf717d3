/*
 * Tests the version check against a local HttpServer. The server returns `answer` at /version and
 * `zip` at /h5.zip, gives 404 for any other path and records every request URI.
 * HttpVersionParams.url is pointed at the server before each test and restored after it. One test
 * checks that the silent update at startup is downloaded, unpacked under files/www and requested
 * only once. The other checks that each malformed or failing answer reports notFound exactly once
 * and unpacks nothing.
 */
package com.ixbetia.wfiot.persenter;

import com.ixbetia.wfiot.StorageNetworkTest;
import com.ixbetia.wfiot.ui.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
    private HttpServer server;
    private String base;
    private String defaultUrl;
    /**
     * answer and zip are volatile because the server's thread reads what the test thread writes.
     * requests is a copy-on-write list for the same reason.
     */
    private volatile String answer = "{}";
    private volatile byte[] zip = new byte[0];
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Before
    public void serve() throws Exception {
        // Port 0 picks a free port, read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.add(ex.getRequestURI().toString());
            byte[] out = ex.getRequestURI().getPath().equals("/version") ? answer.getBytes(StandardCharsets.UTF_8)
                    : ex.getRequestURI().getPath().equals("/h5.zip") ? zip : null;
            // A length of -1 sends no body, so an empty answer, an empty zip or a 404 all go out
            // without one.
            ex.sendResponseHeaders(out == null ? 404 : 200, out == null || out.length == 0 ? -1 : out.length);
            if (out != null) {
                ex.getResponseBody().write(out);
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        defaultUrl = HttpVersionParams.url;
        HttpVersionParams.url = base + "/version?";
    }

    @After
    public void stop() {
        HttpVersionParams.url = defaultUrl;
        server.stop(0);
    }

    private String silent(String zipPath, String md5) {
        // Builds a SILENT answer with no app update, naming a zip path on this server and its
        // expected MD5.
        return "{\"data\":{\"isAppNeedUpdate\":false,\"type\":\"SILENT\",\"zipUrl\":\"" + base + zipPath + "\",\"zipMd5\":\"" + md5 + "\"}}";
    }

    private static boolean logged(String msg) {
        // Matches an exact message under the app's log tag.
        return ShadowLog.getLogsForTag("IxbeTia").stream().anyMatch(item -> item.msg.equals(msg));
    }

    @Test
    public void rootPageAppliesTheSilentUpdateOnceAtStart() throws Exception {
        zip = StorageNetworkTest.zip("v2/app.js", "v2");
        // The MD5 is taken from the served zip, so the check passes and the update is applied.
        answer = silent("/h5.zip", StorageNetworkTest.md5(zip));
        AppHost host = new AppHost(line -> { }).start();
        // Polls up to 10 s for the completion log.
        for (long end = System.currentTimeMillis() + 10000; !logged("H5更新完成") && System.currentTimeMillis() < end; ) {
            host.settle(20, 100);
        }
        assertTrue(logged("H5更新进度:100.0"));
        assertTrue(logged("H5更新完成"));
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "www/v2/app.js").exists());
        // The first request carries h5Ver 1.0.0, an appVer, a mode of dev or prod, and platform
        // android.
        assertTrue(requests.toString(), requests.get(0).matches("/version\\?h5Ver=1\\.0\\.0&appVer=.+&mode=(dev|prod)&platform=android"));

        int from = host.lines().size();
        host.call("pushViewController", "{\"url\":\"index.html\",\"id\":\"p2\",\"params\":{}}");
        host.await("activity MainActivity", from, 5000);
        host.settle(500, 3000);
        // Opening another page does not make a second /version request.
        assertEquals(requests.toString(), 1, requests.stream().filter(r -> r.startsWith("/version")).count());
    }

    @Test
    public void everyOtherAnswerReportsNotFoundOnce() throws Exception {
        AppHost host = new AppHost(line -> { }).start();
        MainActivity main = (MainActivity) host.top();
        zip = StorageNetworkTest.zip("bad.js", "x");
        // Each answer is expected to report notFound: an empty body, an app update, an MD5
        // mismatch, a 404 zip and a JSON array.
        String[] answers = {
                "",
                "{\"data\":{\"isAppNeedUpdate\":true,\"type\":\"SILENT\"}}",
                silent("/h5.zip", "0123456789abcdef0123456789abcdef"),
                silent("/missing.zip", StorageNetworkTest.md5(zip)),
                "[1]",
        };
        for (String a : answers) {
            answer = a;
            List<String> reports = new CopyOnWriteArrayList<>();
            VersionCheck.check(main, new VersionCheckAdapter() {
                public void completion() { reports.add("completion"); }
                public void progress(float percentage) { }
                public void notFound() { reports.add("notFound"); }
            });
            // Waits for a first report, then settles 300 ms more so a second report would show up
            // and fail the assertion.
            for (long end = System.currentTimeMillis() + 5000; reports.isEmpty() && System.currentTimeMillis() < end; ) {
                host.settle(20, 100);
            }
            host.settle(300, 1000);
            assertEquals(a, "[notFound]", reports.toString());
        }
        // No answer ever unpacked the served zip.
        assertFalse(new File(main.getFilesDir(), "www/bad.js").exists());
    }
}
