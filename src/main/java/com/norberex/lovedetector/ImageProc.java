/*
 * Connects camera frames to the engine in native-lib. processFrame copies the first plane of each
 * accepted frame into a reused buffer and feeds it to EngineAddImage. peekResult then rebuilds
 * drawView.frameBitmap one row at a time from EngineGetVIData. Once a measurement run is timed
 * (startTime > 0) and passes 5 seconds, the overlay is snapshotted and ProcessorResetTask is
 * posted. measure() reads the engine result and posts ProcessorUpdateTask. saveCapturedImage
 * decodes a still, blends the snapshot over it and saves it to DCIM and the MediaStore. Engine
 * calls are serialized on the static engineLock.
 */
package com.norberex.lovedetector;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.Image;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageProc {
    Bitmap sourceBitmap;
    public LoveDetectorFragment fragment;
    final Handler handler;
    Bitmap overlayBitmap;
    String lastSavedPath;
    int[] resultData;
    private int bufferSize;
    private byte[] buffer;
    public int appType = -1;
    DecimalFormat fpsFormat;
    public int frameCount;
    public long startTime;
    public float measurement;
    public int rowStride;
    public int imageHeight;
    public int frameBytes;
    public int pendingCount;
    /**
     * Shared by all instances, so engine calls from any ImageProc are serialized.
     */
    public static EmptyHolder engineLock;
    /**
     * processFrame does nothing while currentState differs from targetState, and they start as 1
     * and 2.
     */
    public static int currentState;
    public static int targetState;
    static {
        // Runs once, when the class is loaded, before any native Engine method can be called.
        System.loadLibrary("native-lib");
        ImageProc.engineLock = new EmptyHolder();
        ImageProc.currentState = 1;
        ImageProc.targetState = 2;
    }
    public ImageProc(final LoveDetectorFragment fragment) {
        this.sourceBitmap = null;
        this.overlayBitmap = null;
        this.resultData = null;
        this.bufferSize = 0;
        this.buffer = new byte[0];
        this.fpsFormat = new DecimalFormat("##.#");
        this.frameCount = 0;
        this.startTime = -1L;
        this.measurement = -1.0f;
        this.rowStride = 0;
        this.imageHeight = 0;
        this.frameBytes = 0;
        this.pendingCount = 0;
        // Bound to the looper of the constructing thread, which must have one; ProcessorResetTask
        // is posted here.
        this.handler = new Handler();
        this.fragment = fragment;
        this.log("ImageProc");
    }

    public static void addToGallery(final String path, final Context context) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("datetaken", System.currentTimeMillis());
        contentValues.put("mime_type", "image/jpeg");
        contentValues.put("_data", path);
        // The keys are the MediaStore column names for date taken, MIME type and file path, so the
        // row points at the file already written.
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
    }

    private File createImageFile() throws IOException {
        final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/LoveDetector/");
        file.mkdirs();
        // createTempFile adds random digits between the LD_ timestamp prefix and .jpg, so two
        // saves in the same second still get distinct names.
        final File tempFile = File.createTempFile("LD_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()), ".jpg", file);
        this.lastSavedPath = tempFile.getAbsolutePath();
        return tempFile;
    }

    /**
     * processFrame passes the reused frame buffer, its byte size (rowStride * height), the row
     * stride and the height.
     */
    public native int EngineAddImage(byte[] image, int size, int stride, int height);

    public native float EngineGetFPS();

    public native int EngineGetMode();

    public native int EngineGetModeAF();

    public native int EngineGetResultPnt(int p0, int p1);

    public native byte EngineGetVI(int p0, int p1);

    /**
     * peekResult calls this once per row and treats the result as one row of stride ARGB pixels,
     * or null when there is no data for that row.
     */
    public native int[] EngineGetVIData(int stride, int height, int row);

    public native float EngineMeasurement();

    public native float EngineMeasurementCurrent();

    public native void EngineMeasurementRestsart();

    public native void EngineReset();

    public native void EngineSetMode(int mode);

    public native void EngineSetModeAF(int p0);

    public native void EngineSetModeCompat(int mode);

    public native void EngineSetResultPnt(int p0, int p1, int p2, int p3);

    public native int EngineTest();

    protected void showMessage(final String text, final boolean error) {
        this.fragment.notifyMessage(text, error);
    }

    public void init() {
        this.log("Init");
        // The compatibility mode comes from the app_type string resource through loadAppType.
        this.EngineSetMode(2);
        this.EngineSetModeCompat(this.loadAppType());
    }

    public void log(final String text) {
    }

    public void measure() {
        this.fragment.showToast(this.fragment.getString(R.string.processing), false);
        // Resetting startTime stops the 5-second timer in processFrame, and the measurement read
        // here also unlocks decodeImage, which refuses while it is negative.
        synchronized (ImageProc.engineLock) {
            this.startTime = -1L;
            this.measurement = this.EngineMeasurement();
            // A nonzero count makes processFrame return at once, so live frames stop while the
            // result is shown.
            ++this.fragment.drawView.count;
        }
        // Posted to the main looper so ProcessorUpdateTask runs on the UI thread whatever thread
        // calls measure.
        new Handler(Looper.getMainLooper()).post(new ProcessorUpdateTask(this));
        this.fragment.drawView.buttonMode = false;
    }

    public int loadAppType() {
        this.appType = 120;
        final String stringResource = this.getStringResource("app_type");
        int n;
        // Mapping: ACMV1 gives 1, ACMV2 gives 2, ACMVS gives 4, and anything else, including the
        // empty string, gives 0; drawOverlay treats 2 as the split layout.
        if (stringResource.equalsIgnoreCase("ACMV1")) {
            n = 1;
        }
        else if (stringResource.equalsIgnoreCase("ACMV2")) {
            n = 2;
        }
        else if (stringResource.equalsIgnoreCase("ACMVS")) {
            n = 4;
        }
        else {
            n = 0;
        }
        return this.appType = n;
    }

    public String getStringResource(final String name) {
        String message;
        if (fragment == null) {
            message = "mApp == null";
        }
        else {
            final Activity activity = fragment.getActivity();
            if (activity != null) {
                // The resource is looked up by name at run time, so the name must exist as a
                // string in the app's package.
                return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
            }
            message = "theApp == null";
        }
        this.log(message);
        // Callers get an empty string when the fragment or its activity is missing.
        return "";
    }

    protected boolean decodeImage(final Image image) {
        Bitmap sourceBitmap = null;
        boolean decoded = false;
        // Decoding is done only with a draw view and a measurement of zero or more; otherwise
        // sourceBitmap is left as it was.
        if (this.fragment.drawView != null && !(this.fragment.imageProc.measurement < 0.0f)) {
            final ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            final byte[] array = new byte[buffer.remaining()];
            buffer.get(array);
            // The first plane is treated as a compressed image; BitmapFactory returns null if it
            // cannot be decoded.
            final Bitmap bitmap = BitmapFactory.decodeByteArray(array, 0, array.length);
            if (bitmap != null) {
                final int width = bitmap.getWidth();
                final int height = bitmap.getHeight();
                // Limit the width to 1920 pixels, keeping the aspect ratio
                final int scaledWidth = (width < 1920) ? width : 1920;
                // Example: 4000x3000 becomes 1920 by 3000*1920/4000 = 1440; a 1280-wide image
                // keeps its size.
                sourceBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, height * scaledWidth / width, false);
            }
            // Assigned even when decoding failed, so a stale bitmap is replaced by null.
            this.sourceBitmap = sourceBitmap;
            if (this.sourceBitmap != null) {
                decoded = true;
            }
        }
        return decoded;
    }

    public void processFrame(final Image image) {
        // Frames are dropped while a reset is pending, while the states differ, without a draw
        // view, or while a measurement result is on screen.
        if (this.pendingCount > 0 || ImageProc.currentState != ImageProc.targetState || this.fragment.drawView == null || this.fragment.drawView.count != 0) {
            return;
        }
        final Image.Plane[] planes = image.getPlanes();
        final int rowStride = planes[0].getRowStride();
        final int height = image.getHeight();
        this.rowStride = rowStride;
        this.imageHeight = height;
        // Example: stride 1280 and height 720 give 921600 bytes.
        this.frameBytes = rowStride * height;
        final long currentTimeMillis = System.currentTimeMillis();
        synchronized (ImageProc.engineLock) {
            // The buffer is reallocated only when the frame size changes, so equal-sized frames
            // reuse it.
            if (this.frameBytes != this.bufferSize) {
                this.bufferSize = this.frameBytes;
                this.buffer = new byte[this.bufferSize];
            }
            // The button display is on only while a timed run is going, and each frame pushes the
            // next draw time 2 seconds ahead.
            this.fragment.drawView.buttonMode = this.startTime > 0L;
            if (this.fragment.drawView.buttonMode) {
                this.fragment.drawView.nextDrawTime = 2000L + currentTimeMillis;
            }
            final float fps = this.EngineGetFPS();
            // After the first frames only every other frame is passed to the engine
            boolean skipFrame = this.frameCount > 1 && this.frameCount % 2 == 0;
            // Frames 0 and 1 are processed, then even-numbered frames are skipped: 2 skipped, 3
            // processed, 4 skipped.
            if (!skipFrame) {
                final ByteBuffer buffer = planes[0].getBuffer();
                // The last row may end at the image width, short of the full stride.
                buffer.get(this.buffer, 0, Math.min(this.buffer.length, buffer.remaining()));
                // The engine receives the full bufferSize, even when fewer bytes were copied, with
                // the tail left from an earlier frame or zero.
                this.EngineAddImage(this.buffer, this.bufferSize, rowStride, height);
                this.peekResult(rowStride, height, false);
                this.fragment.drawView.overlayText = "";
                // Resolution and fps appear only for the first 30 frames; after that, each
                // processed frame clears the text.
                if (this.frameCount < 30) {
                    this.fragment.drawView.overlayText += " " + rowStride + "x" + height + " fps=" + this.fpsFormat.format(fps);
                }
            }
        }
        if (this.startTime > 0L) {
            final long elapsed = currentTimeMillis - this.startTime;
            // Example: 2500 ms into the run gives 0.5; the ratio can pass 1 until the check below
            // sets it to 1.
            this.fragment.drawView.progressRatio = elapsed / 5000.0f;
            if (elapsed > 5000L) {
                // A positive pendingCount makes the guard at the top return for every later frame
                // while it stays above zero.
                ++this.pendingCount;
                synchronized (ImageProc.engineLock) {
                    // keepOverlay true snapshots the final frame into overlayBitmap for
                    // saveCapturedImage.
                    this.peekResult(rowStride, height, true);
                }
                this.fragment.drawView.progressRatio = 1.0f;
                this.handler.post(new ProcessorResetTask(this));
            }
        }
        // Counted whether the frame was skipped or processed, which drives the alternation and the
        // 30-frame text limit.
        ++this.frameCount;
    }

    protected void drawOverlay(final Bitmap bitmap, final Bitmap overlay, final boolean full) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        try {
            final Canvas canvas = new Canvas(bitmap);
            final Rect clipRectIn = new Rect(0, 0, width, height);
            // App type 2 draws the overlay split with the image; every other type draws it over
            // the full image.
            if (this.appType == 2) {
                this.fragment.drawView.drawMixedSplit(canvas, clipRectIn, bitmap, overlay, full, false);
            }
            else {
                this.fragment.drawView.drawMixedFull(canvas, clipRectIn, bitmap, overlay, full, false);
            }
        }
        catch (Exception ex) {}
    }

    protected void saveCapturedImage(final Image image) {
        this.log("onImageReadyToSave " + this.measurement);
        this.fragment.drawView.percent = this.measurement;
        if (this.decodeImage(image)) {
            synchronized (VIDrawView2.syncLock) {
                // Needs overlayBitmap from peekResult(..., true); it is stretched to the decoded
                // still's size, for example 1920x1440.
                final Bitmap scaledBitmap = Bitmap.createScaledBitmap(this.overlayBitmap, this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight(), false);
                // A mutable ARGB_8888 copy is needed because Canvas can only draw into a mutable
                // bitmap.
                final Bitmap copy = this.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                this.drawOverlay(copy, scaledBitmap, true);
                // The displayed bitmap, the saved bitmap and the new sourceBitmap are separate
                // copies, so none of them shares pixels with another.
                this.fragment.drawView.topBitmap = Bitmap.createBitmap(copy);
                this.saveBitmap(Bitmap.createBitmap(copy));
                this.sourceBitmap = copy.copy(Bitmap.Config.ARGB_8888, true);
                this.fragment.drawView.postInvalidate();
            }
        }
    }

    protected void peekResult(final int stride, final int height, final boolean keepOverlay) {
        if (this.fragment.drawView == null) {
            return;
        }
        // The clip is copied from the texture view's last layout, so that view must have been laid
        // out already.
        this.fragment.drawView.clipRect = new Rect(this.fragment.textureView.layoutBounds);
        // allocateFrame must leave frameBitmap at least stride wide and height tall for the row
        // writes below.
        this.fragment.drawView.allocateFrame(stride, height);
        for (int i = 0; i < height; ++i) {
            this.resultData = this.EngineGetVIData(stride, height, i);
            if (this.resultData != null) {
                // Writes row i: stride pixels from offset 0 at x 0, one row high.
                this.fragment.drawView.frameBitmap.setPixels(this.resultData, 0, stride, 0, i, stride, 1);
            }
        }
        if (keepOverlay) {
            // A separate copy, because frameBitmap is rewritten on the next processed frame.
            this.overlayBitmap = Bitmap.createBitmap(this.fragment.drawView.frameBitmap);
        }
        this.log("onPeekResult " + stride + " " + height);
        // postInvalidate lets this run off the UI thread.
        this.fragment.drawView.postInvalidate();
    }

    protected void saveBitmap(final Bitmap bitmap) {
        // Saving stops silently unless storage is granted.
        if (ContextCompat.checkSelfPermission(this.fragment.getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The state is raised for the whole save and lowered at the end on every path past the
        // permission check, since exceptions are caught inside.
        ++this.fragment.drawView.state;
        this.getStringResource("app_name");
        if (bitmap != null && bitmap.getWidth() > 0) {
            try (final OutputStream os = new FileOutputStream(this.createImageFile())) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.flush();
                // The stream is closed before the MediaStore insert, so the JPEG is fully written
                // when the gallery row points at it.
                os.close();
                addToGallery(this.lastSavedPath, fragment.getActivity());
                this.showMessage(this.getStringResource("photo_saved") + " " + this.lastSavedPath, false);
            }
            catch (final Exception ex) {
                this.showMessage(this.getStringResource("photo_save_fail") + " " + ex.getMessage(), true);
            }
        }
        else {
            // String.valueOf prints "null" when no bitmap was given.
            this.showMessage(this.getStringResource("photo_save_fail") + " " + String.valueOf(bitmap), true);
        }
        --fragment.drawView.state;
    }
}
