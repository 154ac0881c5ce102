/*
 * A JUnit rule that, around each test, runs the stub ApiServer and points the app at it through
 * the api.base property, then stops the server and clears the property. Static helpers drive
 * Robolectric: waitFor alternates real sleeps with advancing the main looper so that posted-back
 * work runs, nextStartedActivity takes started intents, and launch turns an intent into a resumed
 * activity. restartWith swaps the server's data during a test and keeps the URL.
 */
package com.solvivia.damchannel;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvivia.damchannel.stub.ApiServer;
import com.solvivia.damchannel.utility.ApiAccessUtil;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the local API server for a test, with the app pointed at it, and lets the test wait for the work that the
 * app's worker threads hand back to the main looper.
 */
public class AppTestSupport extends ExternalResource {

    public ApiServer server;

    @Override
    protected void before() throws Throwable {
        // Starts on port 0; restartWith later reads the actual port back out of baseUrl to restart
        // on the same one.
        server = ApiServer.start(0);
        System.setProperty("api.base", server.baseUrl());
        // The static ID would otherwise carry over from an earlier test in the same JVM.
        ApiAccessUtil.UUID = null;
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("api.base");
    }

    /** The server's data file, for a test to change and hand to restartWith. */
    public static JsonObject data() throws IOException {
        // A relative path, so it resolves against the working directory of the test run.
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/api-data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Stops the server and starts it again on the same port, answering from the given data. */
    public void restartWith(JsonObject data) throws IOException {
        Path file = Files.createTempFile("api-data", ".json");
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        // The greedy match takes the digits between the last ':' and the following '/': a base URL
        // ending in ':40123/api/v1/' gives 40123.
        int port = Integer.parseInt(server.baseUrl().replaceAll(".*:(\\d+)/.*", "$1"));
        server.stop();
        // api.data is set only around the start call and cleared in finally, even if start throws,
        // so no later start sees it.
        System.setProperty("api.data", file.toString());
        try {
            server = ApiServer.start(port);
        } finally {
            System.clearProperty("api.data");
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (and its clock) until the condition holds; false after about ten seconds. */
    public static boolean waitFor(Callable<Boolean> condition) {
        // 200 rounds of a 50 ms sleep plus 50 ms of looper time make the ten seconds; the
        // condition is checked first, so one that already holds returns without running the
        // looper.
        for (int i = 0; i < 200; i++) {
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return true;
                }
                Thread.sleep(50);
            } catch (Exception e) {
                // A condition that throws fails the test instead of counting as false.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return false;
    }

    /** The next activity that the app started, waiting for it; null when none was started. */
    public static Intent nextStartedActivity() {
        final Intent[] next = new Intent[1];
        // The one-slot array lets the lambda keep the intent it took; getNextStartedActivity
        // removes what it returns, so a second call yields another intent or null.
        waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Creates, starts and resumes the activity that an intent names, as Android would. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent must name its component explicitly; setup() creates, starts, post-creates and
        // resumes the activity and makes it visible.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
