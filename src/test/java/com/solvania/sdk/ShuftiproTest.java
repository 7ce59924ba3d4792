package com.solvania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.solvania.sdk.activities.ShuftiVerifyActivity;
import com.solvania.sdk.activities.ShuftiVerifyActivityOnsite;
import com.solvania.sdk.fragment.DataStore;
import com.solvania.sdk.request.SessionStore;
import com.solvania.sdk.request2.VerifyConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The entry's routing to the onsite and the native activity.
 */
@RunWith(RobolectricTestRunner.class)
public class ShuftiproTest {

    private Intent start(String config) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject request = new JSONObject("{\"reference\":\"r\",\"face\":{}}");
        Shuftipro.getInstance().shuftiproVerification(request, new JSONObject(),
                config == null ? null : new JSONObject(config), host, map -> { });
        assertEquals(request.toString(), SessionStore.request.getRequestJson());
        return shadowOf(host).getNextStartedActivity();
    }

    private static VerifyConfig config(String key) {
        return (VerifyConfig) DataStore.getInstance().get(key);
    }

    @Test
    public void nullConfigGetsTheDefaultsAndTheNativeActivity() throws Exception {
        Intent next = start(null);
        assertEquals(ShuftiVerifyActivity.class.getName(), next.getComponent().getClassName());
        JSONObject options = new JSONObject(SessionStore.request.getOptionsJson());
        assertFalse(options.getBoolean("open_webview"));
        assertTrue(options.getBoolean("autoCapture"));
        assertFalse(config("key_data").isEnabled());
    }

    @Test
    public void openWebviewTrueStartsTheOnsiteActivityWithItsKey() throws Exception {
        Intent next = start("{\"open_webview\":true,\"captureEnabled\":true}");
        assertEquals(ShuftiVerifyActivityOnsite.class.getName(), next.getComponent().getClassName());
        assertTrue(config("key_datas").isEnabled());
    }

    @Test
    public void openWebviewFalseEmptyOrAbsentStartsTheNativeActivity() throws Exception {
        for (String config : new String[]{"{\"open_webview\":false}", "{\"open_webview\":\"\"}", "{\"captureEnabled\":false}"}) {
            Intent next = start(config);
            assertEquals(config, ShuftiVerifyActivity.class.getName(), next.getComponent().getClassName());
            assertFalse(config("key_data").isEnabled());
        }
    }
}
