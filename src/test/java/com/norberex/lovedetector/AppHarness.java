/*
 * Sets up the device around the app under Robolectric. It registers one back camera with its
 * stream sizes, grants permissions, starts the activity, hands the fragment's texture view a
 * surface and feeds mocked luminance images to the app's image readers. openPreview chains these
 * steps in a fixed order: the camera and the permissions before the activity starts, the surface
 * after setup, main-looper time next, and the background looper last. frame and image build
 * one-plane images whose buffer, row stride and size come only from the caller, and deliver calls
 * the reader's listener directly.
 */
package com.norberex.lovedetector;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Size;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;

/** Runs the app as the device would: one back camera, the permissions, the texture's surface. */
final class AppHarness {
    /**
     * Granted together by openPreview; tests then deny single ones on the application shadow to
     * take the path without them.
     */
    static final String[] PERMISSIONS = {
        "android.permission.CAMERA", "android.permission.GET_ACCOUNTS",
        "android.permission.INTERNET", "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * The sensor's full active pixel area, 4000 by 3000, reported as the camera's active array
     * size.
     */
    static final Rect ACTIVE_ARRAY = new Rect(0, 0, 4000, 3000);

    /**
     * Registers camera id "0" with the camera service shadow; openPreview calls it before the
     * activity starts, so the camera is already listed when the app looks for it.
     */
    static void addBackCamera() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, ACTIVE_ARRAY);
        // The builder takes the HAL's formats: BLOB (0x21) holds JPEG, 0x22 the preview's.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(0x21, new Size(640, 480))
            .addOutputSize(0x21, new Size(1600, 900))
            .addOutputSize(0x21, new Size(1280, 960))
            .addOutputSize(0x22, new Size(1920, 1080))
            .addOutputSize(0x22, new Size(640, 360))
            .addOutputSize(0x22, new Size(480, 270))
            .addOutputSize(0x22, new Size(480, 360))
            .addOutputSize(0x22, new Size(320, 180))
            .build());
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics);
    }

    /**
     * Granted on the application shadow, so the permissions hold for an activity started
     * afterwards.
     */
    static void grant(String... permissions) {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    static ActivityController<LoveDetectorActivity> start() {
        return Robolectric.buildActivity(LoveDetectorActivity.class).setup();
    }

    /** What the display does once the texture is ready: hands its surface to the listener. */
    static void surfaceAvailable(LoveDetectorFragment fragment) {
        SurfaceTexture texture = new SurfaceTexture(0);
        fragment.textureView.setSurfaceTexture(texture);
        // The texture is set on the view before the listener is called, so the view and the
        // listener hold the same object; the listener is told of a 1280x720 size.
        fragment.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1280, 720);
    }

    static void idleMain(long millis) {
        // Runs every main-looper task due within the next millis of virtual time; for example,
        // idleMain(300) also runs posts delayed by up to 300 ms, and nothing sleeps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void idleCamera(LoveDetectorFragment fragment) {
        // Drains only the fragment's background looper, where camera work runs; the main looper is
        // left as it is.
        shadowOf(fragment.backgroundHandler.getLooper()).idle();
    }

    /** A luminance frame: a bright 16x16 block at (blockX, 8) over a still grey background. */
    static Image frame(int width, int height, int blockX) {
        // One byte per pixel, all set to 50. Rows 8 to 23 then get 16 bytes of 250 starting at
        // column blockX, so with width 64 a blockX above 48 spills into the next row.
        byte[] luma = new byte[width * height];
        Arrays.fill(luma, (byte) 50);
        for (int y = 8; y < 24; ++y) {
            Arrays.fill(luma, y * width + blockX, y * width + blockX + 16, (byte) 250);
        }
        return image(width, height, luma);
    }

    static Image image(int width, int height, byte[] bytes) {
        Image.Plane plane = mock(Image.Plane.class);
        // The same wrapped buffer is returned on every getBuffer call, so reading from it moves
        // one position that all later readers share.
        when(plane.getBuffer()).thenReturn(ByteBuffer.wrap(bytes));
        // The row stride equals the width passed, so a caller can give fewer than width*height
        // bytes to model a last row that is shorter than its stride.
        when(plane.getRowStride()).thenReturn(width);
        Image image = mock(Image.class);
        when(image.getPlanes()).thenReturn(new Image.Plane[] {plane});
        when(image.getWidth()).thenReturn(width);
        when(image.getHeight()).thenReturn(height);
        return image;
    }

    /** What the device does with a new image: calls the listener that the app set on the reader. */
    static void deliver(ImageReader appReader, Image image) {
        // The listener comes from the reader's private mListener field because ImageReader has no
        // getter for it.
        ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(appReader, "mListener");
        // The mocked reader's acquireNextImage returns exactly the given image, so the app's
        // listener handles it as a queued frame.
        ImageReader reader = mock(ImageReader.class);
        when(reader.acquireNextImage()).thenReturn(image);
        listener.onImageAvailable(reader);
    }

    /** Starts the app with every permission and the back camera, and opens the preview. */
    static ActivityController<LoveDetectorActivity> openPreview() {
        addBackCamera();
        grant(PERMISSIONS);
        ActivityController<LoveDetectorActivity> controller = start();
        LoveDetectorFragment fragment = controller.get().cameraFragment;
        // The surface is handed over only after setup, once the fragment has installed its texture
        // listener.
        surfaceAvailable(fragment);
        // 300 ms of main-looper time lets delayed start-up posts run before the background looper
        // is drained.
        idleMain(300);
        idleCamera(fragment);
        return controller;
    }
}
