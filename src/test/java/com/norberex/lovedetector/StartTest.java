/*
 * Starts LoveDetectorActivity and checks its window and view setup. This covers landscape
 * orientation, the full-screen flag, and the camera fragment placed in the container and held in
 * the activity's field. It also checks that the fragment's texture and draw views are found by id
 * and match in size.
 */
package com.norberex.lovedetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsFullScreenLandscapeWithTheCameraFragment() {
        LoveDetectorActivity activity = AppHarness.start().get();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // The flag is tested as a single bit, since other window flags may be set alongside it.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        LoveDetectorFragment fragment = (LoveDetectorFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        assertSame(activity.cameraFragment, fragment);
        View root = fragment.getView();
        assertSame(fragment.textureView, root.findViewById(R.id.texture));
        assertSame(fragment.drawView, root.findViewById(R.id.draw_view));
        // The draw view must be laid out at exactly the texture view's width and height.
        assertEquals(fragment.textureView.getWidth(), fragment.drawView.getWidth());
        assertEquals(fragment.textureView.getHeight(), fragment.drawView.getHeight());
        assertNotNull(fragment.textureView.getSurfaceTextureListener());
        assertEquals(1, fragment.drawView.mode);
    }
}
