/*
 * Host stand-in, not part of the app: what Android itself does around the app, under
 * Robolectric. It starts the launcher activity, grants the permissions the app asks for as a user
 * would, starts the activities the app starts and finishes the ones it finishes (pausing,
 * resuming and stopping the ones below, and handing a result to the activity below, as Android
 * does), presses the back key, shows what
 * dialogs and outside activities come up, and runs the main looper in step with real time so
 * that the app's delayed and background work goes on. Lines go to the given sink: the page's
 * lines (see PageWebView), "activity <name>", "finish <name>", "intent <action>" for an outside
 * activity, "permissions <names>", "dialog <text>". The device it plays has Bluetooth (on), BLE,
 * Wi-Fi, a camera and location; the app's outside addresses (the version server, AirKiss's
 * broadcast and multicast) point at this machine.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.ixbetia.libsmartconfig.UdpSendRunnable;
import com.ixbetia.wfiot.ui.MainActivity;
import com.ixbetia.wfiot.ui.SplashActivity;

import dalvik.system.DexFile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collections;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {
    private final Consumer<String> sink;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Object> handledRequests = new ArrayList<>();
    private final Map<Activity, Integer> requestCodes = new IdentityHashMap<>();
    private Dialog shownDialog;
    private long lastPump = System.currentTimeMillis();
    private volatile long lastLine = System.currentTimeMillis();

    private final List<String> lines = new ArrayList<>();

    public AppHost(Consumer<String> sink) {
        this.sink = line -> {
            lastLine = System.currentTimeMillis();
            synchronized (lines) {
                lines.add(line);
            }
            sink.accept(line);
        };
        PageWebView.listener = this.sink;
    }

    /**
     * Starts the app as its users do, in a new process: the app's singletons of an earlier start
     * are dropped, then the launcher activity runs, then whatever it opens.
     */
    public AppHost start() {
        newProcess();
        // The device: a phone with Bluetooth (switched on), BLE, Wi-Fi, a camera and location.
        for (String feature : new String[] {PackageManager.FEATURE_BLUETOOTH, PackageManager.FEATURE_BLUETOOTH_LE,
                PackageManager.FEATURE_WIFI, PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_LOCATION}) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(feature, true);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The version server the code names is not reached from here: unless a test has chosen
        // one, the version check goes to a closed port of this machine.
        try {
            Field url = Class.forName("com.ixbetia.wfiot.persenter.HttpVersionParams").getDeclaredField("url");
            url.setAccessible(true);
            if (((String) url.get(null)).startsWith("https://")) {
                url.set(null, "http://127.0.0.1:9/version?");
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // AirKiss packets stay on this machine.
        UdpSendRunnable.Companion.setBroadcastAddress("127.0.0.1");
        UdpSendRunnable.Companion.setMulticastAddress("127.0.0.1");
        open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        settle(300, 20000);
        return this;
    }

    /** The lines so far. */
    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    /** The lines so far after the first {@code from}. */
    public List<String> lines(int from) {
        synchronized (lines) {
            return new ArrayList<>(lines.subList(Math.min(from, lines.size()), lines.size()));
        }
    }

    /** Sends a page call and waits for its answer; gives the answer's JSON. */
    public String call(String handlerName, String dataJson) {
        int from = lines().size();
        send(handlerName, dataJson);
        return await("answer " + handlerName + " ", from, 15000);
    }

    /**
     * Runs the app until a line starting with prefix comes after the first {@code from} lines,
     * for at most maxMillis; gives the rest of that line, or throws AssertionError.
     */
    public String await(String prefix, int from, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (true) {
            List<String> now = lines();
            for (int i = from; i < now.size(); i++) {
                if (now.get(i).startsWith(prefix)) {
                    return now.get(i).substring(prefix.length());
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no line '" + prefix + "' in " + now.subList(Math.min(from, now.size()), now.size()));
            }
            settle(20, 100);
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The top page, MainActivity's WebView. */
    public PageWebView page() {
        return (PageWebView) shadowOf(((MainActivity) top()).getWebView());
    }

    /** A page call, sent through the bridge as the page's script sends it. */
    public void send(String handlerName, String dataJson) {
        page().call(handlerName, dataJson);
        pump();
    }

    public void back() {
        top().onBackPressed();
        pump();
    }

    /** The home key: the app goes to the background, its top activity paused and stopped. */
    public void home() {
        stack.get(stack.size() - 1).pause().stop();
        pump();
    }

    /** The user comes back to the app from the background. */
    public void reopen() {
        stack.get(stack.size() - 1).restart().resume();
        pump();
    }

    /** Runs until nothing has happened for quietMillis, or at most maxMillis. */
    public void settle(long quietMillis, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        long quietFrom = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            if (pump()) {
                quietFrom = System.currentTimeMillis();
            }
            long last = Math.max(quietFrom, lastLine);
            if (System.currentTimeMillis() - last >= quietMillis) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One turn of the host: the looper, then permissions, started and finished activities, dialogs. */
    public boolean pump() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastPump)));
        lastPump = now;
        boolean changed = grantPermissions();
        Application application = RuntimeEnvironment.getApplication();
        List<ShadowActivity.IntentForResult> forResult = new ArrayList<>();
        ShadowActivity.IntentForResult started;
        while (!stack.isEmpty() && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            forResult.add(started);
        }
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedActivity()) != null) {
            changed = true;
            ComponentName component = intent.getComponent();
            if (component != null && component.getPackageName().equals(application.getPackageName())) {
                int requestCode = -1;
                for (ShadowActivity.IntentForResult request : forResult) {
                    if (request.intent == intent || request.intent.filterEquals(intent)) {
                        requestCode = request.requestCode;
                    }
                }
                open(intent);
                requestCodes.put(top(), requestCode);
            } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                sink.accept("intent " + intent.getAction());
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                changed = true;
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                if (wasTop) {
                    controller.pause();
                    if (!stack.isEmpty()) {
                        // A result goes back to the activity below, before it resumes.
                        ActivityController<? extends Activity> below = stack.get(stack.size() - 1).restart();
                        Integer requestCode = requestCodes.remove(controller.get());
                        if (requestCode != null && requestCode >= 0) {
                            ShadowActivity finished = shadowOf(controller.get());
                            shadowOf(below.get()).callOnActivityResult(requestCode, finished.getResultCode(), finished.getResultIntent());
                        }
                        below.resume();
                    }
                }
                controller.stop().destroy();
                sink.accept("finish " + controller.get().getClass().getSimpleName());
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
            shownDialog = dialog;
            changed = true;
            TextView message = dialog.findViewById(android.R.id.message);
            sink.accept("dialog " + (message != null ? message.getText() : dialog.getClass().getSimpleName()));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return changed;
    }

    private static void newProcess() {
        Application application = RuntimeEnvironment.getApplication();
        String prefix = application.getPackageName().substring(0, application.getPackageName().lastIndexOf('.') + 1);
        try {
            for (String name : Collections.list(new DexFile(application.getPackageCodePath()).entries())) {
                if (!name.startsWith(prefix)) {
                    continue;
                }
                Class<?> type = Class.forName(name, false, application.getClassLoader());
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                            && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void open(Intent intent) {
        Class<? extends Activity> activityClass;
        try {
            activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            sink.accept("intent " + intent.getComponent().getClassName());
            return;
        }
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
        stack.add(controller);
        sink.accept("activity " + activityClass.getSimpleName());
        controller.setup();
        if (stack.size() > 1) {
            stack.get(stack.size() - 2).stop();
        }
    }

    private boolean grantPermissions() {
        boolean changed = false;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            Activity activity = controller.get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request == null || handledRequests.contains(request)) {
                continue;
            }
            handledRequests.add(request);
            changed = true;
            sink.accept("permissions " + Arrays.toString(request.requestedPermissions));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        return changed;
    }
}
