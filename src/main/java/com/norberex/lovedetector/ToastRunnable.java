/*
 * When run, shows the message as a short toast in the given activity; the stored fragment is not
 * used. Toast needs a thread with a Looper, so the task must run on one such as the UI thread.
 */
package com.norberex.lovedetector;

import android.app.Activity;
import android.widget.Toast;

class ToastRunnable implements Runnable {
  final LoveDetectorFragment fragment;
  final Activity activity;
  final String message;

  ToastRunnable(LoveDetectorFragment fragment, Activity activity, String message) {
    this.fragment = fragment;
    this.activity = activity;
    this.message = message;
  }

  @Override
  public void run() {
    Toast.makeText(this.activity, this.message, Toast.LENGTH_SHORT).show();
  }
}
