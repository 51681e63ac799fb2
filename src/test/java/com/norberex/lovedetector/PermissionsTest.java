/*
 * Drives the runtime permission flow of LoveDetectorActivity under Robolectric. Each test starts
 * the activity with a back camera and an available preview surface, then inspects the permission
 * request the activity sends as a started-for-result intent, answers it, and checks what follows.
 * The requested names are compared in a fixed order: camera, accounts, internet, storage. The
 * tests check that only missing permissions are asked for, that a rationale dialog comes first
 * when one is due, and that the dialog survives the activity being recreated.
 */
package com.norberex.lovedetector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    /**
     * Full permission names, listed in the order the activity is expected to request them.
     */
    private static final String CAMERA = "android.permission.CAMERA";
    private static final String ACCOUNTS = "android.permission.GET_ACCOUNTS";
    private static final String INTERNET = "android.permission.INTERNET";
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    private LoveDetectorActivity activity;
    private LoveDetectorFragment fragment;

    /**
     * The back camera must exist before start so the fragment finds one. The surface callback and
     * the idle then let the fragment reach the point where the tests expect a permission request
     * or a rationale dialog.
     */
    private void startWithSurface() {
        AppHarness.addBackCamera();
        activity = AppHarness.start().get();
        fragment = activity.cameraFragment;
        AppHarness.surfaceAvailable(fragment);
        AppHarness.idleMain(300);
    }

    private ShadowActivity.IntentForResult nextRequest() {
        // Taking the next started-for-result intent removes it from the shadow's queue, so a later
        // null means no new request was made. Every request must use request code 1.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals(1, request.requestCode);
        return request;
    }

    private static String[] names(ShadowActivity.IntentForResult request) {
        return request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    }

    private void answer(ShadowActivity.IntentForResult request) {
        // The reply echoes the requested names with an equally long results array left at its
        // default zeros. What the activity does next follows the permissions set up beforehand:
        // the first test grants them first, the third does not.
        Intent result = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names(request))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names(request).length]);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void requestsTheMissingPermissionsThenOpensTheCamera() {
        startWithSurface();
        ShadowActivity.IntentForResult request = nextRequest();
        // With nothing granted, all four permissions are asked for in one request.
        assertArrayEquals(new String[] {CAMERA, ACCOUNTS, INTERNET, STORAGE}, names(request));

        // While the request is out, the polling asks nothing more.
        AppHarness.idleMain(1000);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(fragment.cameraDevice);

        // The permissions are granted before the reply is delivered. Main and camera work are then
        // idled so the open callback can set cameraDevice.
        AppHarness.grant(AppHarness.PERMISSIONS);
        answer(request);
        AppHarness.idleMain(300);
        AppHarness.idleCamera(fragment);
        assertNotNull(fragment.cameraDevice);
    }

    @Test
    public void asksOnlyForTheMissingOnesInTheirOrder() {
        // Camera and internet are granted up front, so only accounts and storage remain, still in
        // the fixed order. The camera stays closed because the request is never answered.
        AppHarness.grant(CAMERA, INTERNET);
        startWithSurface();
        assertArrayEquals(new String[] {ACCOUNTS, STORAGE}, names(nextRequest()));
        assertNull(fragment.cameraDevice);
    }

    @Test
    public void explainsThenAsksAgainOrFinishesOnCancel() {
        // Only the camera is marked as needing a rationale, so the dialog shows the general line
        // plus the camera line alone. No request is sent until the dialog is answered.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        startWithSurface();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.request_permissions) + "\n" + activity.getString(R.string.request_permission_camera),
            shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // OK asks for all of them, the explained one included.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idleMain(0);
        ShadowActivity.IntentForResult request = nextRequest();
        assertArrayEquals(new String[] {CAMERA, ACCOUNTS, INTERNET, STORAGE}, names(request));

        // Refused: the next round explains again, and Cancel ends the activity.
        answer(request);
        AppHarness.idleMain(300);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // A new dialog instance shows that the refusal started a fresh round rather than leaving
        // the old dialog up.
        assertTrue(again != dialog);
        assertFalse(activity.isFinishing());
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.idleMain(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theExplanationShownAgainAfterTheSystemRecreatesTheScreenStillAsks() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        AppHarness.addBackCamera();
        ActivityController<LoveDetectorActivity> controller = AppHarness.start();
        activity = controller.get();
        AppHarness.surfaceAvailable(activity.cameraFragment);
        AppHarness.idleMain(300);
        String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();

        // recreate destroys and rebuilds the activity through the controller. The restored dialog
        // must be showing with the same message, and its OK button must still send the full
        // four-name request.
        activity = controller.recreate().get();
        AlertDialog restored = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals(message, shadowOf(restored).getMessage().toString());
        restored.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idleMain(0);
        assertArrayEquals(new String[] {CAMERA, ACCOUNTS, INTERNET, STORAGE}, names(nextRequest()));
    }
}
