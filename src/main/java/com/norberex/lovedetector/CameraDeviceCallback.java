/*
 * Reacts to the camera device opening, disconnecting or failing. Each callback first releases the
 * fragment's cameraOpenCloseLock and then updates its cameraDevice field. On open it stores the
 * device and builds the preview session. On disconnect or error it closes the device and clears
 * the field, and an error also finishes the hosting activity when one is attached.
 */
package com.norberex.lovedetector;

import android.app.Activity;
import android.hardware.camera2.CameraDevice;

class CameraDeviceCallback extends CameraDevice.StateCallback {
  final LoveDetectorFragment fragment;

  @Override
  public void onDisconnected(CameraDevice camera) {
    this.fragment.cameraOpenCloseLock.release();
    camera.close();
    this.fragment.cameraDevice = null;
  }

  @Override
  public void onError(CameraDevice camera, int error) {
    this.fragment.cameraOpenCloseLock.release();
    camera.close();
    this.fragment.cameraDevice = null;
    Activity activity = this.fragment.getActivity();
    if (activity != null) {
      LoveDetectorFragment.logDebug("onError camera activity.finish");
      activity.finish();
    }
  }

  CameraDeviceCallback(LoveDetectorFragment owner) {
    this.fragment = owner;
  }

  @Override
  public void onOpened(CameraDevice camera) {
    this.fragment.cameraOpenCloseLock.release();
    this.fragment.cameraDevice = camera;
    this.fragment.createCameraPreviewSession();
  }
}
