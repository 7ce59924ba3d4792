package com.solvania.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.shuftipro.R;
import com.solvania.sdk.activities.ShuftiVerifyActivityOnsite;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

/**
 * The onsite route: the entry starts ShuftiVerifyActivityOnsite, which talks to the stand-in server
 * and shows its verification page.
 */
@RunWith(RobolectricTestRunner.class)
public class OnsiteVerificationTest extends ServerTestBase {
    private static final String AUTH = "{\"client_Id\":\"client\",\"secret_key\":\"secret\"}";

    private ShuftiVerifyActivityOnsite open(String auth) throws Exception {
        JSONObject request = new JSONObject().put("reference", "ref-1").put("email", "user@example.com")
                .put("face", new JSONObject());
        Intent intent = start(request, auth, "{\"open_webview\":true}");
        return Robolectric.buildActivity(ShuftiVerifyActivityOnsite.class, intent).setup().get();
    }

    /**
     * Opens the onsite activity and waits until the server's verification page is loaded.
     */
    private WebView openPage() throws Exception {
        WebView webView = open(AUTH).findViewById(R.id.webViewLayout);
        await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        return webView;
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void missingCredentialEndsWithTheError() throws Exception {
        ShuftiVerifyActivityOnsite activity = open("{\"secret_key\":\"secret\"}");
        assertEquals("Client id is missing", result.get("error"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noNetworkShowsTheDialogAndClosingItReports() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open(AUTH);
        TextView message = dialog().findViewById(R.id.tv_message_response);
        assertEquals("No Internet Connection", message.getText().toString());
        dialog().findViewById(R.id.crossIconImageView).performClick();
        assertEquals("No Internet Connection", result.get("error"));
    }

    @Test
    public void pendingRequestOpensThePageAndTheRedirectBringsTheStatus() throws Exception {
        WebView webView = openPage();
        String page = shadowOf(webView).getLastLoadedUrl();
        assertTrue(page, page.endsWith("/verify/ref-1"));

        // The page's form: its submit accepts the reference and redirects to the redirect URL.
        HttpURLConnection submit = (HttpURLConnection) new URL(page).openConnection();
        submit.setRequestMethod("POST");
        submit.setInstanceFollowRedirects(false);
        assertEquals(302, submit.getResponseCode());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, submit.getHeaderField("Location"));

        await(() -> result != null);
        assertEquals("ref-1", result.get("reference"));
        assertEquals("verification.accepted", result.get("event"));
        assertEquals("user@example.com", result.get("email"));
    }

    @Test
    public void statusStillPendingReportsAndFinishesTwoSecondsLater() throws Exception {
        WebView webView = openPage();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://www.dummyurl.com/", null);
        await(() -> result != null);
        assertEquals("request.pending", result.get("event"));
        ShuftiVerifyActivityOnsite activity = (ShuftiVerifyActivityOnsite) webView.getContext();
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unauthorizedRequestReachesTheListenerWithItsError() throws Exception {
        open("{\"client_Id\":\"client\",\"secret_key\":\"wrong\"}");
        await(() -> dialog() != null);
        dialog().findViewById(R.id.crossIconImageView).performClick();
        assertEquals("request.unauthorized", result.get("event"));
        assertEquals("Authorization keys are missing or invalid", result.get("error"));
    }

    @Test
    public void backAsksBeforeClosing() throws Exception {
        WebView webView = openPage();
        ShuftiVerifyActivityOnsite activity = (ShuftiVerifyActivityOnsite) webView.getContext();
        activity.onBackPressed();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1", result.get("verification_process_closed"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserOffersCameraAndGalleryAndHandsTheChoiceToThePage() throws Exception {
        WebView webView = openPage();
        ShuftiVerifyActivityOnsite activity = (ShuftiVerifyActivityOnsite) webView.getContext();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "CameraActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("android.media.action.IMAGE_CAPTURE"), camera);

        Uri[][] chosen = new Uri[1][];
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> chosen[0] = uris, new Params());
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent gallery = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = capture.getParcelableExtra("output");
        assertEquals("com.example.shuftipro.library.file.provider", output.getAuthority());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, chosen[0]);
    }

    @Test
    public void permissionDenialReportsTheRequiredPermissions() throws Exception {
        ShuftiVerifyActivityOnsite activity = (ShuftiVerifyActivityOnsite) openPage().getContext();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1", result.get("permission_denied"));
        assertTrue(result.get("required_permissions").contains(Manifest.permission.CAMERA));
    }

    @Test
    public void crashOnAThreadIsReportedToTheServer() throws Exception {
        assertNotNull(open(AUTH));
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("broken on a worker");
        }, "worker");
        worker.start();
        worker.join();
        await(() -> !server.crashes.isEmpty());
        assertTrue(server.crashes.get(0).contains("broken on a worker"));
    }

    /**
     * What a page's file input asks for: an image.
     */
    private static class Params extends WebChromeClient.FileChooserParams {
        @Override
        public int getMode() {
            return MODE_OPEN;
        }

        @Override
        public String[] getAcceptTypes() {
            return new String[]{"image/*"};
        }

        @Override
        public boolean isCaptureEnabled() {
            return false;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public String getFilenameHint() {
            return null;
        }

        @Override
        public Intent createIntent() {
            return null;
        }
    }
}
