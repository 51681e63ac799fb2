/*
 * Starts the camera once the preview texture exists. It records the surface size in the fragment
 * and, after 250 ms, runs one shared PreviewStartRetry, created on first use, which waits for
 * permissions before opening the camera. Size changes only recompute the preview transform.
 * Returning true on destroy lets the view release the texture, and frame updates are ignored.
 */
package com.norberex.lovedetector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

class PreviewSurfaceListener implements TextureView.SurfaceTextureListener {
  final LoveDetectorFragment fragment;

  PreviewSurfaceListener(LoveDetectorFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
    this.fragment.surfaceWidth = width;
    this.fragment.surfaceHeight = height;
    if (this.fragment.pendingRunnable == null) {
      this.fragment.pendingRunnable = new PreviewStartRetry(this);
    }
    this.fragment.handler.postDelayed(this.fragment.pendingRunnable, 250);
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    this.fragment.configureTransform(width, height);
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
    return true;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}
}
