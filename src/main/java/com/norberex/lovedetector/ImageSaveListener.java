/*
 * Processes each new reader image synchronously on the listener's thread with processFrame, then
 * closes it so the reader can reuse the buffer.
 */
package com.norberex.lovedetector;

import android.media.Image;
import android.media.ImageReader;

class ImageSaveListener implements ImageReader.OnImageAvailableListener {
  final LoveDetectorFragment fragment;

  ImageSaveListener(LoveDetectorFragment owner) {
    this.fragment = owner;
  }

  @Override
  public void onImageAvailable(ImageReader reader) {
    Image image = reader.acquireNextImage();
    this.fragment.imageProc.processFrame(image);
    image.close();
  }
}
