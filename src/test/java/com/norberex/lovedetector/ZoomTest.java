/*
 * Checks that a horizontal swipe over the fragment's view zooms the camera preview. A mock session
 * replaces the real one. Short or steep swipes must send no request, and a long leftward swipe
 * must send one repeating request whose crop region is centred.
 */
package com.norberex.lovedetector;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZoomTest {
    /**
     * Sends down, move and up events 50 ms apart, so the view sees one complete gesture from the
     * start point to the end point.
     */
    private static void swipe(View view, int fromX, int fromY, int toX, int toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void aSwipeLeftCropsThePreviewAboutItsCentre() throws Exception {
        LoveDetectorFragment fragment = AppHarness.openPreview().get().cameraFragment;
        // Replacing the session with a mock records every setRepeatingRequest call the swipes
        // trigger.
        CameraCaptureSession session = mock(CameraCaptureSession.class);
        fragment.captureSession = session;
        View screen = fragment.getView();
        int width = fragment.textureView.layoutBounds.width();
        int height = fragment.textureView.layoutBounds.height();

        // The first swipe covers a tenth of the width. The second drops more than half the height
        // over roughly half the width. Neither may send a request.
        swipe(screen, width - 10, 100, width - 10 - width / 10, 100);            // too short
        swipe(screen, width - 10, 10, width / 2, 10 + height / 2 + 1);           // too steep
        verify(session, never()).setRepeatingRequest(any(), any(), any());

        // Half the width to the left gives a zoom ratio of 0.9.
        swipe(screen, width - 10, 100, width / 2 - 10, 100);
        ArgumentCaptor<CaptureRequest> request = ArgumentCaptor.forClass(CaptureRequest.class);
        verify(session).setRepeatingRequest(request.capture(), any(), any());
        // The expected crop is 3600 by 2700 with margins of 200 and 150 on each side. That is 0.9
        // of a 4000 by 3000 region, centred within it.
        assertEquals(new Rect(200, 150, 3800, 2850), request.getValue().get(CaptureRequest.SCALER_CROP_REGION));
    }
}
