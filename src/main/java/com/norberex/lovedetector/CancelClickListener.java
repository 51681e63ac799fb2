/*
 * Handles the Cancel button of the rationale dialog by finishing the activity hosting
 * parentFragment, if it is attached, and lowering the fragment's permissionRetries, which undoes
 * the increment from the dialog's setup.
 */
package com.norberex.lovedetector;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
  final ConfirmationDialog dialog;
  final Fragment parentFragment;

  @Override
  public void onClick(DialogInterface dialog, int which) {
    Activity activity = this.parentFragment.getActivity();
    if (activity != null) {
      LoveDetectorFragment.logDebug("ConfirmationDialog activity.finish");
      activity.finish();
    }
    this.dialog.fragment.permissionRetries--;
  }

  CancelClickListener(ConfirmationDialog dialog, Fragment parentFragment) {
    this.dialog = dialog;
    this.parentFragment = parentFragment;
  }
}
