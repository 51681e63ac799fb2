/*
 * Takes each new reader image and posts an ImageProcessingTask for it on the fragment's background
 * handler; the image is not closed here. An IllegalStateException from acquiring, such as when the
 * reader's image limit is reached, is logged and that frame is dropped.
 */
package com.norberex.lovedetector;

import android.media.Image;
import android.media.ImageReader;
import android.util.Log;

class ImageAvailableDispatcher implements ImageReader.OnImageAvailableListener {
  final LoveDetectorFragment fragment;

  @Override
  public void onImageAvailable(ImageReader reader) {
    try {
      Image image = reader.acquireNextImage();
      this.fragment.backgroundHandler.post(new ImageProcessingTask(this.fragment.imageProc, image));
    } catch (IllegalStateException err) {
      Log.d("LoveDetectorFragment", "IllegalStateException " + err.getMessage());
    }
  }

  ImageAvailableDispatcher(LoveDetectorFragment owner) {
    this.fragment = owner;
  }
}
