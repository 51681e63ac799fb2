/*
 * Forwards every touch on the view to the fragment's handleTouch, whose result decides whether the
 * event is consumed.
 */
package com.norberex.lovedetector;

import android.view.MotionEvent;
import android.view.View;

class FragmentTouchListener implements View.OnTouchListener {
  final LoveDetectorFragment fragment;

  FragmentTouchListener(LoveDetectorFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    return this.fragment.handleTouch(event);
  }
}
