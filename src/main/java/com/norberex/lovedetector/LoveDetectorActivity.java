/*
 * A fullscreen landscape activity that hosts LoveDetectorFragment in R.id.container and passes
 * back presses to it first. It keeps string values in its private SharedPreferences. It can run
 * the Google account picker with request code 101; a chosen account goes to
 * LicenseChecker.activate, and a cancel closes the task's activities.
 */
package com.norberex.lovedetector;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.common.AccountPicker;

public class LoveDetectorActivity extends Activity {

    public LoveDetectorFragment cameraFragment;

    /**
     * Created with this activity while it is being constructed, before onCreate runs.
     */
    public LicenseChecker authHelper = new LicenseChecker(this);
    private final int authRequestCode = 101;
    private String authAccount = null;
    private Intent authIntent = null;

    /**
     * Returns at once with the current account; when recheck starts the picker, the chosen account
     * arrives later in onActivityResult.
     */
    public String resolveAccount(boolean recheck) {
        // A non-null authIntent means the picker is open, so the account is returned unchanged and
        // nothing new is started.
        if (this.authIntent == null) {
            if (this.authAccount == null)
                this.authAccount = getStoredValue("valid_login");
            // The stored valid_login value is loaded only when no account is held yet.
            if (recheck)
                runOnUiThread(new Runnable() {
                    public void run() {
                        LoveDetectorActivity.this.authAccount = null;
                        // Clears the held account and starts the picker on the UI thread, keeping
                        // the intent so a second picker is not started while this one is open.
                        LoveDetectorActivity.this.authIntent = AccountPicker.newChooseAccountIntent(null, null, null, false, null, null, null, null);
                        LoveDetectorActivity.this.startActivityForResult(LoveDetectorActivity.this.authIntent, 101);
                    }
                });
        }
        return this.authAccount;
    }

    public String getStoredValue(String id) {
        return getStoredValueOrDefault(id, "");
    }

    public String getStoredValueOrDefault(String id, String defValue) {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        String vs1 = new String(defValue);
        try {
            // A key stored with a type other than String throws ClassCastException, and then the
            // default is returned.
            vs1 = prefs.getString(id, defValue);
        } catch (ClassCastException cc) {
        }
        return vs1;
    }

    public void putStoredValue(String id, String value) {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(id, value);
        // commit writes to disk on the calling thread before returning.
        edit.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == authRequestCode) {
            if (resultCode == RESULT_OK) {
                // authAccount is the extra under which the account picker returns the chosen
                // account name.
                authAccount = data.getStringExtra("authAccount");
                authHelper.activate(authAccount);
            } else {
                authAccount = "";
                // A cancel or failure closes this activity and the ones below it in the same task.
                finishAffinity();
            }
            // Cleared on both outcomes so resolveAccount may start the picker again.
            authIntent = null;
        }
    }

    //VIEW AND FRAGMENT MANAGING

    @Override
    public void onBackPressed() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
        Log.d("App", "back " + fragment);
        // The fragment consumes the back press when handleBack returns true; otherwise default
        // back handling runs.
        if (fragment == null || !(fragment instanceof LoveDetectorFragment) || !((LoveDetectorFragment) fragment).handleBack())
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_camera);
        // On recreation the framework restores the fragment and this block is skipped, so
        // cameraFragment and host are set only on first creation.
        if (savedInstanceState == null) {
            cameraFragment = LoveDetectorFragment.newInstance();
            cameraFragment.host = this;
            getFragmentManager().beginTransaction().replace(R.id.container, cameraFragment).commit();
        }
    }
}
