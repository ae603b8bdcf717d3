/*
 * Robolectric tests that drive the app through a fresh AppHost per test. They call page handlers
 * by name with JSON, let the host settle or await a line, then assert on the prefixed lines it
 * logs: "call …" for events sent to pages, "intent …", "dialog …", "finish …" and "activity …".
 * Before an action, a test notes the current line count so that since and events see only what
 * followed. The tests cover the page stack, lifecycle and back-key events, broadcasts sent to
 * every living page, the first-run privacy dialog, permission requests at start, the file chooser,
 * screen and status-bar handlers, and system settings pages.
 */
package com.ixbetia.wfiot;

import android.Manifest;
import android.app.*;
import android.bluetooth.BluetoothAdapter;
import android.content.*;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.*;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.*;
import android.webkit.*;
import android.widget.TextView;

import com.ixbetia.wfiot.ui.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.*;
import java.util.stream.Collectors;

import host.AppHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppPagesTest {
    /**
     * The shared Robolectric application, used for system services, permission shadows, broadcasts
     * and started-activity checks.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;

    @Before
    public void start() throws Exception {
        // The line consumer discards output; assertions read the host's own line list instead.
        host = new AppHost(line -> { }).start();
    }

    private MainActivity main() {
        return (MainActivity) host.top();
    }

    /**
     * Filters the host's lines from index from onward by prefix. A test takes from just before an
     * action, so earlier events don't count.
     */
    private List<String> since(int from, String prefix) {
        return host.lines(from).stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }

    /** Opens a page through the page handler and gives it. */
    private MainActivity open(String handler, String id) {
        // The reply must contain the expected text. The params n:[1,2] are checked again through
        // the convertParams event. After settling, the new top activity must carry the requested
        // page id.
        assertTrue(host.call(handler, "{\"url\":\"index.html\",\"id\":\"" + id + "\",\"params\":{\"n\":[1,2]}}").contains("执行成功"));
        host.settle(100, 3000);
        assertEquals(id, main().getPageId());
        return main();
    }

    @Test
    public void lifecycleEventsOnPagesAndWhenTheAppLeavesAndComesBack() throws Exception {
        // Right after start, the root page has logged no viewDidAppear.
        assertTrue(since(0, "call viewDidAppear").isEmpty());
        int from = host.lines().size();
        open("pushViewController", "p1");
        // Pushing a page hides the root exactly once, and the app stays in front, so there is no
        // actionType 2.
        assertEquals(1, since(from, "call viewDidDisappear null").size());
        assertTrue(since(from, "call applicationPerformAction {\"actionType\":2}").isEmpty());
        from = host.lines().size();
        host.call("popViewController", "{}");
        // Popping p1 makes the root visible again.
        host.await("call viewDidAppear null", from, 3000);

        from = host.lines().size();
        host.home();
        host.settle(100, 2000);
        // Going home sends viewDidDisappear before actionType 2.
        assertEquals(Arrays.asList("call viewDidDisappear null", "call applicationPerformAction {\"actionType\":2}"), since(from, "call "));
        from = host.lines().size();
        host.reopen();
        host.settle(100, 2000);
        // Coming back reverses that order: actionType 3 comes first, then viewDidAppear.
        assertEquals(Arrays.asList("call applicationPerformAction {\"actionType\":3}", "call viewDidAppear null"), since(from, "call "));
    }

    @Test
    public void backKeyGoesToThePageThenPopsThenAsksToExit() {
        MainActivity page = open("pushViewController", "p1");
        int from = host.lines().size();
        // Back first asks the page's goBack handler. A true answer keeps the same activity alive.
        host.page().page("WebViewJavascriptBridge.registerHandler('goBack', function (d, cb) { cb(true) })");
        host.back();
        host.await("call goBack null", from, 3000);
        host.settle(100, 2000);
        assertSame(page, main());
        assertFalse(page.isFinishing());
        // A false answer lets back finish the pushed page, leaving the root, whose id is
        // "unknow-page".
        host.page().page("WebViewJavascriptBridge.registerHandler('goBack', function (d, cb) { cb(false) })");
        host.back();
        host.await("finish MainActivity", from, 3000);
        assertEquals("unknow-page", main().getPageId());
        // On the root, back shows the exit confirmation dialog instead of finishing.
        host.back();
        host.await("dialog " + main().getString(R.string.sure_to_exit), from, 3000);
        assertFalse(main().isFinishing());
    }

    private List<JSONObject> events(String name, int from) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (String line : since(from, "call " + name + " ")) {
            // Skips "call ", which is 5 characters, plus the name and one space. For
            // "networkStatusDidChanged", at 23 characters, the JSON starts at index 29.
            events.add(new JSONObject(line.substring(name.length() + 6)));
        }
        return events;
    }

    @Test
    public void networkAndBluetoothEventsGoToEveryLivingPage() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is in place before p1 opens, so both living pages report
        // status 1.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        open("pushViewController", "p1");
        int from = host.lines().size();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        host.settle(100, 2000);
        List<JSONObject> net = events("networkStatusDidChanged", from);
        List<JSONObject> bt = events("bluetoothStatusDidChanged", from);
        // Two pages are alive, the root and p1, so each broadcast yields two events.
        assertEquals(2, net.size());
        assertEquals(1, net.get(1).getInt("status"));
        assertEquals(2, bt.size());
        assertEquals(5, bt.get(1).getInt("powerStatus"));
        assertEquals(1, bt.get(1).getInt("authStatus"));

        host.call("popViewController", "{}");
        host.settle(100, 2000);
        // After the pop only the root lives, so one event each. No network gives status 0, and a
        // denied BLUETOOTH permission gives authStatus 0 and powerStatus 3.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH);
        from = host.lines().size();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        host.settle(100, 2000);
        net = events("networkStatusDidChanged", from);
        bt = events("bluetoothStatusDidChanged", from);
        assertEquals(1, net.size());
        assertEquals(0, net.get(0).getInt("status"));
        assertEquals(1, bt.size());
        assertEquals(3, bt.get(0).getInt("powerStatus"));
        assertEquals(0, bt.get(0).getInt("authStatus"));
    }

    @Test
    public void privacyDialogOnFirstRunExitClosesLinksOpenEnterKeepsItAway() {
        host.await("dialog PrivacyDialog", 0, 1000);
        // Exiting the dialog finishes MainActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_exit).performClick();
        host.await("finish MainActivity", 0, 3000);

        // A fresh start after exiting shows the dialog again.
        host = new AppHost(line -> { }).start();
        host.await("dialog PrivacyDialog", 0, 1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView tips = dialog.findViewById(R.id.tv_privacy_tips);
        Spanned text = (Spanned) tips.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Sorted by span start, so links[0] is the first link in the text. It must cover
        // privacy_tips_key1 and open TermsActivity; the second opens PrivacyPolicyActivity.
        Arrays.sort(links, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        assertEquals(2, links.length);
        assertEquals(app.getString(R.string.privacy_tips_key1),
                text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(tips);
        host.await("activity TermsActivity", 0, 3000);
        links[1].onClick(tips);
        host.await("activity PrivacyPolicyActivity", 0, 3000);
        // Enter dismisses the dialog.
        dialog.findViewById(R.id.btn_enter).performClick();
        assertFalse(dialog.isShowing());

        // After the dialog was accepted, a new start shows no dialog and lands on MainActivity.
        host = new AppHost(line -> { }).start();
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(since(0, "dialog").isEmpty());
    }

    /** The next activity the app started, past the permission requests. */
    private String started() {
        Intent intent;
        // The loop has no body: the condition drops intents without a component and stops at the
        // first with one, or at null when none are left.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null && intent.getComponent() == null) { }
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void permissionsAskedOnlyWhenMissingAndTheStartGoesOnAfterTheAnswer() {
        String[] missing = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        // Only the two denied permissions may be requested, and nothing may start until the answer
        // comes.
        shadowOf(app).denyPermissions(missing);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(splash.get()).getLastRequestedPermission();
        assertArrayEquals(missing, request.requestedPermissions);
        assertNull(started());
        // Even when both are denied, the splash goes on to MainActivity and finishes.
        splash.get().onRequestPermissionsResult(request.requestCode, missing,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(MainActivity.class.getName(), started());
        assertTrue(splash.get().isFinishing());

        // When both are granted, no request is made and MainActivity starts at once.
        shadowOf(app).grantPermissions(missing);
        splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertNull(shadowOf(splash.get()).getLastRequestedPermission());
        assertEquals(MainActivity.class.getName(), started());
    }

    @Test
    public void fileChooserOpensTheImageChooserAndAnswersPickedUrisOrNull() {
        MainActivity main = main();
        WebView view = main.getWebView();
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        // Asks for one image. createIntent returns null, and the assertions below expect the app's
        // own chooser wrapping ACTION_GET_CONTENT.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        // Each callback appends its answer, so the three rounds are checked in order at the end.
        List<Uri[]> answers = new ArrayList<>();
        Uri a = Uri.parse("content://media/external/images/media/7");
        Uri b = Uri.parse("content://media/external/images/media/8");

        // True means the client took the callback and will answer it.
        assertTrue(chrome.onShowFileChooser(view, answers::add, params));
        Intent chooser = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());
        int from = host.lines().size();
        host.pump();
        assertEquals(1, since(from, "intent " + Intent.ACTION_CHOOSER).size());
        // A single pick arrives as the result's data.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(a));

        chrome.onShowFileChooser(view, answers::add, params);
        Intent two = new Intent();
        // A multiple pick arrives as ClipData with two items.
        two.setClipData(ClipData.newRawUri(null, a));
        two.getClipData().addItem(new ClipData.Item(b));
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, two);

        chrome.onShowFileChooser(view, answers::add, params);
        // Cancelling must answer null, not an empty array.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_CANCELED, null);

        assertEquals(3, answers.size());
        assertArrayEquals(new Uri[] {a}, answers.get(0));
        assertArrayEquals(new Uri[] {a, b}, answers.get(1));
        assertNull(answers.get(2));
    }

    @Test
    public void pageHandlersOpenAndClosePages() throws Exception {
        MainActivity root = main();
        int from = host.lines().size();
        MainActivity p1 = open("pushViewController", "p1");
        // The pushed page loads the home page unpacked under the files directory.
        assertEquals("file://" + new File(root.getFilesDir(), "www/index.html"), shadowOf(p1.getWebView()).getLastLoadedUrl());
        JSONObject params = new JSONObject(host.await("call convertParams ", from, 3000));
        assertEquals("[1,2]", params.getJSONObject("params").getJSONArray("n").toString());

        // A presented page can be closed by id with dismissViewController.
        MainActivity p2 = open("presentViewController", "p2");
        host.call("dismissViewController", "{\"id\":\"p2\"}");
        host.settle(100, 2000);
        assertTrue(p2.isFinishing());
        assertSame(p1, main());

        MainActivity p3 = open("presentViewController", "p3");
        // popViewController also closes a presented page.
        host.call("popViewController", "{}");
        host.settle(100, 2000);
        assertTrue(p3.isFinishing());
        assertSame(p1, main());

        MainActivity p4 = open("pushViewController", "p4");
        // Pop to root finishes every page above the root: p4 and p1.
        host.call("popToRootViewController", "{}");
        host.settle(100, 2000);
        assertTrue(p4.isFinishing() && p1.isFinishing());
        assertSame(root, main());

        // Popping on the root does nothing: it stays on top and is not finishing.
        host.call("popViewController", "{}");
        host.settle(100, 1000);
        assertSame(root, main());
        assertFalse(root.isFinishing());
    }

    @Test
    public void screenHandlersKeepItOnAndStyleTheStatusBar() throws Exception {
        MainActivity main = main();
        // The handler replies with the text "null" and sets or clears FLAG_KEEP_SCREEN_ON.
        assertEquals("null", host.call("keepScreenOn", "{\"active\":true}"));
        assertNotEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        host.call("keepScreenOn", "{\"active\":false}");
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        View decor = main.getWindow().getDecorView();
        // Reads the platform's status_bar_height. statusBarAppear true must reply with it and set
        // LAYOUT_FULLSCREEN; false clears that flag.
        int height = main.getResources().getDimensionPixelSize(
                main.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        assertEquals(height, new JSONObject(host.call("statusBarAppear", "{\"appear\":true}")).getInt("height"));
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        host.call("statusBarAppear", "{\"appear\":false}");
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Style 0 gives a white bar with the light-status-bar flag. Style 1 gives a transparent
        // bar with that flag cleared.
        assertEquals("null", host.call("statusBarStyle", "{\"style\":0}"));
        assertEquals(Color.WHITE, main.getWindow().getStatusBarColor());
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        host.call("statusBarStyle", "{\"style\":1}");
        assertEquals(Color.TRANSPARENT, main.getWindow().getStatusBarColor());
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Test
    public void systemPagesOpenAsOutsideIntents() {
        int from = host.lines().size();
        host.page().call("openURL", "{\"url\":\"http://127.0.0.1/help\"}");
        // Idling the main looper lets the view intent start before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1/help", shadowOf(app).peekNextStartedActivity().getDataString());
        host.pump();
        host.send("openURL", "{\"type\":1}"); // no such page: nothing opens
        // Types 16 and 36 both open location settings. The expected list below fixes the order of
        // all five intents.
        host.send("openURL", "{\"type\":16}");
        host.send("openURL", "{\"type\":36}");
        assertEquals("null", host.call("openWIFIList", null));
        assertEquals("null", host.call("openBluetoothSettings", null));
        host.settle(100, 2000);
        assertEquals(Arrays.asList("intent " + Intent.ACTION_VIEW,
                "intent android.settings.LOCATION_SOURCE_SETTINGS", "intent android.settings.LOCATION_SOURCE_SETTINGS",
                "intent android.settings.WIFI_SETTINGS", "intent android.settings.BLUETOOTH_SETTINGS"), since(from, "intent "));
    }
}
