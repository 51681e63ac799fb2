/*
 * Orders sizes by pixel area, smallest first. The products are taken as long so that large sizes
 * cannot overflow int; for example, 1920×1080 (2073600) against 1280×720 (921600) returns 1.
 */
package com.norberex.lovedetector;

import android.util.Size;

import java.util.Comparator;

class PreviewSizeComparator implements Comparator<Size> {
  @Override
  public int compare(Size size, Size size2) {
    return Long.signum(
        (long) size.getWidth() * size.getHeight() -
        (long) size2.getWidth() * size2.getHeight());
  }
}
