/*
 * Lets the user pick an image or video from the device gallery, shows it in a confirmation
 * preview, and passes its Base64-encoded content to a FileListener when OK is pressed. newInstance
 * stores state, mode, supported type, country and a backside flag as arguments, onCreate copies
 * them into fields, and onCreateView wires the picker buttons and builds the instruction text from
 * them. Each pick returns through onActivityResult, which resolves a file path, applies a size
 * limit, rotates images by their EXIF orientation and swaps the picker area for the preview. The
 * mode string is matched by substring: "image" is tested first, then "video", and anything else
 * accepts either kind. setContext must be called before a pick result arrives, and setListener
 * before OK is pressed.
 */
package com.solvania.sdk.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.example.shuftipro.R;
import com.solvania.sdk.listeners.FileListener;
import com.solvania.sdk.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the picked media between onActivityResult and the OK press. Image mode keeps the decoded
 * bitmap, while video and any modes keep the finished Base64 text in encodedImage. The view
 * references are bound in onCreateView.
 */
public class UploadFragment extends Fragment {
    Button uploadButton;
    Button retakeButton;
    ImageView playButton;
    ImageView uploadedImageView;
    LinearLayout previewLayout;
    FileListener listener;
    TextView headingView;
    TextView instructionView;
    TextView maxSizeView;
    TextView maxVideoSizeView;
    Button okButton;
    Context context;
    /**
     * state selects the text set. 0 uses the face resources, 1 and 4 the front/back document
     * resources, 3 the consent resources, and 2 or any other value the address resources in
     * onCreateView. updateHeadingText and updateInstructionText have no case for values above 4,
     * so those values keep the earlier text.
     */
    private int state;
    /**
     * Read only with contains(), so a value such as "image_only" counts as image mode. A value
     * containing neither "image" nor "video" takes the either-kind path.
     */
    private String mode;
    /**
     * Tells picker results apart in onActivityResult. Only 200 and 265 are tested by value, so 266
     * and any other code fall into the last branch, which sorts the file by its extension.
     */
    int anyRequestCode = 266;
    int imageRequestCode = 200;
    int videoRequestCode = 265;
    /**
     * Payload handed to the listener, null until set. Image mode fills it only when OK is pressed.
     * Video and any modes fill it as soon as a pick passes the size check.
     */
    String encodedImage = null;
    /**
     * Last decoded bitmap after EXIF orientation correction, encoded to JPEG when OK is pressed in
     * image mode.
     */
    Bitmap bitmap;
    /**
     * Path from the MediaStore DATA column for the last video or any-mode pick. It is also turned
     * into the URI the VideoView plays.
     */
    String filePath;
    /**
     * The three instruction strings are rebuilt twice: once in onCreateView with the
     * ready-to-upload wording, and again in updateInstructionText after a pick succeeds.
     */
    String imageInstruction;
    String videoInstruction;
    String anyInstruction;
    private VideoView videoView;
    private String supportedType;
    private String country;
    private RelativeLayout dottedRectangleContainer, confirmImageContainer;
    /**
     * Only consulted for states 1 and 4, where it switches the front or photo-page wording to the
     * back or second-page wording.
     */
    private boolean backside;


    /**
     * Stores every setting under a fixed key that onCreate reads back. The key for the flag is
     * "Backside" with a capital B, so both sides must spell it the same way.
     */
    public static UploadFragment newInstance(int state,String mode,String supported_type,String country,boolean backside) {
        UploadFragment fragment = new UploadFragment();
        Bundle args = new Bundle();

        args.putInt("state", state);
        args.putString("mode", mode);
        args.putString("supported_type", supported_type);
        args.putString("country", country);
        args.putBoolean("Backside", backside);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Used for the content resolver in onActivityResult and getRealPathFromUri, and for every
     * toast. It must be set before a pick result is handled.
     */
    public void setContext(Context context){
        this.context=context;

    }
    /**
     * Receives onFileSaved from the OK button. Nothing checks it for null, so it must be set
     * before the user can press OK.
     */
    public void setListener(FileListener listener) {
        this.listener = listener;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults (state 0, null strings), and
        // onCreateView calls contains() on mode. The fragment therefore has to be built through
        // newInstance.
        if (getArguments() != null) {
            state = getArguments().getInt("state");
            mode = getArguments().getString("mode");
            supportedType = getArguments().getString("supported_type");
            country = getArguments().getString("country");
            backside = getArguments().getBoolean("Backside");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upload, container, false);
        headingView = view.findViewById(R.id.headingTextView);
        instructionView = view.findViewById(R.id.upload_screen_instruction);
        uploadButton = view.findViewById(R.id.upload_btn);
        previewLayout = view.findViewById(R.id.upload_preview);
        final ImageView uploadImageView = view.findViewById(R.id.uploadImage);
        uploadedImageView = view.findViewById(R.id.uploadedImage);
        retakeButton = view.findViewById(R.id.button_retake);
        okButton = view.findViewById(R.id.tv_ok);
        videoView = view.findViewById(R.id.video_preview_container);
        dottedRectangleContainer = view.findViewById(R.id.dotted_rectangle_container);
        playButton = view.findViewById(R.id.play_btn);

        maxSizeView = view.findViewById(R.id.maxsize);
        confirmImageContainer = view.findViewById(R.id.confirm_image);
        maxVideoSizeView = view.findViewById(R.id.vid_max);

        // Hides the size hint for the other kind of media. In any mode neither branch runs, so
        // both the photo and video limits stay visible.
        if (mode.contains("image")){
        maxVideoSizeView.setVisibility(View.INVISIBLE);
        }
        else if(mode.contains("video")){
            maxSizeView.setVisibility(View.INVISIBLE);
        }

        // Sets the state-specific heading. showConfirmationHeading replaces it after a successful
        // pick, and nothing here restores it.
        updateHeadingText();

        uploadButton.setOnClickListener(v -> {
            Intent intent =
                    new Intent(Intent.ACTION_PICK);
            if (mode.contains("image")) {
                intent.setType("image/*");
                startActivityForResult(intent, imageRequestCode);
            }
            else if (mode.contains("video")){
                intent.setType("video/*");
                startActivityForResult(intent, videoRequestCode);

            }else{
                intent.setType("*/*");
                String[] mimeTypes = {"image/*", "video/*"};
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                startActivityForResult(intent, anyRequestCode);
            }

        });

        // Tapping the dotted placeholder opens the same picker as the upload button. The three
        // picker listeners repeat the same branches and must be changed together.
        dottedRectangleContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =
                        new Intent(Intent.ACTION_PICK);
                if (mode.contains("image")) {
                    intent.setType("image/*");
                    startActivityForResult(intent, imageRequestCode);
                }
                else if (mode.contains("video")){
                    intent.setType("video/*");
                    startActivityForResult(intent, videoRequestCode);

                }else{
                    intent.setType("*/*");
                    String[] mimeTypes = {"image/*", "video/*"};
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    startActivityForResult(intent, anyRequestCode);
                }
            }
        });

        // Retake reopens the picker. A successful new result overwrites bitmap or encodedImage and
        // the preview, while a cancelled one leaves the current preview in place.
        retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent =
                        new Intent(Intent.ACTION_PICK);
                if (mode.contains("image")) {
                    intent.setType("image/*");
                    startActivityForResult(intent, imageRequestCode);
                }
                else if (mode.contains("video")){
                    intent.setType("video/*");
                    startActivityForResult(intent, videoRequestCode);

                }else{
                    intent.setType("*/*");
                    String[] mimeTypes = {"image/*", "video/*"};
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    startActivityForResult(intent, anyRequestCode);
                }
            }

        });

        // Hands the confirmed media to the listener with an empty File, so the payload travels
        // only in the Base64 string.
        okButton.setOnClickListener(v -> {
            if (mode.contains("image")) {
                // Encoding happens here rather than at pick time, so image mode re-encodes the
                // orientation-corrected bitmap as JPEG. The bytes sent are therefore not the
                // original file's bytes.
                encodedImage = encodeBitmapToBase64(bitmap);
                listener.onFileSaved(new File(""), encodedImage);

            }
            else if(mode.contains("video")){

                // Hides the preview before reporting, so playback is no longer visible once the
                // listener takes over.
                videoView.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);

                // encodedImage already holds the whole video file in Base64, set by
                // onActivityResult.
                listener.onFileSaved(new File(""), encodedImage);
            }
            else{
                videoView.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);

                // In any mode, encodedImage was filled at pick time with either the video file's
                // Base64 or the JPEG-encoded image.
                listener.onFileSaved(new File(""), encodedImage);
            }
        });

        // Replaced by the output of Utils.formatSupportedType before use. Both the "passport"
        // comparisons and the appended text below use that formatted value.
        supportedType = Utils.formatSupportedType(getContext(),supportedType);

        switch (state) {
            case 0:
                imageInstruction = getString(R.string.upload_face_image);
                anyInstruction = getString(R.string.upload_face_any);
                videoInstruction = getString(R.string.upload_face_video);
                // Picks image wording if mode contains "image" and video wording otherwise, then
                // replaces it with the any wording when mode contains "any". For mode "any", the
                // video text is set first and immediately overwritten.
                instructionView.setText(mode.contains("image") ? imageInstruction : videoInstruction);
                if (mode.contains("any")) instructionView.setText(anyInstruction);
                break;

            case 3:
                imageInstruction = getString(R.string.ready_to_upload_consent_image);
                anyInstruction = getString(R.string.ready_to_upload_consent_any);
                videoInstruction = getString(R.string.ready_to_upload_consent_video);

                instructionView.setText(mode.contains("image") ? imageInstruction : videoInstruction);
                if (mode.contains("any")) instructionView.setText(anyInstruction);
                break;

            // Reached for every state except 0 and 3. States 1 and 4 get document wording, and all
            // other states get address wording unless the type is a passport.
            default:
                // A non-empty country is placed between the resource text and the type. For
                // example, a back-side passport in state 1 reads as the second-page text, a space,
                // the country, a space, then the formatted type.
                if (!country.isEmpty()) {
                    if (state == 1 || state == 4) {
                        if (backside) {
                            if (supportedType.equalsIgnoreCase("passport")) {
                                imageInstruction = getString(R.string.upload_picture_of_second_page) + " " + country + " " + supportedType;
                                anyInstruction = getString(R.string.upload_any_of_second_page) + " " + country + " " + supportedType;
                                videoInstruction = getString(R.string.upload_video_of_second_page) + " " + country + " " + supportedType;
                            } else {
                                // getText returns a CharSequence, and string concatenation turns
                                // it into plain text, so any styling in the resource is not kept.
                                imageInstruction = getText(R.string.ready_to_upload_back_image) + " " + country + " " + supportedType;
                                anyInstruction = getText(R.string.ready_to_upload_back_any) + " " + country + " " + supportedType;
                                videoInstruction = getText(R.string.ready_to_upload_back_video) + " " + country + " " + supportedType;
                            }
                        } else {
                            if (supportedType.equalsIgnoreCase("passport")) {
                                imageInstruction = getString(R.string.upload_picture_of_photo_page) + " " + country + " " + supportedType;
                                anyInstruction = getString(R.string.upload_any_of_photo_page) + " " + country + " " + supportedType;
                                videoInstruction = getString(R.string.upload_a_video_of_photo_page) + " " + country + " " + supportedType;
                            } else {
                                imageInstruction = getText(R.string.ready_to_upload_front_image) + " " + country + " " + supportedType;
                                anyInstruction = getText(R.string.ready_to_upload_front_any) + " " + country + " " + supportedType;
                                videoInstruction = getText(R.string.ready_to_upload_front_video) + " " + country + " " + supportedType;
                            }
                        }
                    } else {
                        // A passport outside states 1 and 4 reuses the photo-page wording rather
                        // than the address wording.
                        if (supportedType.equalsIgnoreCase("passport")) {
                            imageInstruction = getString(R.string.upload_picture_of_photo_page) + " " + country + " " + supportedType;
                            anyInstruction = getString(R.string.upload_any_of_photo_page) + " " + country + " " + supportedType;
                            videoInstruction = getString(R.string.upload_a_video_of_photo_page) + " " + country + " " + supportedType;
                        } else {
                            imageInstruction = getText(R.string.ready_to_upload_addressImage) + " " + country + " " + supportedType;
                            anyInstruction = getText(R.string.ready_to_upload_address) + " " + country + " " + supportedType;
                            videoInstruction = getText(R.string.ready_to_upload_addressVideo) + " " + country + " " + supportedType;
                        }
                    }
                } else {
                    // Same choice as above with the country left out, so each string is the
                    // resource text, a space, and the formatted type. The empty-country case also
                    // has no passport-specific wording.
                    if (state == 1 || state == 4) {
                        if (backside) {
                            imageInstruction = getText(R.string.ready_to_upload_back_image) + " " + supportedType;
                            anyInstruction = getText(R.string.ready_to_upload_back_any) + " " + supportedType;
                            videoInstruction = getText(R.string.ready_to_upload_back_video) + " " + supportedType;
                        } else {
                            imageInstruction = getText(R.string.ready_to_upload_front_image) + " " + supportedType;
                            anyInstruction = getText(R.string.ready_to_upload_front_any) + " " + supportedType;
                            videoInstruction = getText(R.string.ready_to_upload_front_video) + " " + supportedType;
                        }
                    } else {
                        imageInstruction = getText(R.string.ready_to_upload_addressImage) + " " + supportedType;
                        anyInstruction = getText(R.string.ready_to_upload_address) + " " + supportedType;
                        videoInstruction = getText(R.string.ready_to_upload_addressVideo) + " " + supportedType;
                    }
                }
                instructionView.setText(mode.contains("image") ? imageInstruction : videoInstruction);
                if (mode.contains("any")) instructionView.setText(anyInstruction);
                break;
        }
        return view;
    }

    /**
     * Compresses to JPEG at quality 100 and Base64-encodes with NO_WRAP, so the result is one line
     * with no newline characters.
     */
    public String encodeBitmapToBase64(Bitmap image) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String encoded = Base64.encodeToString(byteArray, Base64.NO_WRAP);
        return encoded;
    }

    /**
     * Reads the whole file into memory and returns it Base64-encoded, or null when the file cannot
     * be opened or read.
     */
    private String encodeFileToBase64(File file) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Copies in 8 KiB chunks into a memory buffer. A file just under the 20,000 KiB video
        // limit is held in full as bytes, then as Base64 text about a third larger, roughly 26,700
        // KiB.
        byte[] buffer = new byte[8192];
        int bytesRead;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
            return null;
        }
        return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
    }


    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks are ignored and failed picks only show an error, so the current preview
        // and instruction text stay as they were.
        if (resultCode == Activity.RESULT_OK) {
            // Image mode keeps only the bitmap here. Encoding waits for the OK press.
            if (requestCode == imageRequestCode) {
                try {
                    Uri imageUri = data.getData();
                    // The stream is opened before decoding so correctOrientation can read EXIF
                    // from it on API 24 and later. Below that, only imagePath is used.
                    InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
                    bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);
                    // The DATA path serves two purposes: it supplies the file size, and below API
                    // 24 it is where correctOrientation reads EXIF from.
                    String imagePath = getRealPathFromUri(imageUri);
                    File file = new File(imagePath);
                    bitmap=correctOrientation(bitmap, inputStream, imagePath);
                    inputStream.close();
                    // Integer division gives whole KiB. A file of 16,383,999 bytes gives 15999 and
                    // is accepted, while 16,384,000 bytes gives 16000 and is rejected.
                    long imageSize = file.length() / 1024;
                    if (imageSize < 16000) {
                        // The confirm-stage instruction is set before the heading changes, and the
                        // preview views are shown only after both succeed. An exception thrown
                        // earlier in the try block therefore leaves the screen unchanged.
                        updateInstructionText();
                        showConfirmationHeading();
                        uploadedImageView.setImageBitmap(bitmap);
                        uploadedImageView.setVisibility(View.VISIBLE);
                        confirmImageContainer.setVisibility(View.VISIBLE);
                        dottedRectangleContainer.setVisibility(View.GONE);
                        uploadButton.setVisibility(View.GONE);
                        previewLayout.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(context, getString(R.string.max_photo), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

            } else if (requestCode == videoRequestCode) {
                // Video picks are never decoded. The file is read raw, so the size check and
                // encoding both rely on the DATA path being readable.
                Uri videoUri = data.getData();
                filePath = getRealPathFromUri(videoUri);
                // A picker that gives no file path, or a file that can't be read, leaves the
                // earlier selection as it was.
                if (filePath == null) {
                    Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    return;
                }
                File video= new File(filePath);
                // Limit is under 20,000 KiB. A file of 20,480,000 bytes gives exactly 20000 and
                // goes to the oversized branch.
                long videoSize = video.length() /1024;
                if (videoSize <20000){
                    String encoded = encodeFileToBase64(new File(filePath));
                    if (encoded == null) {
                        Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    updateInstructionText();
                    showConfirmationHeading();
                    // Assigned only after encoding succeeds, so a read failure keeps the previous
                    // payload.
                    encodedImage = encoded;
                    dottedRectangleContainer.setVisibility(View.GONE);
                    videoView.setVisibility(View.VISIBLE);
                    uploadButton.setVisibility(View.GONE);
                    previewLayout.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                    confirmImageContainer.setVisibility(View.VISIBLE);
                    // Plays from the resolved file path rather than the content URI returned by
                    // the picker.
                    videoView.setVideoURI(Uri.parse(filePath));
                    videoView.requestFocus();
                    videoView.setZOrderOnTop(false);
                    videoView.start();
                    // When playback first completes, it is restarted and set to loop, so the
                    // preview keeps repeating until OK hides it.
                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            mediaPlayer.start();
                            mediaPlayer.setLooping(true);
                        }
                    });
                    // Each touch toggles playback. A touch while playing pauses and shows the play
                    // button with the pause icon. A touch while stopped resumes and hides the
                    // button, but only if canPause reports true.
                    videoView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if(videoView.isPlaying()){
                                playButton.setVisibility(View.VISIBLE);
                                playButton.setImageResource(R.drawable.ic_video_pause);
                                videoView.pause();
                            }else{
                                if(videoView.canPause()){
                                    playButton.setVisibility(View.INVISIBLE);
                                    videoView.start();
                                }

                            }
                            // Returning false leaves the touch unconsumed, so the VideoView's own
                            // touch handling still runs.
                            return false;
                        }
                    });
                }else{
                    // An oversized pick leaves the earlier preview in place and resumes it, if it
                    // can be paused, before showing the size error.
                    if(videoView.canPause()){
                        videoView.start();
                        playButton.setVisibility(View.GONE);
                    }
                    Toast.makeText(context, getString(R.string.max_video), Toast.LENGTH_SHORT).show();

                }

            } else {
                // Handles the either-kind picker and any unrecognised request code. Image or video
                // is decided from the resolved file name, not from a MIME type.
                Uri imageUri = data.getData();
                filePath = getRealPathFromUri(imageUri);
                if (filePath == null) {
                    Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    return;
                }
                File requestFile = new File(filePath);
                String fileName = requestFile.getName();
                // extension after the last dot decides between video and image
                String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
                // Only mp4 and mov count as video, ignoring case: "clip.MP4" gives "MP4" and is
                // played as video. A name without a dot yields the whole name, which fails this
                // test, so the file is treated as an image.
                if(ext.equalsIgnoreCase("mp4")||ext.equalsIgnoreCase("mov")){
                    // Same KiB limit as video mode. Unlike video mode, this branch also hides
                    // uploadedImageView, since an image may have been shown before.
                    long videoSize = requestFile.length() /1024;
                    if (videoSize <20000){
                        String encoded = encodeFileToBase64(new File(filePath));
                        if (encoded == null) {
                            Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        updateInstructionText();
                        showConfirmationHeading();
                        encodedImage = encoded;
                        dottedRectangleContainer.setVisibility(View.GONE);
                        videoView.setVisibility(View.VISIBLE);
                        uploadedImageView.setVisibility(View.GONE);
                        uploadButton.setVisibility(View.GONE);
                        previewLayout.setVisibility(View.VISIBLE);
                        playButton.setVisibility(View.GONE);
                        confirmImageContainer.setVisibility(View.VISIBLE);
                        videoView.setVideoURI(Uri.parse(filePath));
                        videoView.requestFocus();
                        videoView.setZOrderOnTop(false);
                        videoView.start();
                        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                mediaPlayer.start();
                                mediaPlayer.setLooping(true);
                            }
                        });
                        videoView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if(videoView.isPlaying()){
                                    playButton.setVisibility(View.VISIBLE);
                                    playButton.setImageResource(R.drawable.ic_video_pause);
                                    videoView.pause();
                                }else{
                                    if(videoView.canPause()){
                                        playButton.setVisibility(View.INVISIBLE);
                                        videoView.start();
                                    }

                                }
                                return false;
                            }
                        });

                    }else{
                        if(videoView.canPause()){
                            videoView.start();
                            playButton.setVisibility(View.GONE);
                        }
                        Toast.makeText(context, getString(R.string.max_video), Toast.LENGTH_SHORT).show();
                    }
                }else{
                    try {
                        // Same decode and EXIF steps as image mode, except that the path for EXIF
                        // below API 24 comes from filePath.
                        InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
                        bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);
                        bitmap=correctOrientation(bitmap, inputStream, filePath);
                        inputStream.close();
                        // Measured from the file on disk, not the bitmap. It uses the same 16000
                        // KiB limit as image mode.
                        long imageSize =requestFile.length() / 1024;
                        if (imageSize < 16000){
                            updateInstructionText();
                            showConfirmationHeading();
                            // Unlike image mode, the JPEG Base64 is produced now, because the OK
                            // handler in any mode sends encodedImage without re-encoding.
                            encodedImage = encodeBitmapToBase64(bitmap);
                            uploadedImageView.setImageBitmap(bitmap);
                            // Hides the video preview, which a previous pick in this mode may have
                            // shown.
                            videoView.setVisibility(View.GONE);
                            uploadedImageView.setVisibility(View.VISIBLE);
                            confirmImageContainer.setVisibility(View.VISIBLE);
                            dottedRectangleContainer.setVisibility(View.GONE);
                            uploadButton.setVisibility(View.GONE);
                            previewLayout.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(context, getString(R.string.max_photo), Toast.LENGTH_SHORT).show();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Asks the content resolver for the MediaStore DATA column of the picked URI and returns the
     * first row's value. It returns null when the query gives no cursor, and callers treat that as
     * a failed pick.
     */
    public String getRealPathFromUri(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        if(cursor!=null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            cursor.close();
            return path;
        }
        else return null;
    }

    /**
     * Switches the instruction to the confirm-stage wording after a successful pick. States 1 and
     * 4 share the same strings.
     */
    public void updateInstructionText() {
        switch (state) {
            case 0:
                imageInstruction = getString(R.string.cam_face_verification_after);
                videoInstruction = getString(R.string.camera_confirm_video_face);
                anyInstruction = getString(R.string.confirm_face);
                break;
            case 1:
                imageInstruction = getString(R.string.cam_document_verification_after);
                videoInstruction = getString(R.string.camera_confirm_video_doc);
                anyInstruction = getString(R.string.confirm_doc);
                break;
            case 2:
                imageInstruction = getString(R.string.cam_address_verification_after);
                videoInstruction = getString(R.string.camera_confirm_video_address);
                anyInstruction = getString(R.string.confirm_address);
                break;

            case 3:
                imageInstruction = getString(R.string.cam_consent_verification_after);
                videoInstruction = getString(R.string.camera_confirm_video_consent);
                anyInstruction = getString(R.string.confirm_consent);

                break;

            case 4:
                imageInstruction = getString(R.string.cam_document_verification_after);
                videoInstruction = getString(R.string.camera_confirm_video_doc);
                anyInstruction = getString(R.string.confirm_doc);

                break;
        }
        // Uses the same precedence as onCreateView: "any" wins over "image", and video wording is
        // the fallback.
        instructionView.setText(mode.contains("image") ? imageInstruction : videoInstruction);
        if (mode.contains("any")) instructionView.setText(anyInstruction);

    }

    /**
     * Sets the heading for states 0 to 4. Any other state leaves the text from the layout.
     */
    public void updateHeadingText() {

        switch (state) {
            case 0:
                headingView.setText(getString(R.string.face_verifications));
                break;
            case 1:
                headingView.setText(getString(R.string.document_verifications));
                break;
            case 2:
                headingView.setText(getString(R.string.address_verifications));
                break;
            case 3:
                headingView.setText(getString(R.string.consent_verifications));
                break;
            case 4:
                headingView.setText(getString(R.string.document_two_verifications));
                break;

        }

    }

    /**
     * Called after each successful pick, so the confirmation title replaces the state heading
     * until the fragment's view is created again.
     */
    public void showConfirmationHeading() {
        headingView.setText(getString(R.string.confirmation));
    }

    /**
     * Reads the EXIF orientation tag and returns a rotated or flipped copy of the bitmap, or the
     * same bitmap when no change applies. The caller must pass a stream that has not been consumed
     * yet on API 24 and later.
     */
    public static Bitmap correctOrientation(Bitmap bitmap,InputStream inputStream,String path) throws IOException {
        ExifInterface ei = null;
        // The stream constructor exists from API 24 (N). Older releases read the tag from the file
        // path instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ei = new ExifInterface(inputStream);
        } else {
            ei = new ExifInterface(path);
        }
        // A missing tag counts as ORIENTATION_NORMAL, so the bitmap is returned unchanged.
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateBitmap(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateBitmap(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateBitmap(bitmap, 270);
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                return flipBitmap(bitmap, true, false);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return flipBitmap(bitmap, false, true);
            // Normal, undefined, transposed and transversed orientations all land here and return
            // the bitmap as decoded.
            default:
                return bitmap;
        }
    }
    /**
     * Rotates around the origin and lets createBitmap size the result to the rotated bounds. A
     * 400x300 source rotated 90 degrees gives a 300x400 bitmap. Filtering is on, so non-right
     * angles are smoothed.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * A scale factor of -1 on an axis mirrors the image along that axis. For example, true, false
     * swaps left and right and keeps width and height the same.
     */
    public static Bitmap flipBitmap(Bitmap source, boolean horizontal, boolean vertical) {
        Matrix matrix = new Matrix();
        matrix.preScale(horizontal ? -1 : 1, vertical ? -1 : 1);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
