/*
 * Calls the fragment's unlockFocus whenever a capture request completes; progress and failure
 * callbacks keep the base class's empty behaviour.
 */
package com.norberex.lovedetector;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

class SessionCaptureCallback extends CameraCaptureSession.CaptureCallback {
  final LoveDetectorFragment fragment;

  SessionCaptureCallback(LoveDetectorFragment owner) {
    this.fragment = owner;
  }

  @Override
  public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
    this.fragment.unlockFocus();
  }
}
