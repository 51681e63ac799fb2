/*
 * Carries one image to the processor's saveCapturedImage on whatever thread runs the task, and
 * logs the image's width, height and format when created; run does not close the image.
 */
package com.norberex.lovedetector;

import android.media.Image;

class ImageProcessingTask implements Runnable {
  private final Image image;
  private ImageProc processor;

  public ImageProcessingTask(ImageProc imageProcessor, Image image) {
    this.image = image;
    this.processor = imageProcessor;
    LoveDetectorFragment.logDebug(
        "Save image " + image.getWidth() + " " + image.getHeight() + " " + image.getFormat());
  }

  @Override
  public void run() {
    this.processor.saveCapturedImage(this.image);
  }
}
