/*
 * Drives ShuftiVerifyActivity through its screens, from consent to the result screen. Each test
 * builds a request object and passes it to ServerTestBase.start to get the launch intent. It then
 * clicks views by id and idles the main looper, so that posted fragment commits and callbacks have
 * run before the next assertion. The helpers share the activity, its controller and the request,
 * so open must run before any click or text helper. Outcomes are checked in two places: the
 * request object, where the chosen type, country and base64 proofs end up, and the result map that
 * the host callback fills when the flow closes.
 */
package com.solvania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.example.shuftipro.R;
import com.solvania.sdk.activities.ShuftiVerifyActivity;
import com.solvania.sdk.fragments.ReadyToTakeFragment;
import com.solvania.sdk.request.SessionStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.Collections;

/**
 * The native route: the entry starts ShuftiVerifyActivity, whose screens lead from consent through
 * each section's proof to the stand-in server's result.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeVerificationTest extends ServerTestBase {
    /**
     * Matches the client id and secret that ServerTestBase builds its server with, so authorized
     * calls succeed.
     */
    private static final String AUTH = "{\"client_Id\":\"client\",\"secret_key\":\"secret\"}";
    /**
     * Kept so tests can read what the flow wrote back into it, such as selected_type, country,
     * proof and additional_proof.
     */
    private JSONObject request;
    private ShuftiVerifyActivity activity;
    /**
     * Kept so screensWithoutTheirSettersStayUsable can recreate the activity.
     */
    private ActivityController<ShuftiVerifyActivity> controller;

    /**
     * The sections argument is raw JSON members spliced into the object. For example, mode "any"
     * with "\"face\":{}" yields {"reference":"ref-2",...,"verification_mode":"any","face":{}}.
     * setup takes the activity to resumed, and idle lets the consent screen finish showing.
     */
    private void open(String mode, String sections, String auth, String config) throws Exception {
        request = new JSONObject("{\"reference\":\"ref-2\",\"email\":\"user@example.com\",\"verification_mode\":\""
                + mode + "\"," + sections + "}");
        controller = Robolectric.buildActivity(ShuftiVerifyActivity.class, start(request, auth, config)).setup();
        activity = controller.get();
        idle();
    }

    /**
     * Opens the flow and agrees to the consent screen.
     */
    private void openAndAgree(String mode, String sections, String config) throws Exception {
        // The continue button stays disabled until the check is ticked, so the order of these two
        // clicks matters.
        open(mode, sections, AUTH, config);
        click(R.id.check);
        click(R.id.con_btn);
    }

    /**
     * Runs every task already queued on the main looper. Work started on other threads needs await
     * instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The id must be on the current screen, or findViewById returns null and performClick throws a
     * NullPointerException.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The tag strings, such as "tag_camera_frag" or "tag_types", are the ones the activity uses
     * when it adds each screen.
     */
    private boolean shows(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    /**
     * Builds the row view for a zero-based position straight from the adapter and clicks it, so
     * the row's own click listener does the choosing rather than the ListView's item click. With
     * types [id_card, passport], position 1 picks passport.
     */
    private void chooseType(int position) {
        ListView list = activity.findViewById(R.id.list);
        list.getAdapter().getView(position, null, list).performClick();
        idle();
    }

    /**
     * Typing filters the country list. The search string must leave exactly one match, such as
     * "pakis", which the flow records as country "PK".
     */
    private void chooseCountry(String search) throws Exception {
        ((EditText) activity.findViewById(R.id.search_bar)).setText(search);
        RecyclerView list = activity.findViewById(R.id.country_list);
        // Filtering can finish on a later looper turn, so the test polls for a single remaining
        // row instead of reading the count at once.
        await(() -> list.getAdapter().getItemCount() == 1);
        // Creates and binds a holder for row 0 by hand, so the click reaches the same listener a
        // displayed row would have.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, 0);
        holder.itemView.performClick();
        idle();
    }

    /**
     * Record on the proof screen: the system's video capture writes the bytes to the output URI.
     */
    private void record(byte[] video) throws Exception {
        click(R.id.record_video);
        // The record button must start a video capture for result whose output URI comes from the
        // library's file provider.
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.example.shuftipro.library.file.provider", output.getAuthority());
        // The URI's last segment names a file in the app's external pictures directory. Writing
        // the bytes there plays the part of the camera app, so the flow reads exactly these bytes
        // as the proof.
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(video);
        }
        // The result carries no data intent, so the recording can only be found through the output
        // URI chosen before.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        idle();
    }

    /**
     * Back camera at id 0 and front at id 1, so getLastOpenedCameraId shows which side was opened:
     * 1 for face, 0 for an address bill.
     */
    private static void cameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    /**
     * Tests call this after openAndAgree, before any step that opens the camera.
     */
    private void cameraFeature() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    /**
     * The result screen follows a server call made off the main thread, so one idle is not enough.
     * The check also waits until main_tv is inflated before text reads it.
     */
    private void awaitResultScreen() throws Exception {
        await(() -> shows("tag_res_frag") && activity.findViewById(R.id.main_tv) != null);
    }

    @Test
    public void consentAgreementTogglesContinueAndCancelCloses() throws Exception {
        open("any", "\"face\":{}", AUTH, "{}");
        // Continue starts disabled, and both the checkbox and the row around it flip the same
        // state.
        assertFalse(activity.findViewById(R.id.con_btn).isEnabled());
        click(R.id.check);
        assertTrue(activity.findViewById(R.id.con_btn).isEnabled());
        click(R.id.agree_layout);
        assertFalse(activity.findViewById(R.id.con_btn).isEnabled());
        click(R.id.cancel_btn);
        // Cancel reports "verification_process_closed" as "1" to the host callback and finishes
        // the activity.
        assertEquals("1", result.get("verification_process_closed"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingCredentialEndsAtOnce() throws Exception {
        // The auth object has no secret_key. The error is reported during open, before any screen
        // is used.
        open("any", "\"face\":{}", "{\"client_Id\":\"client\"}", "{}");
        assertEquals("Secret key is missing", result.get("error"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wholeRunWithCameraCountryRecordAndSkippedBackSideIsAccepted() throws Exception {
        cameras();
        openAndAgree("any", "\"face\":{},\"document\":{\"supported_types\":[\"id_card\",\"passport\"]}", "{}");
        cameraFeature();

        // face: tutorial, then the camera, which opens the front one
        assertEquals("Face Verification", text(R.id.headingTextView));
        // Without captureEnabled, the face section goes tutorial, then a choice screen, where
        // captureImage opens the camera.
        click(R.id.btn_capture);
        click(R.id.captureImage);
        assertTrue(shows("tag_camera_frag"));
        // Id 1 is the front camera registered by cameras().
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        click(R.id.button_capture);
        // tv_ok confirms the photo and moves on to the next section.
        click(R.id.tv_ok);

        // document: its types, tutorial, issuing country, then a recorded video
        assertEquals(2, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
        chooseType(1);
        assertEquals("Document Verification", text(R.id.headingTextView));
        click(R.id.btn_capture);
        chooseCountry("pakis");
        // The document section also accepts a recorded video as its proof.
        record("document video".getBytes());

        // the back side may be skipped
        assertEquals(View.VISIBLE, activity.findViewById(R.id.skip_btn).getVisibility());
        // Skipping sends the run to the server without an additional proof.
        click(R.id.skip_btn);

        awaitResultScreen();
        assertEquals("Verified", text(R.id.main_tv));
        // The same request object passed to start now holds what the flow filled in. The proof is
        // the base64 of the recorded bytes.
        JSONObject document = request.getJSONObject("document");
        assertEquals("passport", document.getString("selected_type"));
        assertEquals("PK", document.getString("country"));
        assertEquals("document video", new String(Base64.getDecoder().decode(document.getString("proof"))));
        assertTrue(request.getJSONObject("face").getString("proof").length() > 0);

        // Closing the result screen hands the server's event and the request's reference to the
        // host callback.
        click(R.id.processed_btn);
        assertEquals("verification.accepted", result.get("event"));
        assertEquals("ref-2", result.get("reference"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyProofIsDeclinedWithTheReasonOnTheResultScreen() throws Exception {
        // A zero-length recording still reaches the server, which declines it.
        openAndAgree("video_only", "\"face\":{}", "{}");
        click(R.id.btn_capture);
        record(new byte[0]);
        awaitResultScreen();
        assertEquals("Verification Unsuccessful", text(R.id.main_tv));
        // The second line names the failing section first, here "face:".
        assertTrue(text(R.id.secound_tv).startsWith("face:"));
        click(R.id.processed_btn);
        assertEquals("verification.declined", result.get("event"));
        // The declined reason reported to the host is the SessionStore failure message, not the
        // server's wording.
        assertEquals(SessionStore.VerificationMessages.getFailureMessage(), result.get("declined_reason"));
    }

    @Test
    public void uploadedImageBecomesTheProof() throws Exception {
        openAndAgree("image_only", "\"face\":{}", "{}");
        click(R.id.btn_capture);
        // In image_only mode the record button is hidden, so only photo and upload paths remain.
        assertEquals(View.GONE, activity.findViewById(R.id.record_video).getVisibility());
        click(R.id.uploadImage);
        assertTrue(shows("tag_upload"));

        // The picked content URI is given two readable sources: a stream with the bytes and a
        // cursor whose DATA column points to a real file. Either way the flow reads the pick, it
        // gets the photo.
        File photo = new File(activity.getCacheDir(), "face.jpg");
        byte[] bytes = "a picked photo".getBytes();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(bytes);
        }
        Uri picked = Uri.parse("content://com.example.gallery/photos/5");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(bytes));
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        cursor.setResults(new Object[][]{{photo.getPath()}});
        shadowOf(activity.getContentResolver()).setCursor(picked, cursor);

        click(R.id.upload_btn);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The upload button starts a picker restricted to images.
        assertEquals("image/*", pick.intent.getType());
        // The picked URI comes back as the result intent's data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new android.content.Intent().setData(picked));
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.upload_preview).getVisibility());
        click(R.id.tv_ok);
        // Confirming the preview makes the picked image the face proof.
        assertTrue(request.getJSONObject("face").getString("proof").length() > 0);
    }

    /**
     * Picks on the upload screen: the resolver gives no path for the first, a path to a file that
     * is gone for the second.
     */
    @Test
    public void pickWithoutAReadableFileShowsAnErrorAndNoPreview() throws Exception {
        // Both modes run in one method. Each pass opens a new activity, which replaces the shared
        // fields.
        for (String mode : new String[]{"video_only", "any"}) {
            openAndAgree(mode, "\"face\":{}", "{}");
            click(R.id.btn_capture);
            click(R.id.uploadImage);
            // noPath has no cursor registered at all. gone has a cursor whose path names a file
            // never created in the cache directory.
            Uri noPath = Uri.parse("content://com.example.cloud/videos/1");
            Uri gone = Uri.parse("content://com.example.gallery/videos/2");
            RoboCursor cursor = new RoboCursor();
            cursor.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
            cursor.setResults(new Object[][]{{new File(activity.getCacheDir(), "gone.mp4").getPath()}});
            shadowOf(activity.getContentResolver()).setCursor(gone, cursor);
            for (Uri picked : new Uri[]{noPath, gone}) {
                // Cleared before each pick so the latest toast belongs to this pick alone.
                ShadowToast.reset();
                click(R.id.upload_btn);
                ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
                shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new android.content.Intent().setData(picked));
                idle();
                // The message names the mode and URI, so a failure shows which of the four cases
                // broke.
                assertEquals(mode + " " + picked, "Error", ShadowToast.getTextOfLatestToast());
                assertEquals(View.GONE, activity.findViewById(R.id.upload_preview).getVisibility());
            }
        }
    }

    /**
     * Screens that the framework recreates, or that were shown before their callback was set.
     */
    @Test
    public void screensWithoutTheirSettersStayUsable() throws Exception {
        // With one supported type, the types list still appears before the tutorial.
        openAndAgree("any", "\"document\":{\"supported_types\":[\"passport\"]}", "{}");
        assertTrue(shows("tag_types"));
        // recreate destroys the activity and builds a new one, and the framework restores the
        // types fragment without the calls the flow made when it first showed it. Building row 0
        // must still work.
        activity = controller.recreate().get();
        idle();
        Fragment types = activity.getSupportFragmentManager().findFragmentByTag("tag_types");
        ListView list = types.getView().findViewById(R.id.list);
        assertNotNull(list.getAdapter().getView(0, null, list));

        // A bare AppCompatActivity shows ReadyToTakeFragment from newInstance, with its arguments
        // as they stand and no callback set. Clicking skip must not throw.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ReadyToTakeFragment.newInstance(1, "any", "Germany", true, "passport", false))
                .commitNow();
        host.findViewById(R.id.skip_btn).performClick();
        assertEquals(View.VISIBLE, host.findViewById(R.id.skip_btn).getVisibility());
    }

    @Test
    public void captureEnabledOpensTheCameraWhoseCancelAsksFirst() throws Exception {
        cameras();
        // With captureEnabled, the capture button goes straight to the camera, with no choice
        // screen in between.
        openAndAgree("any", "\"face\":{}", "{\"captureEnabled\":true}");
        cameraFeature();
        click(R.id.btn_capture);
        assertTrue(shows("tag_camera_frag"));
        // Cancel on the camera asks through a dialog first. Its positive button closes the whole
        // flow.
        click(R.id.cancel_container);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraSwitchesSidesAndRetakeOffersTheCaptureAgain() throws Exception {
        cameras();
        // The address section with one bill type goes type, tutorial, country, then the camera.
        openAndAgree("image_only", "\"address\":{\"supported_types\":[\"utility_bill\"]}", "{\"captureEnabled\":true}");
        cameraFeature();
        chooseType(0);
        click(R.id.btn_capture);
        chooseCountry("germany");
        // Id 0 is the back camera, the one this section opens.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Switching sides reopens the camera with the other id, here 1 (front).
        click(R.id.button_ChangeCamera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        click(R.id.button_capture);
        // After a capture, the retake controls replace the capture controls.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraRetakeContainer).getVisibility());
        click(R.id.button_retake);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraCaptureContainer).getVisibility());
        // Retake hides its controls with INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.cameraRetakeContainer).getVisibility());
    }

    @Test
    public void requiredBackSideCannotBeSkippedAndBecomesTheAdditionalProof() throws Exception {
        // backside_proof_required is the string "1" here, as the request sends it.
        openAndAgree("any", "\"document_two\":{\"supported_types\":[\"driving_license\"],\"backside_proof_required\":\"1\"}", "{}");
        chooseType(0);
        assertEquals("Second Document Verification", text(R.id.headingTextView));
        click(R.id.btn_capture);
        chooseCountry("germany");
        record("front".getBytes());

        // The back-side prompt names the chosen country and the type's display name.
        assertTrue(text(R.id.second_line).endsWith("back of your Germany Driving License"));
        // With the back side required, skip is gone, so ready_btn is the only way on.
        assertEquals(View.GONE, activity.findViewById(R.id.skip_btn).getVisibility());
        click(R.id.ready_btn);
        record("back".getBytes());
        JSONObject section = request.getJSONObject("document_two");
        assertEquals("front", new String(Base64.getDecoder().decode(section.getString("proof"))));
        // The front recording stays in proof, and the back recording goes into additional_proof.
        assertEquals("back", new String(Base64.getDecoder().decode(section.getString("additional_proof"))));
        // Makes sure the run still reaches the result screen after both proofs.
        awaitResultScreen();
    }

    @Test
    public void consentTutorialFollowsTheChosenNoteType() throws Exception {
        openAndAgree("image_only", "\"consent\":{\"supported_types\":[\"printed\",\"handwritten\"]}", "{}");
        // Row 1 shows the display title of "handwritten". Building it with a null parent must
        // work.
        assertEquals("Handwritten Note", ((TextView) ((ListView) activity.findViewById(R.id.list)).getAdapter()
                .getView(1, null, null).findViewById(R.id.title)).getText().toString());
        chooseType(1);
        // The chosen note type is stored as the session request's configuration, and the tutorial
        // text follows it.
        assertEquals("handwritten", SessionStore.request.getConfiguration());
        assertEquals("Write the note by hand.", text(R.id.fourthInstructionTextView));
        click(R.id.btn_capture);
        assertTrue(shows("tag_proof"));
    }

    @Test
    public void noConnectionAtTheEndShowsTheDialogAndSaysSo() throws Exception {
        openAndAgree("any", "\"face\":{}", "{}");
        click(R.id.btn_capture);
        Context context = activity.getApplicationContext();
        // Connectivity is removed after consent, so the failure shows only when the finished run
        // would be sent.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        record("face video".getBytes());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("No Internet Connection", text(R.id.main_tv));
        click(R.id.processed_btn);
        // The result screen's message is also the error reported to the host.
        assertEquals("No Internet Connection", result.get("error"));
    }
}
