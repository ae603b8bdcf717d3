/*
 * Host stand-in, not part of the app: the start command. It launches the app in Robolectric as
 * its users do (see AppHost) and plays the page: each line of standard input is a page call,
 * {"handler": "<apiName>", "data": {...}}, sent through the bridge as the page's script sends it,
 * or "back" for the back key. It prints a line for each answer and each call the app makes into
 * the page, as they happen, and ends at the end of input once the app's work has settled.
 */
package host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Console {
    private static final String END = "\u0000end";
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Console.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    input.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            input.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        AppHost host = new AppHost(out::println).start();
        while (true) {
            String line = input.poll(20, TimeUnit.MILLISECONDS);
            if (line == null) {
                host.pump();
                continue;
            }
            if (line.equals(END)) {
                break;
            }
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("back")) {
                host.back();
            } else {
                JSONObject call = new JSONObject(line);
                Object data = call.opt("data");
                host.send(call.getString("handler"), data == null ? null : data.toString());
            }
            host.settle(200, 5000);
        }
        host.settle(1500, 60000);
    }
}
