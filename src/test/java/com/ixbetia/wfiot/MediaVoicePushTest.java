/*
 * Robolectric tests drive the app through AppHost, calling bridge methods by name with a JSON
 * argument and checking either the answer returned at once or the lines the host logs later (page
 * callbacks, answers, started activities, permission requests). Before starting a host, each test
 * that touches Android services installs its fakes: a media provider, a player create listener, an
 * audio source or denied permissions. The index `from`, taken from host.lines() before a call,
 * makes each await look only at lines logged after that call. Two helpers support this: until
 * polls a condition while the host settles, and get reads private fields to reach the voice
 * agent's listener.
 */
package com.ixbetia.wfiot;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import com.iflytek.aiui.AIUIEvent;
import com.iflytek.aiui.AIUIListener;
import com.ixbetia.wfiot.persenter.NLPIFlyAgentManager;
import com.ixbetia.wfiot.ui.ScanerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MediaVoicePushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Checks done before each settle, so a condition that already holds returns at once; otherwise
     * it settles the host in steps and fails with "timed out" after 10 seconds of wall-clock time.
     */
    static void until(AppHost host, BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); host.settle(20, 100)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /**
     * getDeclaredField finds only fields declared on type itself, not inherited ones, so callers
     * must pass the declaring class.
     */
    static Object get(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void audioListsTheDeviceMusicPlaysItAndReportsBeginSeekEnd() throws Exception {
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(p);
                c.addRow(new Object[] {7L, "Song", "Kit", 3000L});
                return c;
            }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        // A one-element array lets the lambda hand back the shadow of the MediaPlayer the app
        // creates.
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        AppHost host = new AppHost(line -> { }).start();
        // No permission has been denied yet, so status is 1; the denial test expects 0 for the
        // same call.
        assertEquals("{\"status\":1}", host.call("audioPlayAuthStatus", null));
        JSONObject song = new JSONObject(host.call("audioPlayList", null)).getJSONArray("list").getJSONObject(0);
        // The 3000 ms duration from the provider comes back as 3, so the list reports whole
        // seconds.
        assertEquals("Song Kit 3", song.getString("title") + " " + song.getString("artist") + " " + song.getInt("duration"));
        String url = song.getString("url");
        // The url is built from the row's id 7.
        assertEquals("content://media/external/audio/media/7", url);
        // Without media info for this exact data source the shadow player cannot prepare it; 3000
        // ms length, no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(3000, 0));

        int from = host.lines().size();
        // Playback starts asynchronously: the call answers "null" and begin arrives later as a
        // page callback.
        assertEquals("null", host.call("audioPlayWithUrl", new JSONObject().put("url", url).toString()));
        host.await("call audioPlayBegin ", from, 5000);
        assertEquals("3", host.call("audioTimeDuration", null));
        host.call("audioPause", null);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player[0].getState());
        from = host.lines().size();
        // Two seconds must become a 2000 ms position on the player, as asserted after the
        // callback.
        host.call("audioSeekToTime", "{\"seconds\":2}");
        host.await("call audioSeekToTimeCallback ", from, 5000);
        assertEquals(2000, player[0].getCurrentPositionRaw());
        host.call("audioPlay", null);
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        // Searches from the seek's index; end is logged only once playback has run through the
        // 3000 ms.
        host.await("call audioPlayEnd ", from, 5000);
    }

    @Test
    public void microphoneReportsItsLevelEveryIntervalWithTheDefaultWhenNoneIsGiven() {
        // Every sample is 1000 and each read takes 5 ms, so the reported level is constant; an
        // interrupted read returns 0 samples.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] b, int off, int n, boolean blocking) {
                Arrays.fill(b, off, off + n, (short) 1000);
                try { Thread.sleep(5); } catch (InterruptedException e) { return 0; }
                return n;
            }
        });
        List<Long> at = new CopyOnWriteArrayList<>();
        List<String> levels = new CopyOnWriteArrayList<>();
        // Stores the uptime of each microphoneVolume callback and its payload after the
        // 22-character prefix "call microphoneVolume ".
        AppHost host = new AppHost(line -> {
            if (line.startsWith("call microphoneVolume ")) {
                at.add(SystemClock.uptimeMillis());
                levels.add(line.substring(22));
            }
        }).start();
        // audioStatus reports 1 while RECORD_AUDIO is not denied.
        assertEquals("{\"status\":1}", host.call("audioStatus", null));
        host.send("startMicrophone", "{}"); // item 11: no interval -> the default, 100 ms
        until(host, () -> at.size() >= 3);
        // Skips the first callback and measures the gap between the second and third.
        assertEquals(100, at.get(2) - at.get(1));
        until(host, () -> levels.contains("{\"db\":60}")); // 10*log10(1000^2)
        host.send("setCallbackInterval", "{\"interval\":250}");
        int n = at.size();
        until(host, () -> at.size() >= n + 3);
        // An argument without interval must keep the 250 ms set before, not fall back to 100: the
        // last gap is still 250.
        host.send("setCallbackInterval", "{}");
        int m = at.size();
        until(host, () -> at.size() >= m + 2);
        assertEquals(250, at.get(at.size() - 1) - at.get(at.size() - 2));
        host.send("stopMicrophone", null);
        int stopped = at.size();
        // Runs the host for at least 600 ms after stopping; the callback count must not grow.
        host.settle(600, 1000);
        assertEquals(stopped, at.size());
    }

    @Test
    public void voiceCallsAnswerFlagAndMsgAndAgentResultsReachThePage() throws Exception {
        AppHost host = new AppHost(line -> { }).start();
        String ok = "{\"flag\":true,\"msg\":\"ok\"}", no = "{\"flag\":false,\"msg\":\"unregister\"}";
        // Rows are method, argument, expected answer, run in order: the first nlpWakeup comes
        // before nlpRegister and gets the unregistered answer, and the later calls succeed only
        // because register ran. nlpStartRecord without params fails.
        String[][] calls = {
            {"nlpWakeup", null, no},
            {"nlpRegister", null, ok},
            {"registerNlpMessageCallback", null, ok},
            {"nlpWakeup", null, ok},
            {"nlpChangeScene", "{\"scene\":1}", ok},
            {"nlpSendMessage", "{\"msgType\":2,\"params\":\"data_type=text\",\"data\":\"hi\"}", ok}, // item 9
            {"nlpSendMessage", "{\"msgType\":2}", no}, // item 9: nothing sent
            {"nlpSendTextMessage", "{\"message\":\"hi\",\"params\":\"data_type=text\"}", ok},
            {"nlpStartRecord", "{\"params\":\"sample_rate=16000,data_type=audio\"}", ok},
            {"nlpStartRecord", "{}", no},
            {"nlpStopRecord", null, ok},
        };
        for (String[] c : calls) {
            // The failure message names the method and argument so a broken row is easy to find.
            assertEquals(c[0] + " " + c[1], c[2], host.call(c[0], c[1]));
        }
        host.settle(100, 1000);
        // After the host settles, the state is reported alongside flag and msg.
        assertEquals("{\"flag\":true,\"msg\":\"ok\",\"state\":3}", host.call("nlpGetState", null));

        // The cloud answers with a result event: info names the content, data holds it.
        Bundle data = new Bundle();
        // The bundle key "0" matches cnt_id in the event's info, which is how the content is
        // looked up.
        data.putByteArray("0", "{\"answer\":\"hello\"}".getBytes("UTF-8"));
        // The singleton's private agent and its listener are read so the test can deliver an event
        // as if from the cloud.
        Object agent = get(NLPIFlyAgentManager.getInstance(), NLPIFlyAgentManager.class, "mAIUIAgent");
        AIUIListener listener = (AIUIListener) get(agent, agent.getClass(), "mListener");
        int from = host.lines().size();
        listener.onEvent(new AIUIEvent(1, 0, 0, "{\"data\":[{\"content\":[{\"cnt_id\":\"0\"}]}]}", data));
        // The callback payload is JSON whose result field is itself a JSON string holding the
        // answer.
        JSONObject event = new JSONObject(host.await("call nlpMessageDidCallback ", from, 5000));
        assertEquals("hello", new JSONObject(event.getString("result")).getString("answer"));
        assertTrue(event.getBoolean("flag"));

        assertEquals(ok, host.call("nlpUnregister", null));
        // After nlpUnregister, sending fails with the unregistered answer.
        assertEquals(no, host.call("nlpSendTextMessage", "{\"message\":\"hi\"}"));
    }

    @Test
    public void pushRegistersAndAnswersLoginAndTags() throws Exception {
        AppHost host = new AppHost(line -> { }).start();
        // The registration id value varies, so only its key is checked.
        assertTrue(new JSONObject(host.call("JPushRegister", null)).has("registerId"));
        assertEquals("{\"register\":true}", host.call("isJPushRegistered", null));
        // The given userId is echoed back under jpush_userId.
        assertEquals("{\"jpush_userId\":\"kid7\"}", host.call("JPushLogin", "{\"userId\":\"kid7\"}"));
        assertEquals("{}", host.call("addTags", "{\"tags\":[\"a\",\"b\"]}"));
        assertEquals("{}", host.call("delTags", "{\"tags\":[\"a\"]}"));
        assertEquals("{}", host.call("JPushLogout", null));
    }

    @Test
    public void withoutPermissionTheAuthCallsSayNoAndLocationAndScanGiveNothing() throws Exception {
        AppHost host = new AppHost(line -> { }).start();
        // Permissions are denied after the host starts, so the answers reflect the state at call
        // time.
        shadowOf(app).denyPermissions(READ_MEDIA_AUDIO, RECORD_AUDIO, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, CAMERA);
        assertEquals("{\"status\":0}", host.call("audioPlayAuthStatus", null));
        assertEquals("{\"status\":0}", host.call("audioStatus", null));
        assertEquals("{\"auth\":false}", host.call("hadLocationAuth", null));
        assertEquals("无法定位", new JSONObject(host.call("startUpdateLocation", null)).getString("errorMsg"));
        int from = host.lines().size();
        host.send("scanQRCode", null);
        // Without CAMERA, scanQRCode requests the permission; the host then settles, and no
        // ScanerActivity line may appear.
        host.await("permissions [android.permission.CAMERA]", from, 5000);
        host.settle(200, 1000);
        assertFalse(host.lines(from).toString().contains("ScanerActivity"));
    }

    @Test
    public void scanQRCodeOpensTheScannerAndAnswersItsText() {
        AppHost host = new AppHost(line -> { }).start();
        int from = host.lines().size();
        host.send("scanQRCode", null);
        host.await("activity ScanerActivity", from, 5000);
        Activity scanner = host.top();
        assertTrue(scanner instanceof ScanerActivity);
        // The scanner's result intent carries the text in SCAN_RESULT, which the answer returns
        // under qrcode.
        scanner.setResult(Activity.RESULT_OK,
                new Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_RESULT", "wf://kit/42"));
        scanner.finish();
        assertEquals("{\"qrcode\":\"wf://kit/42\"}", host.await("answer scanQRCode ", from, 5000));

        // Backing out of the scanner answers too.
        from = host.lines().size();
        host.send("scanQRCode", null);
        host.await("activity ScanerActivity", from, 5000);
        // Going back finishes the scanner without a result, and the call still answers, with {}.
        host.back();
        assertEquals("{}", host.await("answer scanQRCode ", from, 5000));
    }
}
