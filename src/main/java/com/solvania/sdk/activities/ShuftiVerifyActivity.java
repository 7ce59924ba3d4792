/*
 * Runs the native verification flow on screen, one fragment at a time. It takes the VerifyConfig
 * that Shuftipro stored under "key_data" and checks the credentials. It then walks the request's
 * sections in SECTIONS order, skipping any the request lacks. Within a section it moves from type
 * choice to tutorial, then country, then proof source, then the proof itself, writing the choices
 * and Base64 proofs into that section of the request JSON. Once the sections run out, the edited
 * request goes to the server through VerificationRequest and the answer is shown on the result
 * screen. Each report is read according to shownTag, and resultMap reaches the host listener once,
 * when the activity finishes.
 */
package com.solvania.sdk.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.example.shuftipro.R;
import com.solvania.sdk.api.VerificationRequest;
import com.solvania.sdk.fragment.DataStore;
import com.solvania.sdk.fragment.FragmentHelper;
import com.solvania.sdk.fragments.CameraFragment;
import com.solvania.sdk.fragments.ConsentFragment;
import com.solvania.sdk.fragments.CountrySelectionFragment;
import com.solvania.sdk.fragments.ProofSelectFragment;
import com.solvania.sdk.fragments.ReadyToTakeFragment;
import com.solvania.sdk.fragments.ResultFragment;
import com.solvania.sdk.fragments.SupportedTypesFragment;
import com.solvania.sdk.fragments.UploadFragment;
import com.solvania.sdk.fragments.VerificationTutorialFragment;
import com.solvania.sdk.listeners.CompletionListener;
import com.solvania.sdk.listeners.FileListener;
import com.solvania.sdk.listeners.TextResultListener;
import com.solvania.sdk.listeners.VerifyResult;
import com.solvania.sdk.request.SessionStore;
import com.solvania.sdk.request2.VerifyConfig;
import com.solvania.sdk.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The native verification: the consent screen, then one step for each section the request holds,
 * then the request with its proofs goes to the server and the result screen shows the outcome.
 * Each screen reports to this activity, which shows the next one.
 */
public class ShuftiVerifyActivity extends AppCompatActivity implements ResultFragment.ProceedListener, VerifyResult,
        FileListener, CompletionListener, ReadyToTakeFragment.ReadyStateFragment, TextResultListener {
    final String TAG = ShuftiVerifyActivity.class.getSimpleName();
    /**
     * The sections in their order; a section's index is its state on every screen.
     */
    private static final String[] SECTIONS = {"face", "document", "address", "consent", "document_two"};
    /**
     * Marks the video capture started by recordVideo, so onActivityResult acts only on that
     * answer.
     */
    private static final int RECORD_REQUEST_CODE = 300;

    /**
     * Holds the request JSON that the steps edit in place, and the host listener that
     * finishWithResult calls.
     */
    private VerifyConfig session;
    private JSONObject requestData;
    /**
     * Read with optString, so a missing key gives "" rather than null and the emptiness checks in
     * onCreate work.
     */
    private String clientId, secretKey, accessToken;
    /**
     * Filled as the flow goes on and handed to the listener once, in finishWithResult.
     */
    private final HashMap<String, String> resultMap = new HashMap<>();
    private String mode;
    /**
     * Index into SECTIONS of the section in progress. It is -1 before the first section and equals
     * SECTIONS.length once every section is done.
     */
    private int state = -1;
    /**
     * supportedType, country and backSide belong to the current section; nextSection clears all
     * three.
     */
    private String supportedType = "";
    private String country = "";
    private boolean backSide = false;
    /**
     * Set by recordVideo and read back in onActivityResult, once the camera app has written to it.
     */
    private File videoFile;
    /**
     * Null until the first screen is shown; onResult uses it to tell which screen sent a report.
     */
    private String shownTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shufti_verify);
        // Shuftipro puts the config here before starting this activity; without it, the next line
        // fails on null.
        session = (VerifyConfig) DataStore.getInstance().get("key_data");
        requestData = session.getRequestJson();
        // A request without verification_mode is handled as "any".
        mode = requestData.optString("verification_mode", "any");
        JSONObject auth = session.getResponseJson();
        clientId = auth.optString("client_Id");
        secretKey = auth.optString("secret_key");
        accessToken = auth.optString("access_token");
        // As on the onsite route, an access token makes client id and secret key optional.
        if (accessToken.isEmpty() && (clientId.isEmpty() || secretKey.isEmpty())) {
            // With no access token, an empty client id reports empty_client_id first; a set id
            // with an empty secret reports empty_secret_key. The return keeps the consent screen
            // from being shown after finishing.
            resultMap.put("error", getString(clientId.isEmpty() ? R.string.empty_client_id : R.string.empty_secret_key));
            finishWithResult();
            return;
        }
        // The consent screen's Continue and Cancel come back as onStarted and onCompleted.
        ConsentFragment consentFragment = ConsentFragment.newInstance("", "");
        consentFragment.setConsentListener(this);
        show(consentFragment, "tag_consent");
    }

    /**
     * The screen shown before is removed, so one screen fills the container at a time.
     */
    private void show(Fragment fragment, String tag) {
        if (shownTag != null) {
            FragmentHelper.removeFragmentByTag(this, shownTag);
        }
        shownTag = tag;
        FragmentHelper.addFragment(this, fragment, R.id.fragment_container, tag);
    }

    private JSONObject section() {
        // Returns null for a section the request lacks or one that is not a JSON object. Callers
        // after nextSection rely on state pointing at a present section.
        return requestData.optJSONObject(SECTIONS[state]);
    }

    /**
     * Consent: Continue.
     */
    @Override
    public void onStarted() {
        nextSection();
    }

    /**
     * Consent: Cancel.
     */
    @Override
    public void onCompleted() {
        resultMap.put("verification_process_closed", "1");
        resultMap.put("message", "User cancel the verification process");
        finishWithResult();
    }

    private void nextSection() {
        // Skips absent sections. Example: a request with only "document" and "consent" goes from
        // -1 to 1. After document it goes 2 then 3. After consent it goes 4 then 5, the length,
        // which sends the request. The bound is tested first, so section() is never called with
        // index 5.
        do {
            state++;
        } while (state < SECTIONS.length && section() == null);
        supportedType = "";
        country = "";
        backSide = false;
        if (state == SECTIONS.length) {
            sendRequest();
        } else if (state == 0) {
            showTutorial();
        } else {
            SupportedTypesFragment typesFragment = SupportedTypesFragment.newInstance(state, requestData);
            typesFragment.setContext(this);
            typesFragment.setListener(this);
            show(typesFragment, "tag_types");
        }
    }

    private void showTutorial() {
        VerificationTutorialFragment tutorialFragment = VerificationTutorialFragment.newInstance(state, mode);
        tutorialFragment.setListener(this);
        show(tutorialFragment, "tag_tutorial");
    }

    private void showProofSource() {
        // With capture enabled the source choice is skipped and the camera opens, for a back side
        // as well.
        if (session.isEnabled()) {
            takeProof("capture");
            return;
        }
        ProofSelectFragment proofFragment = ProofSelectFragment.newInstance(state, supportedType, mode);
        proofFragment.setListener(this);
        show(proofFragment, "tag_proof");
    }

    private void takeProof(String source) {
        if (source.equals("capture")) {
            // The first argument is true only for the face section.
            CameraFragment cameraFragment = CameraFragment.newInstance(state == 0, state, backSide, supportedType);
            cameraFragment.setListener(this);
            show(cameraFragment, "tag_camera_frag");
        } else if (source.equals("upload")) {
            UploadFragment uploadFragment = UploadFragment.newInstance(state, mode, supportedType, country, backSide);
            uploadFragment.setContext(this);
            uploadFragment.setListener(this);
            show(uploadFragment, "tag_upload");
        } else if (source.equals("record")) {
            // Video goes through an external camera app, and its result comes back in
            // onActivityResult.
            recordVideo();
        }
    }

    private void recordVideo() {
        try {
            // If the file cannot be created, the error is logged and no screen changes.
            videoFile = File.createTempFile("MP4_", ".mp4", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            // The authority is the package name plus ".library.file.provider" and has to match a
            // FileProvider declared under that authority.
            Uri output = FileProvider.getUriForFile(this, getPackageName() + ".library.file.provider", videoFile);
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            // Lets the camera app write the video to this activity's URI.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, RECORD_REQUEST_CODE);
        } catch (IOException e) {
            Log.e(TAG, "Unable to create the video file", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled recording or any other request code is ignored.
        if (requestCode == RECORD_REQUEST_CODE && resultCode == RESULT_OK) {
            // The whole video is read into memory and Base64-encoded, then stored through
            // onFileSaved, the same path an upload or photo takes.
            try (InputStream in = new FileInputStream(videoFile)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                onFileSaved(videoFile, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
            } catch (IOException e) {
                Log.e(TAG, "Unable to read the recorded video", e);
            }
        }
    }

    /**
     * Every screen of a step reports here; the screen shown tells what the report means.
     */
    @Override
    public void onResult(int reportedState, String type, String action, String value) {
        // reportedState is not used; the activity's own state picks the section. Example for the
        // document section: tag_types, then tag_tutorial, then tag_country, then tag_proof.
        try {
            if ("tag_types".equals(shownTag)) {
                supportedType = type;
                // Writes into the request's own section object, so the choice is part of what
                // sendRequest sends.
                section().put("selected_type", type);
                if (state == 3) {
                    // For the consent section, the chosen type is also stored as the shared
                    // request's configuration.
                    SessionStore.request.setConfiguration(type);
                }
                showTutorial();
            } else if ("tag_tutorial".equals(shownTag)) {
                // The document, address and document_two sections ask for a country; face and
                // consent go on to the proof source.
                if (state == 1 || state == 2 || state == 4) {
                    show(CountrySelectionFragment.newInstance(this, state, supportedType, mode), "tag_country");
                } else {
                    showProofSource();
                }
            } else if ("tag_country".equals(shownTag)) {
                // The code goes into the request; the display name comes from Utils.getName, which
                // the tests show gives null for an unknown code.
                section().put("country", value);
                country = Utils.getName(this, value);
                showProofSource();
            } else if ("tag_proof".equals(shownTag)) {
                // The action is "capture", "upload" or "record"; takeProof ignores any other
                // value.
                takeProof(action);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getStatusCode() {
        // Lets screens read the index of the section in progress.
        return state;
    }

    /**
     * The Base64 of a proof; a document's front proof is followed by the question for its back.
     */
    @Override
    public void onFileSaved(File file, String base64) {
        try {
            // The front proof goes under "proof" and the back under "additional_proof" of the same
            // section.
            section().put(backSide ? "additional_proof" : "proof", base64);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only document and document_two ask about a back side, and only after the front, so a
        // stored back side moves on.
        if ((state == 1 || state == 4) && !backSide) {
            // optString turns a number 1 into "1" as well, so either form makes the back side
            // required.
            boolean forceBackSide = "1".equals(section().optString("backside_proof_required"));
            ReadyToTakeFragment readyFragment = ReadyToTakeFragment.newInstance(state, mode, country, true, supportedType, forceBackSide);
            readyFragment.setReadyFragmentCB(this);
            show(readyFragment, "tag_ready");
        } else {
            nextSection();
        }
    }

    /**
     * Back side: Ready takes it the way the front was taken, Skip goes on.
     */
    @Override
    public void ReadyVideo(int type, boolean hint) {
        // hint true means Skip.
        if (hint) {
            nextSection();
        } else {
            // Set before the proof source opens, so the next onFileSaved stores the back proof and
            // moves to the next section.
            backSide = true;
            showProofSource();
        }
    }

    private void sendRequest() {
        // verify returns false only when there is no network. Otherwise the answer comes later
        // through onSuccess or onFailure on the main thread.
        if (!VerificationRequest.getInstance(clientId, secretKey, accessToken).verify(requestData, this, this)) {
            Utils.NoInternetDialog(this);
            // Without network, the map gets empty reference and event values, and the result
            // screen shows the no-internet text.
            resultMap.put("reference", "");
            resultMap.put("event", "");
            resultMap.put("error", "No Internet Connection");
            showResult(getString(R.string.no_internet_connection), getString(R.string.make_sure_internet_connection));
        }
    }

    @Override
    public void onSuccess(String responseText) {
        JSONObject response;
        try {
            response = new JSONObject(responseText);
        } catch (JSONException e) {
            // An answer that is not JSON becomes an empty object, so every field reads "" and the
            // title falls back to R.string.error.
            response = new JSONObject();
        }
        String event = response.optString("event");
        JSONObject errorJson = response.optJSONObject("error");
        // The error may be an object or a plain string. Example: {"error":{"message":"x"}} gives
        // "x", and {"error":"x"} also gives "x".
        String error = errorJson == null ? response.optString("error") : errorJson.optString("message");
        String declinedReason = response.optString("declined_reason");
        resultMap.put("reference", response.optString("reference"));
        resultMap.put("event", event);
        resultMap.put("error", error);
        resultMap.put("declined_reason", declinedReason);
        resultMap.put("response", responseText);
        // An unknown event is shown as its own text, and an empty one as R.string.error. Known
        // events get fixed titles; for example, "verification.accepted" in any case becomes
        // "Success".
        String title = event.isEmpty() ? getString(R.string.error) : event;
        if (event.equalsIgnoreCase("verification.accepted")) {
            title = "Success";
        } else if (event.equalsIgnoreCase("verification.declined")) {
            title = "Failure";
            // The decline reason is also kept in SessionStore.VerificationMessages.
            SessionStore.VerificationMessages.setFailureMessage(declinedReason);
        } else if (event.equalsIgnoreCase("request.pending")) {
            title = "Verification Completed";
        } else if (event.equalsIgnoreCase("request.invalid")) {
            title = "Invalid Request";
        } else if (event.equalsIgnoreCase("request.unauthorized")) {
            title = "Request Unauthorized";
        } else if (event.equalsIgnoreCase("request.timeout")) {
            title = "Request Timeout";
        }
        showResult(title, error);
    }

    /**
     * The server was not reached; the answer holds the error.
     */
    @Override
    public void onFailure(String responseText) {
        // VerificationRequest also sends answers that carry a verification_url here, and they are
        // read the same way as any other answer.
        onSuccess(responseText);
    }

    private void showResult(String title, String message) {
        ResultFragment resultFragment = ResultFragment.newInstance(title, message, "0");
        resultFragment.setListener(this);
        show(resultFragment, "tag_res_frag");
    }

    @Override
    public void onProceed() {
        // Proceed on the result screen ends the flow and delivers resultMap.
        finishWithResult();
    }

    private void finishWithResult() {
        // With no listener the map is dropped, but the activity still finishes.
        if (session.getListener() != null) {
            session.getListener().verificationStatus(resultMap);
        }
        finish();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The country screen carries this listener in its arguments; nothing of it is written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
