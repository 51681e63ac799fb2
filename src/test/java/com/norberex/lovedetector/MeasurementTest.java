/*
 * Drives a measurement from end to end with the licence state forced. Frames of a moving block are
 * delivered, and a tap on the measure button runs a five-second window. The focus lock and the
 * still capture then go to a mocked session, and a JPEG delivered to the capture reader is
 * composed with the overlay and saved. Further tests cover restarting after a result, a missing
 * storage permission, the focus and exposure state machine step by step, and which verdict each
 * percentage selects. openLicensedPreview runs first in most tests and installs the mock whose
 * capture and stopRepeating calls are verified.
 */
package com.norberex.lovedetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeasurementTest {
    private LoveDetectorFragment fragment;
    private VIDrawView2 view;
    /**
     * Set as the fragment's session, so capture requests are recorded instead of sent to a camera.
     */
    private CameraCaptureSession session;

    /** The app behind a valid licence, previewing; the session is the device's. */
    private void openLicensedPreview() {
        fragment = AppHarness.openPreview().get().cameraFragment;
        // Forcing the analysed state keeps the licence check from stopping frame analysis.
        ImageProc.currentState = ImageProc.targetState;
        fragment.imageProc.EngineReset();
        session = mock(CameraCaptureSession.class);
        fragment.captureSession = session;
        view = fragment.drawView;
    }

    private void drawScreen() {
        // Callers draw before tapping, so the button fields hold their drawn position.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time, sent to the fragment's root view, form a
        // tap.
        fragment.getView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        fragment.getView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The mocked result answers only the AF and AE state keys; Mockito returns null for any other
     * key.
     */
    private static TotalCaptureResult result(Integer afState, Integer aeState) {
        TotalCaptureResult result = mock(TotalCaptureResult.class);
        when(result.get(CaptureResult.CONTROL_AF_STATE)).thenReturn(afState);
        when(result.get(CaptureResult.CONTROL_AE_STATE)).thenReturn(aeState);
        return result;
    }

    /** Frames of a moving block through the 5-second window, then the focus lock, up to the still capture. */
    private CaptureRequest measureUntilStillCapture() throws Exception {
        AppHarness.deliver(fragment.previewReader, AppHarness.frame(64, 48, 0));
        drawScreen();
        tap(view.buttonCenter.x, view.buttonCenter.y);
        // Just after the tap the progress is 0, because the window has only started.
        assertEquals(0f, view.progressRatio, 0f);
        // Real sleeps, rather than looper idling, advance the window here. At 400 ms per frame
        // about 13 frames pass before progressRatio reaches 1, and i % 3 cycles the block through
        // columns 16, 32 and 0, so frames keep differing.
        for (int i = 1; view.progressRatio < 1; ++i) {
            Thread.sleep(400);
            AppHarness.deliver(fragment.previewReader, AppHarness.frame(64, 48, 16 * (i % 3)));
        }
        // Runs what the end of the window posted to the main looper, such as the processing toast.
        AppHarness.idleMain(0);
        assertTrue(ShadowToast.showedToast(fragment.getString(R.string.processing)));
        assertTrue(fragment.imageProc.measurement > 0);

        ArgumentCaptor<CaptureRequest> lock = ArgumentCaptor.forClass(CaptureRequest.class);
        // Exactly one capture has been made so far, the focus trigger, with any callback and
        // handler.
        verify(session).capture(lock.capture(), any(), any());
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) lock.getValue().get(CaptureRequest.CONTROL_AF_TRIGGER));

        // Answering with focus locked and exposure converged lets the callback go on to the still
        // capture.
        fragment.captureCallback.onCaptureCompleted(session, lock.getValue(),
            result(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED, CaptureResult.CONTROL_AE_STATE_CONVERGED));
        ArgumentCaptor<CaptureRequest> still = ArgumentCaptor.forClass(CaptureRequest.class);
        ArgumentCaptor<CameraCaptureSession.CaptureCallback> stillCallback = ArgumentCaptor.forClass(CameraCaptureSession.CaptureCallback.class);
        // The still capture is sent with its own callback and a null handler; both are captured so
        // the test can complete it by hand.
        verify(session).capture(still.capture(), stillCallback.capture(), isNull());
        // The still is completed with a result that holds no AF or AE state.
        stillCallback.getValue().onCaptureCompleted(session, still.getValue(), result(null, null));
        return still.getValue();
    }

    /**
     * A dark grey JPEG packed into one plane, in the form the capture reader receives.
     */
    private static Image jpeg(int width, int height) {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.DKGRAY);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return AppHarness.image(width, height, bytes.toByteArray());
    }

    private static Bitmap decode(File file) throws Exception {
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void aTapMeasuresFiveSecondsThenSavesTheComposedPhoto() throws Exception {
        openLicensedPreview();
        AppHarness.deliver(fragment.previewReader, AppHarness.frame(64, 48, 0));
        drawScreen();
        // A tap in the bottom-left corner, away from the button, must not start the window, so
        // startTime is still -1.
        tap(5, view.getHeight() - 5);
        assertEquals(-1L, fragment.imageProc.startTime);

        CaptureRequest still = measureUntilStillCapture();
        assertTrue(still.containsTarget(fragment.captureReader.getSurface()));

        AppHarness.deliver(fragment.captureReader, jpeg(2400, 1350));
        // Both loopers are drained, so work handed from the background thread to the main thread
        // finishes.
        AppHarness.idleCamera(fragment);
        AppHarness.idleMain(0);

        // The delivered 2400x1350 photo comes out as a 1920x1080 top bitmap.
        assertEquals(1920, view.topBitmap.getWidth());
        assertEquals(1080, view.topBitmap.getHeight());
        assertEquals(fragment.imageProc.measurement, view.percent, 0f);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith(fragment.getString(R.string.photo_saved) + " "));
        // The toast ends with the saved path after its last space, and the test cuts the path out
        // from there.
        File saved = new File(toast.substring(toast.lastIndexOf(' ') + 1));
        assertEquals("LoveDetector", saved.getParentFile().getName());
        assertTrue(saved.getName().startsWith("LD_") && saved.getName().endsWith(".jpg"));
        Bitmap decoded = decode(saved);
        assertEquals(1920, decoded.getWidth());
        // The overlay tints where the block moved; the percent bar runs up the left edge in green.
        int moved = decoded.getPixel(300, 400);
        // An overlay-tinted pixel has blue at least 20 below red or green, whereas the dark grey
        // photo has equal channels.
        assertTrue(Integer.toHexString(moved), Color.blue(moved) < Color.red(moved) - 20 || Color.blue(moved) < Color.green(moved) - 20);
        int bar = decoded.getPixel(10, 1070);
        assertTrue(Integer.toHexString(bar), Color.green(bar) > 150 && Color.red(bar) < 100);
        int background = decoded.getPixel(1800, 100);
        // Untinted areas keep the photo's dark grey of 0x44 per channel, within 6 to allow for
        // JPEG loss.
        assertEquals(0x44, Color.red(background), 6);
        assertEquals(0x44, Color.green(background), 6);
        ShadowContentResolver.InsertStatement insert = shadowOf(fragment.getActivity().getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        // The inserted media row's _data column holds the saved file's path.
        assertEquals(saved.getPath(), insert.getContentValues().getAsString("_data"));
    }

    @Test
    public void withAResultATapOrBackRestartsAndWithoutOneBackLeaves() throws Exception {
        openLicensedPreview();
        // Each restart action runs after a full measurement; afterwards a back press with no
        // result shown must finish the activity.
        Runnable tapAnywhere = () -> tap(5, 5);
        Runnable back = () -> fragment.getActivity().onBackPressed();
        for (Runnable restart : new Runnable[] {tapAnywhere, back}) {
            measureUntilStillCapture();
            AppHarness.deliver(fragment.captureReader, jpeg(640, 360));
            AppHarness.idleCamera(fragment);
            assertNotNull(view.topBitmap);
            ImageReader shownFrom = fragment.captureReader;

            restart.run();
            AppHarness.idleCamera(fragment);
            assertNull(view.topBitmap);
            assertEquals(-1f, view.percent, 0f);
            // The restart resets percent and measurement to -1 and clears the engine's row data,
            // along with removing topBitmap.
            assertEquals(-1f, fragment.imageProc.measurement, 0f);
            assertNull(fragment.imageProc.EngineGetVIData(64, 48, 0));
            assertTrue(fragment.captureReader != shownFrom);
            assertTrue(fragment.captureSession != session);

            // The camera reopened and checked the licence again; the test stands behind it again.
            ImageProc.currentState = ImageProc.targetState;
            // A fresh mock each round, so the next round's verify counts start from zero.
            session = mock(CameraCaptureSession.class);
            fragment.captureSession = session;
        }
        back.run();
        assertTrue(fragment.getActivity().isFinishing());
    }

    @Test
    public void withoutTheStoragePermissionTheResultIsNotSaved() {
        openLicensedPreview();
        // Denied only after opening, so the save is the first step to meet the denial.
        shadowOf((Application) fragment.getActivity().getApplication()).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Toasts from start-up are cleared, so a count of 0 shows that saving showed none.
        ShadowToast.reset();
        fragment.imageProc.saveBitmap(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        AppHarness.idleMain(0);
        // No LoveDetector folder is created under DCIM.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "LoveDetector").exists());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void theFocusStateMachineTakesThePictureOnlyWhenFocusAndExposureAllow() throws Exception {
        openLicensedPreview();
        // A positive measurement with no result shown allows a picture; later both are changed to
        // show that each one blocks it.
        fragment.imageProc.measurement = 50;
        Integer none = null;
        // state before, AF state, AE state, state after, still pictures taken so far
        Object[][] steps = {
            {1, none, none, 1, 1},
            {1, CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED, none, 1, 2},
            {1, CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN, none, 1, 3},
            {1, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED, CaptureResult.CONTROL_AE_STATE_CONVERGED, 4, 4},
            {1, CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED, CaptureResult.CONTROL_AE_STATE_SEARCHING, 2, 4},
            {2, none, CaptureResult.CONTROL_AE_STATE_CONVERGED, 2, 4},
            {2, none, CaptureResult.CONTROL_AE_STATE_PRECAPTURE, 3, 4},
            {3, none, CaptureResult.CONTROL_AE_STATE_PRECAPTURE, 3, 4},
            {3, none, CaptureResult.CONTROL_AE_STATE_CONVERGED, 4, 5},
            {0, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED, CaptureResult.CONTROL_AE_STATE_CONVERGED, 0, 5},
        };
        // Each row sets the state, sends one progress result, and checks the new state and the
        // running count of stopRepeating calls, one per still picture. In state 1, an absent,
        // passive-focused or scanning AF state takes a picture and stays at 1. Locked AF with
        // converged AE takes one and moves to 4, while locked AF with searching AE moves to 2
        // without one. State 2 moves to 3 only on PRECAPTURE. State 3 waits out PRECAPTURE, then
        // takes a picture and moves to 4. State 0 ignores results.
        for (Object[] step : steps) {
            fragment.captureState = (Integer) step[0];
            fragment.captureCallback.onCaptureProgressed(session, null, result((Integer) step[1], (Integer) step[2]));
            assertEquals(step[3], fragment.captureState);
            verify(session, times((Integer) step[4])).stopRepeating();
        }
        // After the table, the preview builder's AE precapture trigger is left at START.
        assertEquals(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START,
            (int) fragment.previewRequestBuilder.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER));

        // No picture while a result is shown, or before a measurement.
        view.topBitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        fragment.captureState = 1;
        fragment.captureCallback.onCaptureProgressed(session, null, result(none, none));
        view.topBitmap = null;
        fragment.imageProc.measurement = -1;
        fragment.captureCallback.onCaptureProgressed(session, null, result(none, none));
        // The count is still 5, so neither the shown result nor the -1 measurement led to a
        // picture from state 1.
        verify(session, times(5)).stopRepeating();
    }

    @Test
    public void theVerdictFollowsThePercentFromTheHighestDown() {
        // The view is drawn straight onto a canvas, so the activity starts without a camera or
        // permissions.
        view = AppHarness.start().get().cameraFragment.drawView;
        // The verdicts come from one string resource split on '/', highest first.
        String[] verdicts = view.getContext().getString(R.string.measurement_text).split("/");
        // 90.5 and 90 take different verdicts, so 90 itself already falls below the top one; 60,
        // 40 and 10 take the next three.
        float[] percents = {90.5f, 90f, 60f, 40f, 10f};
        for (int i = 0; i < percents.length; ++i) {
            view.percent = percents[i];
            List<String> texts = new ArrayList<>();
            Bitmap photo = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
            // The canvas records each drawText string instead of drawing it, so the test sees
            // exactly the texts drawMixedFull writes, in order.
            Canvas canvas = new Canvas(photo) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    texts.add(text);
                }
            };
            view.drawMixedFull(canvas, new Rect(0, 0, 320, 180), photo, null, true, false);
            // Exactly two strings are expected: the percent rounded half up (90.5 gives 91), then
            // the verdict.
            assertEquals(Arrays.asList(String.valueOf((int) (percents[i] + 0.5f)), verdicts[i]), texts);
        }
    }
}
