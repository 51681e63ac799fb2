/*
 * Polls every 250 ms until checkPermissions(false) succeeds, then opens the camera at the surface
 * size the fragment stored. Polling stops once the activity is finishing.
 */
package com.norberex.lovedetector;

class PreviewStartRetry implements Runnable {
  final PreviewSurfaceListener owner;

  PreviewStartRetry(PreviewSurfaceListener owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    if (this.owner.fragment.checkPermissions(false)) {
      this.owner.fragment.openCamera(
          this.owner.fragment.surfaceWidth,
          this.owner.fragment.surfaceHeight);
      return;
    }

    if (!this.owner.fragment.getActivity().isFinishing()) {
      this.owner.fragment.handler.postDelayed(this, 250);
    }
  }
}
