/*
 * Builds an OK/Cancel alert whose text is the fragment's permission rationale for the stored
 * messages; OK goes to ConfirmClickListener and Cancel to CancelClickListener. setup must run
 * before the dialog is created: it copies the messages and raises permissionRetries, which each
 * button lowers again. The messages survive recreation through the instance-state bundle.
 */
package com.norberex.lovedetector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;

import java.util.Arrays;

/**
 * Shows an OK/Cancel confirmation dialog.
 */
public class ConfirmationDialog extends DialogFragment {
  LoveDetectorFragment fragment;
  private String[] messages = null;

  ConfirmationDialog setup(LoveDetectorFragment parent, String[] messages) {
    fragment = parent;
    this.messages = Arrays.copyOf(messages, messages.length);
    parent.permissionRetries++;
    return this;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Activity activity = getActivity();
    final Fragment parent = getParentFragment();
    // A restored dialog needs a non-null saved bundle and a LoveDetectorFragment parent, and the
    // setup call here raises permissionRetries again.
    if (fragment == null) {
      // Restored by the system, which skips setup: it runs here with the saved messages.
      setup((LoveDetectorFragment) parent, savedInstanceState.getStringArray("messages"));
    }
    return new AlertDialog.Builder(activity)
        .setMessage(fragment.getPermissionRationale(messages))
        .setPositiveButton(android.R.string.ok, new ConfirmClickListener(this))
        .setNegativeButton(android.R.string.cancel, new CancelClickListener(this, parent))
        .create();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putStringArray("messages", messages);
  }
}
