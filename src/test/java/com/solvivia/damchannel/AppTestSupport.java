package com.solvivia.damchannel;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.solvivia.damchannel.stub.ApiServer;
import com.solvivia.damchannel.utility.ApiAccessUtil;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
        server = ApiServer.start(0);
        System.setProperty("api.base", server.baseUrl());
        ApiAccessUtil.UUID = null;
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("api.base");
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (and its clock) until the condition holds; false after about ten seconds. */
    public static boolean waitFor(Callable<Boolean> condition) {
        for (int i = 0; i < 200; i++) {
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return true;
                }
                Thread.sleep(50);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return false;
    }

    /** The next activity that the app started, waiting for it; null when none was started. */
    public static Intent nextStartedActivity() {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Creates, starts and resumes the activity that an intent names, as Android would. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
