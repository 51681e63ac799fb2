/*
 * Finishes preview setup once the capture session is configured. It stores the session and sets
 * continuous-picture autofocus and auto-flash on the fragment's preview builder. It then builds
 * the preview request and repeats it with captureCallback on the background handler, so every
 * preview result reaches that callback. A configuration failure only shows a message.
 */
package com.norberex.lovedetector;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

class SessionConfigCallback extends CameraCaptureSession.StateCallback {
  final LoveDetectorFragment fragment;

  SessionConfigCallback(LoveDetectorFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onConfigured(CameraCaptureSession captureSession) {
    // The device may have been closed before configuration finished; in that case the session is
    // neither stored nor used.
    if (this.fragment.cameraDevice == null) {
      return;
    }
    this.fragment.captureSession = captureSession;
    try {
      this.fragment.previewRequestBuilder.set(
          CaptureRequest.CONTROL_AF_MODE,
          CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
      );
      this.fragment.setAutoFlash(this.fragment.previewRequestBuilder);
      this.fragment.previewRequest = this.fragment.previewRequestBuilder.build();
      this.fragment.captureSession.setRepeatingRequest(
          this.fragment.previewRequest,
          this.fragment.captureCallback,
          this.fragment.backgroundHandler
      );
    } catch (CameraAccessException ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public void onConfigureFailed(CameraCaptureSession captureSession) {
    this.fragment.showMessageOnUi("Failed");
  }
}
