/*
 * Runs a one-photo capture screen with the android.hardware.Camera API. onResume picks a front or
 * back camera, opens it and hands it to a CameraPreview, and onPause releases it again. The
 * capture button takes one JPEG; the picture callback turns it upright, writes it to a cache
 * folder, reads it back as Base64 and, once written, deletes the file. The confirm button then
 * passes the path and Base64 to the FileListener set through setListener. Retake detaches and
 * reattaches the fragment so the pause and resume cycle reopens the camera, and the front-camera
 * flag, torch state and last result are static, so every instance shares them.
 */
package com.solvania.sdk.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.example.shuftipro.R;
import com.solvania.sdk.camera.CameraPreview;
import com.solvania.sdk.listeners.FileListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CameraFragment extends Fragment
{

    private static final String LOG_TAG = CameraFragment.class.getSimpleName();

    /**
     * Static, so all instances share it for as long as the process lives; the camera-search
     * methods also overwrite it as a side effect.
     */
    private static boolean frontCamera = false;
    /**
     * Records whether the torch was last switched on; it is read when a camera is reopened to
     * restore the torch and the flash icon.
     */
    private static boolean torchOn = false;
    /**
     * The last capture's path and Base64, set by the picture callback and read by the confirm
     * button; being static, they outlive the fragment that set them.
     */
    private static String savedImagePath = null;
    private static String savedImageBase64 = null;
    Context context;
    /**
     * Read from the arguments; values 1 and 4 show the document side line, and each value from 0
     * to 4 picks an after-capture text.
     */
    int verificationType;
    boolean backSide = false;
    private LinearLayout cancelContainer;
    private ImageButton changeCameraButton;
    private ImageView captureButton;
    private LinearLayout cameraPreviewContainer;
    private RelativeLayout retakeContainer;
    /**
     * Built in setupCameraViews, so taking a picture needs that method to have run first.
     */
    Camera.PictureCallback pictureCallback;
    private Camera camera;
    private CameraPreview cameraPreview;
    private ImageView flashButton;
    private TextView instructionTitle;
    private TextView instructionText;
    private CountDownTimer countDownTimer;
    private Button confirmButton;
    private FileListener imageCaptureListener;
    private RelativeLayout captureContainer;
    private Button retakeButton;
    private LinearLayout flashContainer;
    private ConstraintLayout topContainer;
    private String supportedType;
    private TextView sideText;
    View.OnClickListener retakeContainerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

        }
    };

    View.OnClickListener confirmClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Nothing is sent until a capture has set the path, and a failed save clears it again.
            if (imageCaptureListener != null && savedImagePath != null)
            {
                imageCaptureListener.onFileSaved(new File(savedImagePath), savedImageBase64);
            }
        }
    };
    View.OnClickListener retakeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            sideText.setVisibility(View.VISIBLE);

            captureButton.setClickable(true);
            // Needs the fragment to have been added under this tag; the lookup then returns this
            // same fragment.
            Fragment fragItself = getActivity().getSupportFragmentManager().findFragmentByTag("tag_camera_frag");
            FragmentTransaction fragTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            // Detaching and then attaching rebuilds the view and runs onPause and onResume again,
            // which releases and reopens the camera and resets the capture UI. They go in two
            // transactions: one that holds both leaves the fragment as it is.
            fragTransaction.detach(fragItself);
            // commitNow runs the detach at once, so the attach that follows is a separate, later
            // step.
            fragTransaction.commitNow();
            fragTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragTransaction.attach(fragItself);
            fragTransaction.commit();
        }
    };
    View.OnClickListener captureContainerClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {

        }
    };
    /**
     * Asks for confirmation before finishing the host activity.
     */
    View.OnClickListener cancelClickListener = new CancelClickListener(this);
    View.OnClickListener flashClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The torch is only toggled on the back camera; setFlashMode checks again for a flash
            // unit and an open camera.
            if (!cameraBusy && !frontCamera)
            {
                if (torchOn)
                {
                    torchOn = false;
                    flashButton.setImageResource(R.drawable.ic_flash_off_white);
                    setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
                else
                {
                    torchOn = true;
                    flashButton.setImageResource(R.drawable.ic_flash_on_white);
                    setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                }
            }
        }
    };
    /**
     * Consulted by the flash and camera-switch listeners, which ignore taps while it is true.
     */
    boolean cameraBusy = false;
    /**
     * Set false as soon as a picture is requested and true again when onResume opens a camera, so
     * repeated taps cannot call takePicture twice on one preview.
     */
    boolean readyToCapture = true;
    View.OnClickListener changeCameraClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (!cameraBusy)
            {
                if (Camera.getNumberOfCameras() > 1)
                {
                    // The open camera is let go first so that switchCamera can open the one facing
                    // the other way.
                    releaseCamera();
                    switchCamera();
                }
                else
                {
                    Toast.makeText(context, "Sorry, your phone has only one camera!", Toast.LENGTH_LONG).show();
                }
            }
        }
    };
    View.OnClickListener captureClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The torch is turned off before the shot and stays off until the user turns it on
            // again.
            if (torchOn)
            {
                torchOn = false;
                flashButton.setImageResource(R.drawable.ic_flash_off_white);
                cameraPreview.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            // The button is disabled and the side line hidden even when no capture follows; retake
            // and onResume enable the button again.
            captureButton.setClickable(false);
            sideText.setVisibility(View.GONE);
            if (readyToCapture)
            {
                final float scale = getContext().getResources().getDisplayMetrics().density;
                // Converts 120 dp to pixels, with + 0.5 rounding to the nearest pixel: at density
                // 2.0 this is (int) 240.5 = 240 px, the taller bar that holds the confirmation
                // title and text.
                int pixels = (int) (120 * scale + 0.5f);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, pixels);
                topContainer.setLayoutParams(params);
                topContainer.setBackgroundColor(Color.WHITE);
                showAfterCaptureInstructions(verificationType);
                captureContainer.setVisibility(View.INVISIBLE);
                retakeContainer.setVisibility(View.VISIBLE);
                // Pins the activity to the orientation it is in now, so the review screen stays in
                // it.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                else
                {
                    setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                // Only the JPEG callback is given; the shutter and raw callbacks are null.
                camera.takePicture(null, null, pictureCallback);
                readyToCapture = false;

            }


        }
    };

    /**
     * Stores the arguments in a Bundle under the keys that onCreateView reads back, so they
     * survive the framework recreating the fragment.
     */
    public static CameraFragment newInstance(boolean isFront, int verificationType, boolean backSide, String supportedType)
    {
        CameraFragment cf = new CameraFragment();
        Bundle savedData = new Bundle();
        savedData.putBoolean("is_to_open_front_cam", isFront);
        savedData.putInt("verification_type", verificationType);
        savedData.putBoolean("BackSide", backSide);
        savedData.putString("SupportedType", supportedType);
        cf.setArguments(savedData);
        return cf;
    }

    /**
     * Sets the title and, only for types 1 and 4, shows which page or side to photograph; for
     * those types supportedType must be non-null, because equalsIgnoreCase is called on it.
     */
    private void updateDocumentSideText()
    {
        instructionTitle.setText(getString(R.string.take_photo));
        if (verificationType == 1 || verificationType == 4)
        {
            sideText.setVisibility(View.VISIBLE);
            if (backSide)
            {
                if (supportedType.equalsIgnoreCase("passport"))
                {
                    sideText.setText("Second page of the passport");
                }
                else
                {
                    sideText.setText("Back side of the document");
                }
            }
            else
            {
                if (supportedType.equalsIgnoreCase("passport"))
                {
                    sideText.setText("Photo page of the passport");
                }
                else
                {
                    sideText.setText("Front side of the document");
                }
            }
        }
        else
        {
            sideText.setVisibility(View.GONE);
        }
    }

    private void showAfterCaptureInstructions(int type)
    {
        instructionText.setVisibility(View.VISIBLE);
        // Types 1 and 4 share one text; any other value keeps the current title and text, which is
        // still made visible.
        switch (type)
        {
            case 0:
                instructionTitle.setText(R.string.confirmation);
                instructionText.setText(getString(R.string.cam_face_verification_after));
                break;
            case 1:
            case 4:
                instructionTitle.setText(R.string.confirmation);
                instructionText.setText(getString(R.string.cam_document_verification_after));
                break;
            case 2:
                instructionTitle.setText(R.string.confirmation);
                instructionText.setText(getString(R.string.cam_address_verification_after));
                break;
            case 3:
                instructionTitle.setText(R.string.confirmation);
                instructionText.setText(getString(R.string.cam_consent_verification_after));
                break;
            default:
                break;
        }
    }

    /**
     * Returns the index of the first front-facing camera, or -1 if there is none, and sets
     * frontCamera to true when one is found, so calling it changes the shared state.
     */
    private int findFrontCameraId()
    {
        int cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++)
        {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            {
                cameraId = i;
                frontCamera = true;
                break;
            }
        }
        return cameraId;
    }

    /**
     * Runs the same search for a back-facing camera; a hit sets frontCamera to false, which is how
     * switchCamera flips sides.
     */
    private int findBackCameraId()
    {
        int cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++)
        {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
            {
                cameraId = i;
                frontCamera = false;
                break;
            }
        }
        return cameraId;
    }

    private boolean hasCamera(Context c)
    {
        if (c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Decodes the JPEG bytes at full size and turns them upright: 270 degrees for the front
     * camera, 90 for the back. A quarter turn swaps the sides, so a 4000x3000 frame becomes
     * 3000x4000, and filtering is on for smoother pixels.
     */
    private Bitmap decodeAndRotate(byte[] data)
    {
        Bitmap scaledImage = BitmapFactory.decodeByteArray(data, 0, data.length);
        int width = scaledImage.getWidth();
        int height = scaledImage.getHeight();
        Matrix mat = new Matrix();

        if (frontCamera)
        {
            mat.postRotate(270);
        }
        else
        {
            mat.postRotate(90);
        }

        scaledImage = Bitmap.createBitmap(scaledImage, 0, 0, width, height, mat, true);
        return scaledImage;
    }

    /**
     * Reads the saved file back, decodes it and compresses it again as JPEG at quality 100, so the
     * Base64 holds this new encoding rather than the file's own bytes. NO_WRAP keeps the result on
     * one line with no line breaks.
     */
    private String encodeImageToBase64(String pathName)
    {
        File imagefile = new File(pathName);
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(imagefile);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        Bitmap bm = BitmapFactory.decodeStream(fis);
        try
        {
            if (fis != null) fis.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        String encodedImage = Base64.encodeToString(b, Base64.NO_WRAP);

        return encodedImage;
    }

    /**
     * Does nothing when the fragment has no activity, as after it is detached.
     */
    private void setScreenOrientation(int orientation)
    {
        if (getActivity() != null)
        {
            getActivity().setRequestedOrientation(orientation);
        }
    }

    /**
     * Stops the preview after a capture; it starts again only through a later restartPreview call.
     */
    private void pausePreview()
    {
        if (camera != null)
        {
            camera.stopPreview();
            camera.lock();
        }
    }

    /**
     * Also clears the field, which lets onResume see camera == null and open a camera again.
     */
    private void releaseCamera()
    {
        if (camera != null)
        {
            camera.release();
            camera = null;
        }
    }

    /**
     * With metering-area support it sets auto focus on one 500-unit square around the touch,
     * weighted 800 within the 1 to 1000 weight range, and starts a focus run. Otherwise it runs a
     * focus once and then switches the mode to continuous picture.
     */
    private void focusOnTouch(MotionEvent event)
    {
        if (camera != null)
        {

            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getMaxNumMeteringAreas() > 0)
            {
                Rect rect = calculateFocusRect(event.getX(), event.getY());

                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                List<Camera.Area> meteringAreas = new ArrayList<>();
                meteringAreas.add(new Camera.Area(rect, 800));
                parameters.setFocusAreas(meteringAreas);

                camera.setParameters(parameters);
                camera.autoFocus(autoFocusCallback);
            }
            else
            {
                camera.autoFocus(new Camera.AutoFocusCallback()
                {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera)
                    {
                        camera.cancelAutoFocus();
                        // The parameters were read before the focus run; the mode is only written
                        // back when it is not already continuous picture.
                        if (!parameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                        {
                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                            camera.setParameters(parameters);
                        }
                    }
                });
            }
        }
    }

    // Maps a touch point on the preview to the camera's -1000..1000 focus area space.
    private Rect calculateFocusRect(float x, float y)
    {
        // Scales the touch to -1000..1000. On a 1000 px wide preview, x = 250 gives 0.25 * 2000 -
        // 1000 = -500, and the clamp shifts that by half the size to a left edge of -750, so the
        // square spans -750 to -250.
        int left = clampFocusCoordinate((int) ((x / cameraPreview.getWidth()) * 2000 - 1000), 500);
        int top = clampFocusCoordinate((int) ((y / cameraPreview.getHeight()) * 2000 - 1000), 500);
        return new Rect(left, top, left + 500, top + 500);

    }

    /**
     * Within range it returns the coordinate minus half the size. When the square would cross an
     * edge it returns 1000 - size/2 or -1000 + size/2, which is 750 or -750 for size 500.
     */
    private int clampFocusCoordinate(int coordinate, int focusSize)
    {
        if (Math.abs(coordinate) + focusSize / 2 > 1000)
        {
            if (coordinate > 0)
            {
                return 1000 - focusSize / 2;
            }
            else
            {
                return -1000 + focusSize / 2;
            }
        }
        else
        {
            return coordinate - focusSize / 2;
        }
    }

    /**
     * Handed to camera.autoFocus; the focus result is not used.
     */
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback()
    {

        @Override
        public void onAutoFocus(boolean success, Camera camera)
        {

        }
    };

    /**
     * Names a SampleApp folder inside the app's cache directory; context must already be set by
     * onCreateView.
     */
    private File getImageDirectory()
    {
        File cacheDir = context.getCacheDir();
        return new File(cacheDir, "SampleApp");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.activity_camera, container, false);
        // The screen starts in portrait; the capture listener later pins whichever orientation is
        // current at that moment.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The host activity serves as the Context for toasts, dialogs, the cache folder and the
        // preview.
        context = getActivity();

        captureButton = view.findViewById(R.id.button_capture);
        changeCameraButton = view.findViewById(R.id.button_ChangeCamera);
        cameraPreviewContainer = view.findViewById(R.id.camera_preview);
        flashButton = view.findViewById(R.id.buttonFlash);
        instructionTitle = view.findViewById(R.id.camera_instruction);
        instructionText = view.findViewById(R.id.camera_instructions);
        TextView countDownLabel = view.findViewById(R.id.countDownTextView);
        instructionTitle.setVisibility(View.VISIBLE);
        countDownLabel.setVisibility(View.GONE);
        flashContainer = view.findViewById(R.id.flash_container);
        confirmButton = view.findViewById(R.id.tv_ok);
        captureContainer = view.findViewById(R.id.cameraCaptureContainer);
        retakeContainer = view.findViewById(R.id.cameraRetakeContainer);
        retakeButton = view.findViewById(R.id.button_retake);
        cancelContainer = view.findViewById(R.id.cancel_container);
        topContainer = view.findViewById(R.id.camera_top_container);
        sideText = view.findViewById(R.id.side_text);

        Bundle args = getArguments();
        if (args != null)
        {
            frontCamera = args.getBoolean("is_to_open_front_cam", false);
            // Without a verification_type argument the value is 90, which matches no case, so no
            // side line is shown and no after-capture text is set.
            verificationType = args.getInt("verification_type", 90);
            backSide = args.getBoolean("BackSide", false);
            supportedType = args.getString("SupportedType", null);
            updateDocumentSideText();
        }
        // Runs after every view is found and the arguments are read, because it wires listeners
        // onto those views.
        setupCameraViews();
        return view;
    }

    public void setListener(FileListener listener)
    {
        imageCaptureListener = listener;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The camera is released whenever the fragment pauses, so another app, or this fragment on
        // its next resume, can open it.
        releaseCamera();
    }

    @Override
    public void onResume()
    {
        super.onResume();


        if (!hasCamera(context))
        {
            Toast.makeText(context, R.string.no_camera, Toast.LENGTH_LONG).show();
            getActivity().finish();
        }

        // A camera is opened only when none is held: on first start, after onPause and after a
        // retake.
        if (camera == null)
        {
            final float scale = getContext().getResources().getDisplayMetrics().density;
            // Converts 46 dp to pixels for the compact bar shown before capture: at density 3.0
            // this is (int) 138.5 = 138 px.
            int pixels = (int) (46 * scale + 0.5f);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, pixels);
            topContainer.setLayoutParams(params);
            topContainer.setBackgroundColor(Color.WHITE);
            updateDocumentSideText();
            instructionTitle.setText(getString(R.string.take_photo));
            instructionText.setVisibility(View.GONE);
            captureContainer.setVisibility(View.VISIBLE);
            retakeContainer.setVisibility(View.INVISIBLE);
            captureButton.setClickable(true);
            releaseCamera();
            // The front camera is probed first; the requested side is remembered before the probe changes it.
            boolean openFront = frontCamera;
            int cameraId = findFrontCameraId();

            // With no front camera, the switch button only shows a message, the back camera is
            // used and a torch that was on is restored.
            if (cameraId < 0)
            {
                changeCameraClickListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Toast.makeText(context, R.string.no_front_camera, Toast.LENGTH_LONG).show();
                    }
                };
                changeCameraButton.setOnClickListener(changeCameraClickListener);
                cameraId = findBackCameraId();
                if (torchOn)
                {
                    cameraPreview.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    flashButton.setImageResource(R.drawable.ic_flash_on_white);
                }
            }
            else if (!openFront)
            {
                // Reached when a front camera exists but the back one was asked for.
                cameraId = findBackCameraId();
                if (torchOn)
                {
                    cameraPreview.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    flashButton.setImageResource(R.drawable.ic_flash_on_white);
                }
            }
            camera = Camera.open(cameraId);
            cameraPreview.setCameraId(cameraId);

            // restartPreview hands the open camera to the preview view, which was built before any
            // camera existed.
            cameraPreview.restartPreview(camera);
            readyToCapture = true;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops a timer if one was set, so it cannot fire after the fragment is gone.
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    public void setupCameraViews()
    {

        // camera is still null here because onCreateView runs before onResume opens one; the
        // camera reaches the preview later through restartPreview.
        cameraPreview = new CameraPreview(context, camera);

        cameraPreviewContainer.addView(cameraPreview);
        cameraPreviewContainer.setFocusable(true);
        cameraPreviewContainer.requestFocus();
        captureButton.setOnClickListener(captureClickListener);
        changeCameraButton.setOnClickListener(changeCameraClickListener);

        flashButton.setOnClickListener(flashClickListener);
        flashContainer.setOnClickListener(flashClickListener);
        captureContainer.setOnClickListener(captureContainerClickListener);
        retakeContainer.setOnClickListener(retakeContainerClickListener);
        confirmButton.setOnClickListener(confirmClickListener);
        retakeButton.setOnClickListener(retakeClickListener);
        cancelContainer.setOnClickListener(cancelClickListener);


        // Runs when the JPEG is ready: it rotates the image, writes it at quality 90, reads it
        // back as Base64, removes the file and stops the preview. If the folder cannot be made,
        // nothing is saved and the earlier result stays.
        pictureCallback = new Camera.PictureCallback()
        {
            @Override
            public void onPictureTaken(byte[] data, Camera camera)
            {
                File imgDirectory = getImageDirectory();

                if (imgDirectory.exists() || imgDirectory.mkdirs())
                {
                    Bitmap bitmap = decodeAndRotate(data);
                    Date date = new Date();
                    // The timestamp is precise to the second, so two shots taken in the same
                    // second get the same name and the second overwrites the first.
                    @SuppressLint("SimpleDateFormat") final String sImageName = "SAMPLEAPP_IMG_" + (new SimpleDateFormat("yyyyMMddHHmmss").format(date) + ".jpg");
                    savedImagePath = imgDirectory.getPath() + File.separator + sImageName;
                    File imgFile = new File(savedImagePath);


                    FileOutputStream fos = null;
                    try
                    {
                        fos = new FileOutputStream(imgFile);
                        // If compression returns false, the file stays on disk and the path is
                        // cleared, so confirm never sends the Base64 of an earlier capture.
                        boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        fos.close();
                        if (compressed)
                        {
                            savedImageBase64 = encodeImageToBase64(savedImagePath);
                            // Once the Base64 is held, the file on disk is no longer kept.
                            imgFile.delete();
                        }
                        else
                        {
                            savedImagePath = null;
                        }
                    }
                    catch (Exception error)
                    {
                        Log.e(LOG_TAG, "File" + savedImagePath + "not saved: " + error.getMessage());
                        // Without a path, confirm sends nothing rather than an earlier capture.
                        savedImagePath = null;
                        try
                        {
                            if (fos != null) fos.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // Runs after each save attempt, whether or not it worked, and leaves the
                    // camera stopped until a retake.
                    pausePreview();
                }
                else
                {
                    Log.e("PhotoHandler", "Can't create directory to save image.");
                }
            }
        };


        cameraPreviewContainer.setOnTouchListener(new View.OnTouchListener()
        {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // Only the first touch of a gesture starts a focus; returning true claims the
                // whole gesture.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // Camera parameter calls may throw; the failure is logged and the touch is
                    // ignored.
                    try
                    {
                        focusOnTouch(motionEvent);
                    }
                    catch (Exception e)
                    {
                        Log.i(LOG_TAG, "Fail when camera try autofocus");
                    }
                }
                return true;
            }
        });
    }

    /**
     * Expects the current camera to have been released already, as the switch listener does. It
     * opens the first camera facing the other way, and the search flips frontCamera; if no such
     * camera is found, nothing is opened.
     */
    public void switchCamera()
    {
        int camId;
        if (frontCamera)
        {
            camId = findBackCameraId();
            if (camId >= 0)
            {
                cameraPreview.setCameraId(camId);
                camera = Camera.open(camId);

                cameraPreview.restartPreview(camera);
            }
        }
        else
        {
            camId = findFrontCameraId();
            if (camId >= 0)
            {
                cameraPreview.setCameraId(camId);
                camera = Camera.open(camId);
                // Moving to the front camera turns the torch off, since the flash listener and
                // setFlashMode both ignore the front camera.
                if (torchOn)
                {
                    torchOn = false;
                    flashButton.setImageResource(R.drawable.ic_flash_off_white);
                    cameraPreview.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
                cameraPreview.restartPreview(camera);
            }
        }
    }

    /**
     * Applies the mode only when the device has a flash, a camera is open and it faces back, then
     * restarts the preview with that camera. Any exception is printed and shown as a toast.
     */
    public void setFlashMode(String mode)
    {
        try
        {
            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && camera != null && !frontCamera)
            {
                cameraPreview.setFlashMode(mode);
                cameraPreview.restartPreview(camera);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(context, "Exception changing flashLight mode", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }
}
