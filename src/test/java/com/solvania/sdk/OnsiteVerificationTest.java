/*
 * Drives ShuftiVerifyActivityOnsite, which checks the request with the server and shows its
 * verification page in a WebView. Each test starts the activity through ServerTestBase.start with
 * open_webview set. It then works through the WebView's shadow: it reads the last loaded URL and
 * calls the WebViewClient and WebChromeClient the activity installed, to stand for page events.
 * Server replies arrive on other threads, so tests poll with await before reading the result map
 * or the latest AlertDialog. Permission, back-key, file-chooser and uncaught-error handling are
 * exercised on the same activity.
 */
package com.solvania.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.shuftipro.R;
import com.solvania.sdk.activities.ShuftiVerifyActivityOnsite;
import com.solvania.sdk.fragment.DataStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

/**
 * The onsite route: the entry starts ShuftiVerifyActivityOnsite, which talks to the stand-in server
 * and shows its verification page.
 */
@RunWith(RobolectricTestRunner.class)
public class OnsiteVerificationTest extends ServerTestBase {
    /**
     * Matches the credentials ServerTestBase gives its server.
     */
    private static final String AUTH = "{\"client_Id\":\"client\",\"secret_key\":\"secret\"}";

    /**
     * The request always carries reference "ref-1" and a face section. The auth JSON is passed as
     * given, so tests can drop or corrupt a key.
     */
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
        // The page URL is set only after work that one idle does not finish, so the test polls
        // until a URL is loaded.
        WebView webView = open(AUTH).findViewById(R.id.webViewLayout);
        await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        return webView;
    }

    /**
     * The latest dialog shown, or null if none has been.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idles after the click so that work the button's listener posts has run before the caller
     * asserts.
     */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Makes the IMAGE_CAPTURE intent resolve, so the activity can offer a camera next to the
     * gallery.
     */
    private static void cameraApp(Activity activity) {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "CameraActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("android.media.action.IMAGE_CAPTURE"), camera);
    }

    @Test
    public void missingCredentialEndsWithTheError() throws Exception {
        // Without client_Id, the error is reported and the activity finishes during setup.
        ShuftiVerifyActivityOnsite activity = open("{\"secret_key\":\"secret\"}");
        assertEquals("Client id is missing", result.get("error"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noNetworkShowsTheDialogAndClosingItReports() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Connectivity is removed before open, so the activity finds no network from the start.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open(AUTH);
        TextView message = dialog().findViewById(R.id.tv_message_response);
        assertEquals("No Internet Connection", message.getText().toString());
        // Closing the dialog with its cross is what sends the error to the host.
        dialog().findViewById(R.id.crossIconImageView).performClick();
        assertEquals("No Internet Connection", result.get("error"));
    }

    @Test
    public void pendingRequestOpensThePageAndTheRedirectBringsTheStatus() throws Exception {
        WebView webView = openPage();
        String page = shadowOf(webView).getLastLoadedUrl();
        // The page address is the server's verify path for this reference.
        assertTrue(page, page.endsWith("/verify/ref-1"));

        // The page's form: its submit accepts the reference and redirects to the redirect URL.
        HttpURLConnection submit = (HttpURLConnection) new URL(page).openConnection();
        submit.setRequestMethod("POST");
        submit.setInstanceFollowRedirects(false);
        assertEquals(302, submit.getResponseCode());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, submit.getHeaderField("Location"));

        // The status that follows the redirect is fetched off the main thread.
        await(() -> result != null);
        assertEquals("ref-1", result.get("reference"));
        assertEquals("verification.accepted", result.get("event"));
        assertEquals("user@example.com", result.get("email"));
    }

    @Test
    public void statusStillPendingReportsAndFinishesTwoSecondsLater() throws Exception {
        WebView webView = openPage();
        // Any page start makes the activity ask the server for the status. While the request is
        // pending, this is reported before the activity closes.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://www.dummyurl.com/", null);
        await(() -> result != null);
        assertEquals("request.pending", result.get("event"));
        ShuftiVerifyActivityOnsite activity = (ShuftiVerifyActivityOnsite) webView.getContext();
        assertFalse(activity.isFinishing());
        // Advancing the looper clock by two seconds runs the delayed finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unauthorizedRequestReachesTheListenerWithItsError() throws Exception {
        // A wrong secret makes the server reject the call. The dialog shows only once that reply
        // is handled.
        open("{\"client_Id\":\"client\",\"secret_key\":\"wrong\"}");
        await(() -> dialog() != null);
        dialog().findViewById(R.id.crossIconImageView).performClick();
        assertEquals("request.unauthorized", result.get("event"));
        assertEquals("Authorization keys are missing or invalid", result.get("error"));
    }

    @Test
    public void unreachableServerReportsItsErrorWhenTheDialogCloses() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there.
        // The next @Before resets the property.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("solvania.server.url", "http://localhost:" + closedPort + "/");
        open(AUTH);
        await(() -> dialog() != null);
        dialog().findViewById(R.id.crossIconImageView).performClick();
        // With no reply, the reported reference is empty and the error carries the connection
        // failure's text.
        assertEquals("", result.get("reference"));
        assertFalse(result.get("error").isEmpty());
    }

    @Test
    public void openedWithoutASessionStillStarts() throws Exception {
        // Clears DataStore's static instance through reflection, and builds the activity with no
        // intent, so neither a session nor extras exist.
        Field store = DataStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        assertNotNull(Robolectric.buildActivity(ShuftiVerifyActivityOnsite.class).setup().get());
    }

    @Test
    public void backAsksBeforeClosing() throws Exception {
        WebView webView = openPage();
        ShuftiVerifyActivityOnsite activity = (ShuftiVerifyActivityOnsite) webView.getContext();
        // Keys other than back are not consumed and show no dialog.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertNull(dialog());
        activity.onBackPressed();
        // The negative button keeps the flow open. The positive one reports the close and
        // finishes.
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
        cameraApp(activity);

        Uri[][] chosen = new Uri[1][];
        // A file input accepting images starts a chooser. The gallery's GET_CONTENT intent is its
        // main intent, and the camera capture intent is the first extra choice.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> chosen[0] = uris, new Params("image/*"));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent gallery = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // The camera writes to a URI from the library's file provider.
        Uri output = capture.getParcelableExtra("output");
        assertEquals("com.example.shuftipro.library.file.provider", output.getAuthority());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // A result with data hands exactly the picked URI to the page's callback.
        assertArrayEquals(new Uri[]{picked}, chosen[0]);
    }

    @Test
    public void permissionDenialReportsTheRequiredPermissions() throws Exception {
        ShuftiVerifyActivityOnsite activity = (ShuftiVerifyActivityOnsite) openPage().getContext();
        // Opening the page asks for permissions. Every one is denied here.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        // Confirming the resulting dialog reports the denial with the permissions the flow needs,
        // CAMERA among them.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1", result.get("permission_denied"));
        assertTrue(result.get("required_permissions").contains(Manifest.permission.CAMERA));
    }

    @Test
    public void crashOnAThreadIsReportedToTheServer() throws Exception {
        assertNotNull(open(AUTH));
        // An error thrown on a thread the test owns still reaches the server, so the activity's
        // handling covers uncaught errors on any thread. ServerTestBase clears the default handler
        // after each test.
        Thread worker = new Thread(() -> {
            throw new OutOfMemoryError("broken on a worker");
        }, "worker");
        worker.start();
        worker.join();
        // The report is sent off the main thread, so the test polls the server's list of received
        // crashes.
        await(() -> !server.crashes.isEmpty());
        JSONObject report = new JSONObject(server.crashes.get(0));
        assertEquals("broken on a worker", report.getString("message"));
        // The trace is the error's own, down to the line that threw it.
        assertTrue(report.getString("stacktrace").contains(OnsiteVerificationTest.class.getName()));
    }

    @Test
    public void eachChooserFollowsItsInputAndAnswersAResultWithoutData() throws Exception {
        WebView webView = openPage();
        ShuftiVerifyActivityOnsite activity = (ShuftiVerifyActivityOnsite) webView.getContext();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        Uri[][] chosen = new Uri[1][];

        // A video input, and no camera app: an OK result without an intent chooses nothing.
        chrome.onShowFileChooser(webView, uris -> chosen[0] = uris, new Params("video/*"));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("video/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertNull(chosen[0]);

        // An image input afterwards: the camera's OK without a data string gives the photo's file.
        cameraApp(activity);
        chrome.onShowFileChooser(webView, uris -> chosen[0] = uris, new Params("image/*"));
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("*/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        assertEquals("file", chosen[0][0].getScheme());
    }

    /**
     * What a page's file input asks for.
     */
    private static class Params extends WebChromeClient.FileChooserParams {
        private final String type;

        Params(String type) {
            this.type = type;
        }

        @Override
        public int getMode() {
            return MODE_OPEN;
        }

        @Override
        public String[] getAcceptTypes() {
            return new String[]{type};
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

        /**
         * Returns null. The intents the tests inspect are the ones the activity builds itself.
         */
        @Override
        public Intent createIntent() {
            return null;
        }
    }
}
