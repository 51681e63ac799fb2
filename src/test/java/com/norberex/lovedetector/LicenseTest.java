/*
 * Exercises the licence check that runs when the camera opens. Without a stored authorisation,
 * frames stop being analysed and an account picker is started. A cancelled picker finishes the
 * activity, and stored authorisations that are short, carry an error or do not match are refused.
 * AuthHttpTask is also checked: it keeps a long HTTP body whole, or keeps an error message when
 * the connection fails. The activity tests all begin with openUntilPicker, and
 * pickAccountWithoutInternet answers the picker where a result is needed.
 */
package com.norberex.lovedetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    private LoveDetectorActivity activity;

    /** Opens the camera (which runs the check) and lets the ticker open the account picker. */
    private ShadowActivity.IntentForResult openUntilPicker() {
        activity = AppHarness.openPreview().get();
        AppHarness.idleMain(1500);
        // Takes the first activity started for a result; each later call returns the next one.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The picker's answer; activation then runs without INTERNET, so no host is contacted. */
    private void pickAccountWithoutInternet(ShadowActivity.IntentForResult picker) {
        // Denied before the result is delivered, because receiveResult runs the activity's result
        // handling at once.
        shadowOf((Application) activity.getApplication()).denyPermissions("android.permission.INTERNET");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", "someone@example.com"));
    }

    private String string(int id) {
        return activity.getString(id);
    }

    @Test
    public void withoutAuthTheFramesStopAndAPickedAccountIsRefused() throws Exception {
        ShadowActivity.IntentForResult picker = openUntilPicker();
        assertTrue(ShadowToast.showedToast(string(R.string.dont_allow)));
        // -100 is the state in which a delivered frame leaves the overlay bitmap unset, as the
        // next two lines check.
        assertEquals(-100, ImageProc.currentState);
        AppHarness.deliver(activity.cameraFragment.previewReader, AppHarness.frame(64, 48, 0));
        assertNull(activity.cameraFragment.drawView.frameBitmap);
        assertEquals(101, picker.requestCode);
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.intent.getAction());

        pickAccountWithoutInternet(picker);

        assertTrue(ShadowToast.showedToast(string(R.string.checking_license)));
        assertTrue(ShadowToast.showedToast(string(R.string.unlicensed_dialog_retry_body)));
        assertEquals(-100, ImageProc.currentState);
        SharedPreferences prefs = activity.getSharedPreferences("auth", 0);
        String hash = prefs.getString("hash", null);
        // Activation stored a 32-character hash even though no host was reached, and it stored
        // auth as an empty string.
        assertEquals(32, hash.length());
        assertEquals("", prefs.getString("auth", null));
        // The prefs were written to the encrypted file and read back from it: only the file has "lt".
        assertEquals("", prefs.getString("lt", null));
        // The private file "auth" begins with one writeUTF string, expected as uppercase hex of at
        // least 32 digits, that is, at least 16 bytes.
        DataInputStream file = new DataInputStream(activity.openFileInput("auth"));
        String encrypted = file.readUTF();
        file.close();
        assertTrue(encrypted.matches("[0-9A-F]{32,}"));
    }

    @Test
    public void aCancelledPickerClosesTheApp() {
        ShadowActivity.IntentForResult picker = openUntilPicker();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aStoredAuthThatIsShortWrongOrAnErrorIsRefused() {
        ShadowActivity.IntentForResult picker = openUntilPicker();
        pickAccountWithoutInternet(picker);
        SharedPreferences prefs = activity.getSharedPreferences("auth", 0);
        String hash = prefs.getString("hash", null);
        // Long enough and hex in form, so its refusal has to come from its content rather than its
        // length.
        String wrongOfRightLength = "0123456789ABCDEF0123456789ABCDEFA1D3FF";
        for (String auth : new String[] {"123456789", "error: 0123456789", wrongOfRightLength}) {
            // Each round keeps the hash that activation stored and fixed lt and name values, so
            // only auth changes between rounds.
            prefs.edit().putString("lt", "ACMV1").putString("name", "SOMEONE@EXAMPLE.COM").putString("hash", hash)
                .putString("auth", auth).commit();
            // The analysed state is forced first, so each refusal shows as a change back to -100;
            // auth is the message if the assertion fails.
            ImageProc.currentState = ImageProc.targetState;
            activity.authHelper.checkLicense();
            assertEquals(auth, -100, ImageProc.currentState);
        }
    }

    @Test
    public void theHttpReaderTakesTheWholeAnswerOrTheError() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The body is over 9000 bytes, so a reader that stopped after one buffer-sized read would
        // return only part of it.
        byte[] refusal = ("error: not licensed " + "x".repeat(9000)).getBytes("UTF-8");
        server.createContext("/", exchange -> {
            // The exact content length is sent, so the body ends at refusal.length bytes.
            exchange.sendResponseHeaders(200, refusal.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(refusal);
            }
        });
        server.start();
        // The checker is built with null. The URL goes in through the static pendingCode and
        // results come back in the static responseBody and errorMessage, so calling run() directly
        // is enough.
        LicenseChecker checker = new LicenseChecker(null);
        try {
            LicenseChecker.pendingCode = "http://127.0.0.1:" + server.getAddress().getPort() + "/check";
            new AuthHttpTask(checker).run();
            assertEquals(new String(refusal, "UTF-8"), LicenseChecker.responseBody);
        } finally {
            server.stop(0);
        }

        int closedPort;
        // Binding port 0 and then closing the socket leaves a port that nothing listens on, so the
        // second request fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The static results are cleared so the assertions below see only the second run.
        LicenseChecker.responseBody = null;
        LicenseChecker.errorMessage = null;
        LicenseChecker.pendingCode = "http://127.0.0.1:" + closedPort + "/check";
        new AuthHttpTask(checker).run();
        assertNull(LicenseChecker.responseBody);
        assertNotNull(LicenseChecker.errorMessage);
    }
}
