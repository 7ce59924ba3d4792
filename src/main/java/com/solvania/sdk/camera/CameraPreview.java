package com.solvania.sdk.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * Shows a camera's preview. The camera is handed in through restartPreview; the flash mode is kept
 * so that it also applies to the next camera handed in.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String LOG_TAG = CameraPreview.class.getSimpleName();

    private Camera camera;
    private int cameraId;
    private String flashMode;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    /**
     * Applies the mode when the open camera supports it; without a camera it waits for the next
     * restartPreview.
     */
    public void setFlashMode(String mode) {
        flashMode = mode;
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> supported = parameters.getSupportedFlashModes();
        if (supported != null && supported.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    /**
     * Shows the given camera's preview, the screen being held in portrait. A camera that replaces
     * another comes after the other was released, so only the same camera is stopped first.
     */
    public void restartPreview(Camera camera) {
        if (this.camera == camera && camera != null) {
            camera.stopPreview();
        }
        this.camera = camera;
        if (camera == null) {
            return;
        }
        if (flashMode != null) {
            setFlashMode(flashMode);
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        camera.setDisplayOrientation(front ? (360 - info.orientation % 360) % 360 : info.orientation);
        startPreview();
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(LOG_TAG, "Preview not started: " + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The fragment releases the camera on pause, which stops its preview already.
    }
}
