/*
 * Starts the app through AppHost, keeping every logged line, and checks the launch: the splash
 * finishes, MainActivity loads the home page unpacked into its files directory, file-URL access
 * stays off for page scripts, and the bridge client holds the expected number of handlers.
 */
package com.ixbetia.wfiot;

import com.ixbetia.wfiot.thridpart.WVJBWebViewClient;
import com.ixbetia.wfiot.ui.MainActivity;
import com.ixbetia.wfiot.ui.widget.WFWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensMainActivityWithUnpackedHomePageAndEveryHandler() throws Exception {
        List<String> lines = new ArrayList<>();
        AppHost host = new AppHost(lines::add).start();

        MainActivity main = (MainActivity) host.top();
        File home = new File(main.getFilesDir(), "www/index.html");
        assertTrue(home.exists());
        assertEquals("file://" + home.getPath(), shadowOf(main.getWebView()).getLastLoadedUrl());
        // The whole log is the failure message, so a missing line shows what happened instead.
        assertTrue(lines.toString(), lines.contains("finish SplashActivity"));
        // The page's script may not read the app's files through file URLs.
        assertFalse(main.getWebView().getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(main.getWebView().getSettings().getAllowUniversalAccessFromFileURLs());

        // Reads the private messageHandlers map by reflection, from the WVJBWebViewClient behind
        // the WFWebView. The count of 88 must be updated whenever a handler is added or removed.
        Field handlers = WVJBWebViewClient.class.getDeclaredField("messageHandlers");
        handlers.setAccessible(true);
        Map<?, ?> registered = (Map<?, ?>) handlers.get(((WFWebView) main.getWebView()).getWFWebViewClient());
        assertEquals(88, registered.size());
    }
}
