/*
 * Runs a Camera2 preview on the first camera that is not front-facing and has a stream
 * configuration map. Frames go to the texture view, to a YUV preview reader and, for still shots,
 * to a JPEG reader. Measurement state is kept in fields of ImageProc and VIDrawView2, where
 * negative values mean "not started". onResume starts a background HandlerThread, then opens the
 * camera at once or leaves that to surfaceTextureListener once the texture exists; onPause closes
 * the camera and joins the thread. Horizontal drags zoom through the sensor crop region, taps
 * reset or step back the measurement, and checkPermissions either explains or requests missing
 * permissions with request code 1.
 */
package com.norberex.lovedetector;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentCompat;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class LoveDetectorFragment extends Fragment implements FragmentCompat.OnRequestPermissionsResultCallback {
    public LoveDetectorFragment() {
    }

    public static LoveDetectorFragment newInstance() {
        return new LoveDetectorFragment();
    }

    /**
     * Filled lazily by openCamera from the hosting activity when still null; openCamera then
     * registers this fragment on it and starts its authHelper.
     */
    public LoveDetectorActivity host;

    public AutoFitTextureView textureView;

    public VIDrawView2 drawView;

    /**
     * Built with this fragment at field initialisation, so it exists before any view callback;
     * setUpCameraOutputs calls its init() on every camera setup.
     */
    public ImageProc imageProc = new ImageProc(this);

    Handler handler = new Handler();

    /**
     * Raised once per permission request and lowered, never below zero, when the result for
     * request code 1 arrives. While it is positive, checks that are not user-initiated return
     * false without prompting again.
     */
    int permissionRetries = 0;

    /**
     * The last matrix configureTransform applied to textureView; it stays null until a transform
     * runs with a known previewSize.
     */
    public Matrix transformMatrix;

    Runnable pendingRunnable;

    /**
     * Installed by onResume and restartMeasurement only when the texture is not yet available.
     */
    private final TextureView.SurfaceTextureListener surfaceTextureListener = new PreviewSurfaceListener(this);

    CameraDevice cameraDevice;

    CaptureRequest previewRequest;

    CaptureRequest.Builder previewRequestBuilder;

    int surfaceHeight;

    int surfaceWidth;

    private String cameraId;

    CameraCaptureSession captureSession;

    private Size previewSize;

    private HandlerThread backgroundThread;

    /**
     * Handler of the background thread: camera open callbacks, both readers' listeners and
     * repeating requests are posted to it. It is null after stopBackgroundThread.
     */
    Handler backgroundHandler;

    /**
     * Maps display rotation to degrees; getJpegOrientation adds the sensor orientation to this
     * value.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * JPEG reader sized to the largest output by PreviewSizeComparator and rebuilt on every
     * setUpCameraOutputs. Only still-capture requests target it.
     */
    ImageReader captureReader;

    /**
     * YUV_420_888 reader at previewSize, created only while null. It keeps its first size until
     * closeCamera nulls it.
     */
    ImageReader previewReader;


    /**
     * Start point of a drag, set on a DOWN outside the button or on the first MOVE, and cleared on
     * UP.
     */
    private Point touchDown;

    private Point touchCurrent;

    /**
     * The DOWN branch of handleTouch acts only when this is 0 on entry and restores it before
     * returning.
     */
    private int touchDepth = 0;

    private final CameraDevice.StateCallback stateCallback = new CameraDeviceCallback(this);

    private final ImageReader.OnImageAvailableListener captureImageListener = new ImageAvailableDispatcher(this);

    private final ImageReader.OnImageAvailableListener previewImageListener = new ImageSaveListener(this);

    private boolean flashSupported;

    /**
     * 0 while previewing, 1 after lockFocus (STATE_WAITING_LOCK), 2 after runPrecaptureSequence
     * (STATE_WAITING_PRECAPTURE); unlockFocus sets it back to 0.
     */
    int captureState = 0;

    private static final int STATE_PREVIEW = 0;

    static final int STATE_WAITING_LOCK = 1;

    static final int STATE_WAITING_PRECAPTURE = 2;

    private int sensorOrientation;

    /**
     * One permit. openCamera takes it with a 2.5 s timeout before asking CameraManager;
     * closeCamera waits for it without a limit and returns it in finally.
     */
    Semaphore cameraOpenCloseLock = new Semaphore(1);



    /**
     * Results arriving while the activity finishes are ignored. Request code 1, the code
     * checkPermissions uses, only lowers permissionRetries; other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if(getActivity().isFinishing()) {
            return;
        }
        if(requestCode == 1) {
            if(permissionRetries > 0) {
                --permissionRetries;
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Order matters: setUpCameraOutputs picks cameraId, previewSize and the readers before
     * configureTransform reads previewSize, and both run before the open request names cameraId.
     */
    final void openCamera(final int w, final int h) {
        // Returns without opening anything when CAMERA is not granted.
        if(ContextCompat.checkSelfPermission(getActivity(), "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Activity activity = getActivity();
        if(host == null) {
            host = (LoveDetectorActivity) activity;
        }
        host.cameraFragment = this;
        // Runs on every openCamera call, so on each resume with an available texture and on each
        // restartMeasurement.
        host.authHelper.start(host);
        setUpCameraOutputs(w, h);
        configureTransform(w, h);
        CameraManager cm = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Waits up to 2500 ms for a permit still held by an earlier open or close; on timeout
            // it throws rather than opening alongside it.
            if(!cameraOpenCloseLock.tryAcquire(2500L, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            cm.openCamera(cameraId, stateCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            // No state callback follows a refused open, so the permit is given back here.
            cameraOpenCloseLock.release();
            e.printStackTrace();
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }
    }

    /**
     * Collects ungranted permissions in a fixed order: CAMERA, GET_ACCOUNTS, INTERNET,
     * WRITE_EXTERNAL_STORAGE. For example, if only GET_ACCOUNTS and storage are missing, a
     * two-element array results. When all are granted it returns null, not an empty array.
     */
    private String[] getMissingPermissions() {
        String permissions[] = new String[4];
        int index = 0;
        if(ContextCompat.checkSelfPermission(getActivity(), "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            permissions[index++] = "android.permission.CAMERA";
        }
        if(ContextCompat.checkSelfPermission(getActivity(), "android.permission.GET_ACCOUNTS") != PackageManager.PERMISSION_GRANTED) {
            permissions[index++] = "android.permission.GET_ACCOUNTS";
        }
        if(ContextCompat.checkSelfPermission(getActivity(), "android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
            permissions[index++] ="android.permission.INTERNET";
        }
        if(ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            permissions[index++] ="android.permission.WRITE_EXTERNAL_STORAGE";
        }
        if(index == 0) {
            return null;
        } else {
            // copyOf trims the four-slot buffer to the index entries actually filled.
            return Arrays.copyOf(permissions, index);
        }
    }

    /**
     * A null array gives an empty string. Otherwise the request_permissions text gets one added
     * line per recognised permission, in array order; null entries and other names add nothing.
     */
    final String getPermissionRationale(String permissions[]) {
        if(permissions == null) {
            return "";
        }
        String text = getString(R.string.request_permissions);
        for(int i = 0; i < permissions.length; i++) {
            if(permissions[i] == null) {
                continue;
            }
            if(permissions[i].equals("android.permission.CAMERA")) {
                text += "\n" + getString(R.string.request_permission_camera);
            }
            if(permissions[i].equals("android.permission.GET_ACCOUNTS")) {
                text += "\n" + getString(R.string.request_permission_accounts);
            }
            if(permissions[i].equals("android.permission.INTERNET")) {
                text += "\n" + getString(R.string.request_permission_inet);
            }
            if(permissions[i].equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
                text += "\n" + getString(R.string.request_permission_storage);
            }
        }
        return text;
    }

    public static void logDebug(String s) {
    }


    /**
     * Posts a ToastRunnable to the UI thread, so camera background callbacks can call it. The
     * message is dropped when the fragment has no activity.
     */
    final void showMessageOnUi(final String s) {
        Activity parent = getActivity();
        if(parent != null) {
            parent.runOnUiThread(new ToastRunnable(this, parent, s));
        }
    }

    /**
     * The Handler binds to the calling thread's looper, and the ForceLayoutRunnable for v runs 1.5
     * s later.
     */
    private void setupViewDelayed(final View v) {
        ForceLayoutRunnable setupView = new ForceLayoutRunnable(this, v);
        new Handler().postDelayed(setupView, 1500L);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_camera2_basic, container, false);
        rootView.setOnTouchListener(new FragmentTouchListener(this));
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        textureView = view.findViewById(R.id.texture);
        // Both views get their back-reference to the fragment before the delayed layout pass.
        textureView.attachFragment(this);
        drawView = view.findViewById(R.id.draw_view);
        drawView.attachFragment(this);
        setupViewDelayed(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The thread starts first because openCamera and the reader listeners post to
        // backgroundHandler.
        startBackgroundThread();
        if(textureView.isAvailable()) {
            openCamera(textureView.getWidth(), textureView.getHeight());
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    @Override
    public void onPause() {
        // Mirrors onResume: the camera is closed while backgroundHandler is still running, and
        // only then is the thread joined.
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }


    /**
     * Returns true only when no permission is missing; every other path returns false. Outside a
     * user-initiated call with a request outstanding, it returns false before checking anything.
     * Example: CAMERA missing with a rationale due and userInitiated false means a
     * ConfirmationDialog is shown, nothing is requested and permissionRetries is unchanged.
     */
    public boolean checkPermissions(boolean userInitiated) {
        if(userInitiated == false && permissionRetries > 0) {
            return false;
        }
        String permissions[] = getMissingPermissions();
        if(permissions != null && permissions.length != 0) {
            String authPermissions[] = new String[permissions.length];
            String permissionsExplain[] = new String[permissions.length];
            int explainCount = 0;
            int requestCount = 0;
            for(int i = 0; i < permissions.length; i++) {
                // Outside a user-initiated call, permissions for which a rationale is due go to the
                // explanation dialog rather than into the request.
                if(userInitiated == true || !FragmentCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    authPermissions[requestCount] = permissions[i];
                    requestCount++;
                } else {
                    permissionsExplain[explainCount] = permissions[i];
                    explainCount++;
                }
            }
            // Once any permission needs explaining, this call sends no request for the rest.
            if(explainCount > 0) {
                ConfirmationDialog explainPermissions = new ConfirmationDialog().setup(this, Arrays.copyOf(permissionsExplain, explainCount));
                explainPermissions.show(getChildFragmentManager(), "dialog");
            } else {
                if(requestCount > 0) {
                    // Paired with the decrement in onRequestPermissionsResult for request code 1.
                    permissionRetries++;
                    FragmentCompat.requestPermissions(this, Arrays.copyOf(authPermissions, requestCount), 1);
                }
            }
            return false;
        }
        return true;
    }

    public void notifyMessage(String message, boolean force) {
        showMessageOnUi(message);
    }

    /**
     * Needs cameraDevice, previewSize and both readers already set, so it must follow a successful
     * setUpCameraOutputs and camera open.
     */
    final void createCameraPreviewSession() {
        try {
            logDebug("createCameraPreviewSession 1");
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // After this, the texture view handles its own surface events instead of
            // surfaceTextureListener.
            textureView.setSurfaceTextureListener(textureView);
            logDebug("Init size " + previewSize.getWidth() + " " + previewSize.getHeight());
            // The texture buffer is sized to previewSize so camera frames are not rescaled into a
            // different buffer size.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(surface);
            logDebug("createCameraPreviewSession 2");
            // The repeating preview request feeds both the screen and the YUV reader, so every
            // preview frame reaches previewImageListener.
            previewRequestBuilder.addTarget(previewReader.getSurface());
            logDebug("createCameraPreviewSession 3");
            List<Surface> surfaces = new LinkedList<Surface>();
            surfaces.add(surface);
            // The JPEG surface must be part of the session for still captures to target it later,
            // even though preview requests leave it out.
            surfaces.add(captureReader.getSurface());
            surfaces.add(previewReader.getSurface());
            // With a null handler, SessionConfigCallback runs on the calling thread's looper.
            cameraDevice.createCaptureSession(surfaces, new SessionConfigCallback(this), null);
        } catch (final CameraAccessException e) {
            e.printStackTrace();
        }
        logDebug("createCameraPreviewSession end");
    }

    /**
     * Crops the preview to the camera's active array, scaled by zoom about its centre.
     */
    void onZoomChanged(float zoom) {
        if(captureSession == null) {
            return;
        }
        try {
            CameraManager cm = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
            Rect active = cm.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // dx and dy trim equal margins on each side. Example: an active width of 4000 at zoom
            // 0.8 gives dx = round(4000 * 0.2 / 2) = 400, so the crop spans 400 to 3600. Zoom 1
            // keeps the full array.
            int dx = Math.round(active.width() * (1.0F - zoom) / 2);
            int dy = Math.round(active.height() * (1.0F - zoom) / 2);
            previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(active.left + dx, active.top + dy, active.right - dx, active.bottom - dy));
            // previewRequest is stored, so unlockFocus's later setRepeatingRequest keeps the
            // current zoom.
            previewRequest = previewRequestBuilder.build();
            captureSession.setRepeatingRequest(previewRequest, captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private int getJpegOrientation(int rotation) {
        // Example: ROTATION_0 maps to 90; with a sensor at 90 that gives (90 + 90 + 270) % 360 =
        // 90. ROTATION_90 maps to 0 and gives (0 + 90 + 270) % 360 = 0.
        int rotationDegrees = ORIENTATIONS.get(rotation);
        return (rotationDegrees + sensorOrientation + 270) % 360;
    }

    private void lockFocus() {
        try {
            // The trigger is written into the shared preview builder, so later builds carry it
            // until unlockFocus replaces it with CANCEL.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            // The state is set before the capture is sent, so the callback already sees
            // STATE_WAITING_LOCK for its result.
            captureState = STATE_WAITING_LOCK;
            captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    final void runPrecaptureSequence() {
        try {
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            // As in lockFocus, the state changes before the capture so its result is read as
            // STATE_WAITING_PRECAPTURE.
            captureState = STATE_WAITING_PRECAPTURE;
            captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    final void captureStillPicture() {
        // No shot while measurement is still at the -1 that restartMeasurement sets, nor below
        // once a top bitmap is already shown.
        if(imageProc.measurement < 0.0F) {
            return;
        }
        try {
            final Activity activity = getActivity();
            if (null == activity || null == cameraDevice) {
                return;
            }
            if(drawView.topBitmap != null) {
                return;
            }
            final CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(captureReader.getSurface());
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            setAutoFlash(captureBuilder);
            final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation(rotation));
            CameraCaptureSession.CaptureCallback stillCaptureCallback = new SessionCaptureCallback(this);
            // Repeating preview frames stop before the single JPEG request; SessionCaptureCallback
            // gets its result on the calling thread's looper because the handler is null.
            captureSession.stopRepeating();
            captureSession.capture(captureBuilder.build(), stillCaptureCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves transformMatrix untouched until previewSize is known. bufferRect holds the preview
     * with width and height swapped. For ROTATION_90 and ROTATION_270, the view is mapped onto
     * that buffer, scaled to cover and rotated by 90 * (rotation - 2): -90 for ROTATION_90 and 90
     * for ROTATION_270. ROTATION_180 only turns 180 degrees, and ROTATION_0 leaves the identity.
     */
    final void configureTransform(final int viewWidth, final int viewHeight) {
        Activity activity = getActivity();
        if(null == textureView || null == previewSize || null == activity) {
            return;
        }
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if(Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // Covering scale: a 1920x1080 view over a 1280x720 preview gives max(1080/720,
            // 1920/1280) = 1.5.
            float scale = Math.max(
                    (float) viewHeight / previewSize.getHeight(),
                    (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else {
            if(Surface.ROTATION_180 == rotation) {
                matrix.postRotate(180, centerX, centerY);
            }
        }
        transformMatrix = matrix;
        textureView.setTransform(matrix);
        logDebug("configureTransform " + viewWidth + " " + viewHeight + " " + previewSize);
    }

    /**
     * With no draw view or a zero count, a new measurement starts; otherwise the back action
     * undoes a step.
     */
    public void onBackRequested() {
        if(drawView == null || drawView.count == 0) {
            imageProc.measure();
        } else {
            handleMeasureBack();
        }
    }

    /**
     * Does nothing while a result is shown (percent >= 0). Otherwise, for a positive appType, it
     * restarts the timer and clears progress and the top bitmap.
     */
    public void resetMeasurement(final Boolean clear) {
        if (drawView != null) {
            if (drawView.percent >= 0.0F) {
                return;
            }
            if (imageProc.appType > 0) {
                imageProc.startTime = System.currentTimeMillis();
                drawView.progressRatio = 0.0F;
                drawView.topBitmap = null;
            }
        }
    }

    /**
     * Returns whether the back action was consumed. With appType 2, each call lowers a positive
     * count by one; for example, count 3 takes three calls to reach 0. After that, a shown result
     * (percent >= 0) triggers a full restart; otherwise it returns false.
     */
    protected boolean handleMeasureBack() {
        logDebug("onMeasureBack() x " + drawView.count + " " + imageProc.appType);
        if(drawView.count >= 1 && imageProc.appType == 2) {
            logDebug("VIAPP.onMeasureBack() dec " + drawView.count);
            drawView.count = drawView.count - 1;
            logDebug("onMeasureBack() 1 ");
            return true;
        } else {
            logDebug("VIAPP.onMeasureBack() test " + drawView.percent);
            if(drawView != null && drawView.percent >= 0.0F) {
                logDebug("onMeasureBack() 2 ");
                restartMeasurement();
                return true;
            } else {
                logDebug("onMeasureBack() 3 ");
                return false;
            }
        }
    }

    /**
     * The -1 values are the "not started" markers read elsewhere: captureStillPicture skips while
     * measurement is negative, and resetMeasurement acts only while percent is negative. After the
     * engine resets, it repeats onResume's start path; startBackgroundThread first stops any
     * running thread.
     */
    protected void restartMeasurement() {
        imageProc.startTime = -1L;
        drawView.progressRatio = -1.0F;
        drawView.percent = -1.0F;
        imageProc.measurement = -1.0F;
        drawView.topBitmap = null;
        drawView.count = 0;
        imageProc.overlayBitmap = null;
        imageProc.EngineMeasurementRestsart();
        imageProc.EngineReset();
        startBackgroundThread();
        if(textureView.isAvailable()) {
            openCamera(textureView.getWidth(), textureView.getHeight());
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    public void showToast(String text, boolean isLongTime) {
        Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                text,
                isLongTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Needs an open captureSession and a previewRequestBuilder from createCameraPreviewSession.
     */
    public void triggerFocusLock() {
        lockFocus();
    }

    /**
     * 1.0 is the full active array, the level every drag zoom starts from.
     */
    float getBaseZoom() {
        return 1.0F;
    }

    public boolean handleBack() {
        return handleMeasureBack();
    }

    /**
     * Every path returns true. A DOWN steps back when a result is shown, resets when it lands
     * inside the button, and otherwise records the drag start. A MOVE is ignored if its vertical
     * offset exceeds half the layout height or its horizontal offset is within a tenth of the
     * width. UP clears both points.
     */
    public boolean handleTouch(MotionEvent event) {
        logDebug("onTouchEvent " + event);
        if(event != null && drawView != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            if(touchDepth++ == 0) {
                float yPos = event.getY();
                int buttonPosition = drawView != null && drawView.clipRect != null ? drawView.clipRect.height() / 6 : 0;
                if (drawView.percent >= 0.0F) {
                    handleMeasureBack();
                } else {
                    if (drawView.isInsideButton(event.getX(), yPos)) {
                        resetMeasurement(false);
                    } else {
                        if (touchDown == null) {
                            touchDown = new Point(Math.round(event.getX()), Math.round(event.getY()));
                        }
                    }
                }
            }
            --touchDepth;
            return true;
        }
        if(event != null && event.getAction() == MotionEvent.ACTION_MOVE) {
            if(touchDown == null) {
                touchDown = new Point(Math.round(event.getX()), Math.round(event.getY()));
            }
            touchCurrent = new Point(Math.round(event.getX()), Math.round(event.getY()));
            Point delta = new Point(touchCurrent.x - touchDown.x, touchCurrent.y - touchDown.y);
            if(Math.abs(delta.y) > textureView.layoutBounds.height() / 2) {
                return true;
            }
            if(Math.abs(delta.x) <= textureView.layoutBounds.width() / 10) {
                return true;
            }
            // zoom = 1 + dx / width / 5, clamped to [0, 1]. Example: width 1000 and a drag of -300
            // give 1 - 0.06 = 0.94. Rightward drags exceed 1 and clamp back to the full array, so
            // only leftward drags zoom in.
            float ratio = (float) delta.x / textureView.layoutBounds.width();
            ratio /= 5.0F;
            ratio = getBaseZoom() + ratio;
            if(ratio < 0.0F) {
                ratio = 0.0F;
            }
            if(ratio > 1.0F) {
                ratio = 1.0F;
            }
            onZoomChanged(ratio);
            return true;
        }
        if(event != null && event.getAction() == MotionEvent.ACTION_UP) {
            touchCurrent = null;
            touchDown = null;
            return true;
        }
        return true;
    }

    /**
     * Without a flash, the builder's AE mode is left as it was.
     */
    final void setAutoFlash(CaptureRequest.Builder requestBuilder) {
        if (flashSupported) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
        }
    }

    // Lower is better: size difference weighted by the squared aspect-ratio mismatch.
    private static int sizeMismatchScore(float targetRatio, final Size sizeRef, final Size sizeBest) {
        // The score is a product, so a size that matches the reference in one dimension scores 0
        // whatever its ratio. Example: reference 1280x720 and candidate 1280x960 give xDiff 0 and
        // a score of 0. Candidate 1920x1080 at target 16/9 gives 640 * 360 * ~1 = 230400.
        int xDiff = Math.abs(sizeRef.getWidth() - sizeBest.getWidth());
        int yDiff = Math.abs(sizeRef.getHeight() - sizeBest.getHeight());
        float ratio = sizeBest.getWidth() * 1.0F / sizeBest.getHeight();
        float cost = 1.0F + Math.abs(ratio - targetRatio);
        return Math.round(xDiff * yDiff * cost * cost);
    }

    /**
     * The reference is (maxW, maxH) and the target ratio is expectW / expectH. Ties keep the
     * earlier index because the comparison is strict, and an empty array makes sizes[0] throw.
     */
    private static Size chooseBestSize(Size sizes[], final int expectW, final int expectH, final int maxW, final int maxH, final Size ref) {
        Size desired = new Size(maxW, maxH);
        float targetRatio = expectW * 1.0F / expectH;
        int leastCost = Integer.MAX_VALUE;
        int index = 0;
        for(int i = 0; i < sizes.length; i++) {
            int cost = sizeMismatchScore(targetRatio, desired, sizes[i]);
            if(cost < leastCost) {
                leastCost = cost;
                index = i;
            }
        }
        return  sizes[index];
    }

    /**
     * Configures the first camera that passes the filters and returns at once. If none qualifies,
     * cameraId and previewSize keep their earlier values. A NullPointerException anywhere in setup
     * ends it with the camera_error toast.
     */
    private void setUpCameraOutputs(final int width, final int height) {
        final Activity activity = getActivity();
        imageProc.init();
        CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            for(String cameraId : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if(facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    continue;
                }
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if(map == null) {
                    continue;
                }
                Size best = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new PreviewSizeComparator());
                captureReader = ImageReader.newInstance(best.getWidth(), best.getHeight(), ImageFormat.JPEG, 2);
                // JPEG images go to captureImageListener, while the YUV previewReader below is
                // wired to previewImageListener.
                captureReader.setOnImageAvailableListener(captureImageListener, backgroundHandler);

                int displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                // True when the display and sensor orientations differ by 90 degrees, for example
                // ROTATION_0 with a sensor at 90 or 270.
                boolean swappedDimensions = false;
                switch (displayRotation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180:
                        if (sensorOrientation == 90 || sensorOrientation == 270) {
                            swappedDimensions = true;
                        }
                        break;
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_270:
                        if (sensorOrientation == 0 || sensorOrientation == 180) {
                            swappedDimensions = true;
                        }
                        break;
                    default:
                        Log.e("LoveDetectorFragment", "Display rotation is invalid: " + displayRotation);
                }
                Point displaySize = new Point();
                activity.getWindowManager().getDefaultDisplay().getSize(displaySize);
                int rotatedPreviewWidth = width;
                int rotatedPreviewHeight = height;
                int maxPreviewWidth = displaySize.x;
                int maxPreviewHeight = displaySize.y;
                if(swappedDimensions) {
                    rotatedPreviewWidth = height;
                    rotatedPreviewHeight = width;
                    maxPreviewWidth = displaySize.y;
                    maxPreviewHeight = displaySize.x;
                }
                if (maxPreviewWidth > 1280) {
                    maxPreviewWidth = 1280;
                }
                // The height follows the view's aspect ratio at the capped width. Example: a
                // 1080x1920 view on a 1080x2340 display, swapped, gives 1920x1080 and a width of
                // 2340 capped to 1280, so height = 1080 * 1280 / 1920 = 720.
                maxPreviewHeight = Math.min(rotatedPreviewWidth, rotatedPreviewHeight) * maxPreviewWidth / Math.max(rotatedPreviewWidth, rotatedPreviewHeight);
                previewSize = chooseBestSize(map.getOutputSizes(SurfaceTexture.class), rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth, maxPreviewHeight, best);
                logDebug("Preview size: " + previewSize.getWidth() + " " + previewSize.getHeight());
                if(previewReader == null) {
                    logDebug("Try  YUV_420_888");
                    previewReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
                }
                logDebug("Try " + previewReader);
                previewReader.setOnImageAvailableListener(previewImageListener, backgroundHandler);
                // In portrait the preview's width and height are swapped, so both views match the
                // rotated frame.
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
                    drawView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
                } else {
                    textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
                    drawView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
                }
                Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                // A missing FLASH_INFO_AVAILABLE value counts as no flash.
                flashSupported = flashAvailable == null ? false : flashAvailable;
                this.cameraId = cameraId;
                return;
            }
        } catch(CameraAccessException e) {
            e.printStackTrace();
        } catch(NullPointerException e) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.camera_error), Toast.LENGTH_LONG).show();
        }
    }

    private void startBackgroundThread() {
        // Stopping first means repeated calls from onResume and restartMeasurement leave only one
        // background thread.
        stopBackgroundThread();
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if(backgroundThread != null) {
            // quitSafely lets already queued messages run, and join waits for them; if
            // interrupted, the fields stay set.
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void closeCamera() {
        try {
            // Waits with no timeout for any in-flight open, then closes the session before the
            // device, and the device before the readers.
            cameraOpenCloseLock.acquire();
            if (null != captureSession) {
                captureSession.close();
                captureSession = null;
            }
            if (null != cameraDevice) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (null != captureReader) {
                captureReader.close();
                captureReader = null;
            }
            if (null != previewReader) {
                previewReader.close();
                previewReader = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            cameraOpenCloseLock.release();
        }
    }

    /**
     * Shared by lockFocus, runPrecaptureSequence, unlockFocus and the zoomed repeating request, so
     * it sees every preview-side result.
     */
    CameraCaptureSession.CaptureCallback captureCallback = new AutoFocusCallback(this);

    final void unlockFocus() {
        try {
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            setAutoFlash(previewRequestBuilder);
            // The CANCEL trigger goes out once; the repeating request resumes from the stored
            // previewRequest rather than the builder, so the trigger is not repeated.
            captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
            captureState = STATE_PREVIEW;
            captureSession.setRepeatingRequest(previewRequest, captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
}
