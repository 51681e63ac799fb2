/*
 * Handles the OK button by lowering permissionRetries to undo the setup increment, then asking the
 * fragment to check permissions again with true.
 */
package com.norberex.lovedetector;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
  final ConfirmationDialog dialog;

  @Override
  public void onClick(DialogInterface dialog, int which) {
    this.dialog.fragment.permissionRetries--;
    this.dialog.fragment.checkPermissions(true);
  }

  ConfirmClickListener(ConfirmationDialog dialog) {
    this.dialog = dialog;
  }
}
