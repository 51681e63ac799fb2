/*
 * Checks the camera preview path of LoveDetectorFragment once AppHarness has opened it: the
 * readers' formats and sizes, the repeating preview request with its focus and exposure modes, and
 * the release of device, session, preview reader and background handler on pause. Two failure
 * paths are covered. The first is an error reported through the fragment's private state callback.
 * The second is a camera manager whose open call throws, swapped in for a single test through a
 * Robolectric shadow.
 */
package com.norberex.lovedetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    @Test
    public void opensTheBackCameraAndRepeatsThePreviewUntilPaused() {
        ActivityController<LoveDetectorActivity> controller = AppHarness.openPreview();
        LoveDetectorFragment fragment = controller.get().cameraFragment;

        // The largest JPEG by area, and the preview size closest to the screen's.
        assertEquals(ImageFormat.JPEG, fragment.captureReader.getImageFormat());
        // 1600 by 900 and 480 by 270 are the sizes the fragment must choose from the camera sizes
        // and screen that AppHarness sets up.
        assertEquals(1600, fragment.captureReader.getWidth());
        assertEquals(900, fragment.captureReader.getHeight());
        assertEquals(ImageFormat.YUV_420_888, fragment.previewReader.getImageFormat());
        assertEquals(480, fragment.previewReader.getWidth());
        assertEquals(270, fragment.previewReader.getHeight());
        assertNotNull(fragment.transformMatrix);

        assertNotNull(fragment.cameraDevice);
        assertNotNull(fragment.captureSession);
        // The preview request must target the YUV reader's surface so that preview frames reach
        // that reader.
        assertTrue(fragment.previewRequest.containsTarget(fragment.previewReader.getSurface()));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) fragment.previewRequest.get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH, (int) fragment.previewRequest.get(CaptureRequest.CONTROL_AE_MODE));

        // Pausing must null out the camera device, the session and the preview reader, and clear
        // the background handler.
        controller.pause();
        assertNull(fragment.cameraDevice);
        assertNull(fragment.captureSession);
        assertNull(fragment.previewReader);
        assertNull(fragment.backgroundHandler);
    }

    @Test
    public void aCameraErrorFinishesTheActivity() {
        LoveDetectorFragment fragment = AppHarness.openPreview().get().cameraFragment;
        // The callback is a private field, so it is read by reflection and invoked directly to
        // simulate the device reporting a fatal error.
        CameraDevice.StateCallback callback = ReflectionHelpers.getField(fragment, "stateCallback");

        callback.onError(fragment.cameraDevice, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);

        assertNull(fragment.cameraDevice);
        assertTrue(fragment.getActivity().isFinishing());
    }

    /** A camera that is in use elsewhere: opening it throws. */
    @Implements(CameraManager.class)
    public static class CameraInUse extends ShadowCameraManager {
        /**
         * Throwing from openCamera drives the fragment's failure path. The shadow applies only to
         * the test that names it in its Config.
         */
        @Implementation
        protected void openCamera(String cameraId, CameraDevice.StateCallback callback, Handler handler) throws CameraAccessException {
            throw new CameraAccessException(CameraAccessException.CAMERA_IN_USE);
        }
    }

    @Test
    @Config(shadows = CameraInUse.class)
    public void aCameraThatCannotBeOpenedStillLetsTheScreenPause() {
        ActivityController<LoveDetectorActivity> controller = AppHarness.openPreview();
        LoveDetectorFragment fragment = controller.get().cameraFragment;
        // The failed open leaves no device, yet pause must still complete and clear the background
        // handler.
        assertNull(fragment.cameraDevice);
        // The open/close lock is free again, so closeCamera does not wait for it forever.
        assertEquals(1, fragment.cameraOpenCloseLock.availablePermits());
        controller.pause();
        assertNull(fragment.backgroundHandler);
    }
}
