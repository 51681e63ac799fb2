/*
 * Advances a still-capture state machine kept in the fragment's captureState field, using camera
 * results. Partial and completed results run the same step, so a state can advance before a frame
 * finishes. While waiting for a focus lock, it either starts the fragment's precapture sequence or
 * sets state 4. The precapture states then watch auto-exposure until it leaves PRECAPTURE. Every
 * path that breaks out of the switch ends in captureStillPicture, and return paths wait for a
 * later result.
 */
package com.norberex.lovedetector;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

class AutoFocusCallback extends CameraCaptureSession.CaptureCallback {
  final LoveDetectorFragment parent;

  private void processResult(CaptureResult result) {
    Integer afState;
    String message;
    // Any state not matched by a case returns without capturing.
    switch (this.parent.captureState) {
      case LoveDetectorFragment.STATE_WAITING_LOCK:
        LoveDetectorFragment.logDebug("STATE_WAITING_LOCK");
        afState = result.get(CaptureResult.CONTROL_AF_STATE);
        // A missing AF state or passive focus leaves captureState unchanged, but the break still
        // reaches captureStillPicture below.
        if (afState == null || CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED == afState) {
          message = "STATE_WAITING_LOCK 1";
          LoveDetectorFragment.logDebug(message);
          break;
        }
        if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState ||
            CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
          LoveDetectorFragment.logDebug("STATE_WAITING_LOCK 2");
          Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
          // Unconverged exposure runs a precapture sequence instead of capturing.
          if (aeState != null && aeState != CaptureResult.CONTROL_AE_STATE_CONVERGED) {
            LoveDetectorFragment.logDebug("STATE_WAITING_LOCK 3");
            this.parent.runPrecaptureSequence();
            return;
          }
          LoveDetectorFragment.logDebug("STATE_WAITING_LOCK 2a");
          // Exposure is converged or unreported, so the state is set to 4 before the capture
          // below.
          this.parent.captureState = 4;
          break;
        }
        // Any other AF state is only logged, and the break still reaches captureStillPicture.
        message = "STATE_WAITING_LOCK ERR " + afState;
        LoveDetectorFragment.logDebug(message);
        break;

      case LoveDetectorFragment.STATE_WAITING_PRECAPTURE:
        LoveDetectorFragment.logDebug("STATE_WAITING_PRECAPTURE");
        // This holds the AE state. PRECAPTURE, FLASH_REQUIRED or none moves on to state 3; this
        // state never captures itself.
        afState = result.get(CaptureResult.CONTROL_AE_STATE);
        if (afState == null || afState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
            || afState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED)
          this.parent.captureState = 3;
        return;

      case 3:
        LoveDetectorFragment.logDebug("STATE_WAITING_NON_PRECAPTURE");
        afState = result.get(CaptureResult.CONTROL_AE_STATE);
        // The state stays at 3 while AE is still in PRECAPTURE.
        if (afState != null && afState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
          return;
        }
        // Any AE state other than PRECAPTURE, including none, ends the wait: the state becomes 4
        // and a capture follows.
        this.parent.captureState = 4;
        break;

      default:
        return;
    }

    this.parent.captureStillPicture();
  }

  @Override
  public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
    processResult(partialResult);
  }

  @Override
  public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
    processResult(result);
  }

  AutoFocusCallback(LoveDetectorFragment owner) {
    this.parent = owner;
  }
}
