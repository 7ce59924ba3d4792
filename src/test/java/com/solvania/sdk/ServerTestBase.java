package com.solvania.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.solvania.sdk.activities.ShuftiVerifyActivityOnsite;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.VerificationServer;

/**
 * Starts the stand-in server on a free port of this machine for each test, and starts the SDK the
 * way a host app does.
 */
public abstract class ServerTestBase {
    protected VerificationServer server;
    protected HashMap<String, String> result;

    @Before
    public void startServer() throws Exception {
        server = new VerificationServer(0, "client", "secret", "token");
        System.setProperty("solvania.server.url", "http://localhost:" + server.port() + "/");
        ShuftiVerifyActivityOnsite.inProgress = false;
        // FileProvider keeps the roots it read in a static cache, while each test has its own
        // files directory.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        result = null;
    }

    @After
    public void stopServer() {
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * Calls the entry as a host activity does and returns the intent of the activity it starts.
     */
    protected Intent start(JSONObject request, String auth, String config) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Shuftipro.getInstance().shuftiproVerification(request, new JSONObject(auth), new JSONObject(config), host,
                map -> result = new HashMap<>(map));
        return shadowOf(host).getNextStartedActivity();
    }

    /**
     * Runs the main looper until the condition holds, while the SDK's requests run on their threads.
     */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }
}
