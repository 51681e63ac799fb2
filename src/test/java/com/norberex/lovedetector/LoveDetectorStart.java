/*
 * Runs the app once through openPreview plus two more seconds of main-looper time, then prints
 * what it reached. The lines give the requested orientation and full-screen flag, the texture and
 * draw view sizes, and whether a capture session is open, with the preview and photo reader sizes.
 * They also give the latest toast, whether frames are analysed, and the next activity started for
 * a result. Nothing is asserted; the output is meant to be read.
 */
package com.norberex.lovedetector;

import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: LoveDetectorActivity in its host (Robolectric), with one back camera and every
 * permission granted, run for two seconds; prints what the screen holds.
 * Run it with: mvn -q test -Dtest=LoveDetectorStart
 */
@RunWith(RobolectricTestRunner.class)
public class LoveDetectorStart {
    @Test
    public void start() {
        LoveDetectorActivity activity = AppHarness.openPreview().get();
        LoveDetectorFragment fragment = activity.cameraFragment;
        // Two seconds is more than the 1.5 s after which LicenseTest finds the picker started, so
        // the last line can show it.
        AppHarness.idleMain(2000);
        // A requested orientation of 0 is printed as landscape, and any other value as its number.
        System.out.println("Started " + activity.getLocalClassName()
            + (activity.getRequestedOrientation() == 0 ? ", landscape" : ", orientation " + activity.getRequestedOrientation())
            + ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0 ? ", full screen" : ""));
        System.out.println("Screen: " + fragment.getClass().getSimpleName() + " with texture "
            + fragment.textureView.getWidth() + "x" + fragment.textureView.getHeight() + " under draw view "
            + fragment.drawView.getWidth() + "x" + fragment.drawView.getHeight());
        // A non-null captureSession is printed as previewing.
        System.out.println("Camera: " + (fragment.captureSession != null ? "previewing " : "closed ")
            + fragment.previewReader.getWidth() + "x" + fragment.previewReader.getHeight()
            + ", photos " + fragment.captureReader.getWidth() + "x" + fragment.captureReader.getHeight());
        System.out.println("Licence: " + ShadowToast.getTextOfLatestToast() + " (frames "
            + (ImageProc.currentState == ImageProc.targetState ? "analysed)" : "not analysed)"));
        System.out.println("Next: " + shadowOf(activity).getNextStartedActivityForResult());
    }
}
