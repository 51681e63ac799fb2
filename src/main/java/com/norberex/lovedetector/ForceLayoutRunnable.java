/*
 * When run, marks the given view as needing layout on the next layout pass; the stored fragment is
 * not used.
 */
package com.norberex.lovedetector;

import android.view.View;

class ForceLayoutRunnable implements Runnable {
  final LoveDetectorFragment fragment;
  final View view;

  ForceLayoutRunnable(LoveDetectorFragment fragment, View view) {
    this.fragment = fragment;
    this.view = view;
  }

  @Override
  public void run() {
    this.view.forceLayout();
  }
}
