/*
 * Activates and checks a device-bound license. activate builds an MD5 hash from the code and this
 * device's ID and sends code, app type and hash to a license server. checkHTTP runs that request
 * on a worker thread while the caller polls. The reply is accepted only if verifyAuth recomputes
 * the same control string; the values then go into the "auth" shared preferences and into an
 * AES-encrypted file of the same name. checkLicense later reruns verifyAuth on the stored values,
 * and onExpired records each outcome in licensed and ImageProc.currentState. The request and reply
 * pass through static fields shared by all instances, so overlapping checks would overwrite each
 * other's data.
 */
package com.norberex.lovedetector;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.UUID;

public class LicenseChecker {
	/**
	 * Gets suffix "1" when hashed into the device hash and suffix "2" as the passphrase for the
	 * preferences file, so the two uses get different digests.
	 */
	private static final String MASTERKEY = 
		"MASTER_KEY_PLACEHOLDER"; 
	/**
	 * checkHTTP sets this to the request URL just before starting the worker and clears it after
	 * the worker ends. It resets responseBody and errorMessage beforehand and reads them
	 * afterwards.
	 */
	static String pendingCode;
	static String responseBody;
	static String errorMessage;
	private Runnable pendingCheck;
	Handler handler = new Handler();
	/**
	 * Holds the last argument passed to onExpired, overwriting this initial true.
	 */
	boolean licensed = true;
	public LoveDetectorActivity activity;
	
	public LicenseChecker(LoveDetectorActivity activity) {
		this.activity = activity;
	}
	
	private void log(String s) {
	}
	
	final void logStep(String s, int step) {
		log(""+s + " " + step);
	}
	
	/**
	 * Hashes MASTERKEY+"1", then "ABCDEF00000_" plus the device UUID, a newline and s. The result
	 * is 32 uppercase hex characters that are stable for one code on one device, which lets
	 * checkHash compare against a stored value.
	 */
	private String hash(String s) {
		logStep("VIAuthHTTP", 44);
		String deviceId = getDeviceKey();
		logStep("VIAuthHTTP " + deviceId + " " + s, 45);
		s = deviceId + "\n" + s;
        String result = null;
        
        try {
			result = md5(MASTERKEY + "1" + s);
		} catch (Exception e) {
		}
        logStep("VIAuthHTTP " + result, 46);
        
        return result.toUpperCase();
	}
	
	private String getDeviceKey () {
		logStep("VIAuthHTTP", 38);
		String key = "ABCDEF00000_" + getDeviceId();
		logStep("VIAuthHTTP", 39);
		return new String(key);
	}
	
	/**
	 * Copies the decrypted key=value lines of the file into the SharedPreferences of the same
	 * name. A missing file or failed decryption leaves raw null, so nothing is copied, though
	 * commit still runs. Each line splits at its first '=', so values may contain '='. Lines
	 * without '=' are skipped, and values are cut at the first NUL. For example,
	 * "lt=A\nname=XYZ\n" puts lt=A and name=XYZ, and the loop ends once raw is "".
	 */
	private void loadPrefsFromFile(String fileName) {
		logStep("VIAuthHTTP", 84);
		String raw = null;
		SharedPreferences prefs = activity.getSharedPreferences( fileName, 0);
		try {
			logStep("VIAuthHTTP", 85);
			FileInputStream fs = activity.openFileInput(fileName);
			DataInputStream dis = new DataInputStream(fs);
			String encoded = dis.readUTF();
			raw = AesHexCrypto.decryptAes(MASTERKEY + "2", encoded );
			dis.close();
			logStep("VIAuthHTTP", 86);
		} catch (Exception e) {
		}	
		logStep("VIAuthHTTP", 87);
		int start = 0;
		int end = 0;
		SharedPreferences.Editor prefEditor = prefs.edit();
		while (raw != null && raw.length() > 0) {
			String line = null;
			end = raw.indexOf('\n');
			if (end >= 0) {
				line = raw.substring(0, end);
				start = end + 1;
				raw = raw.substring(start);
			} else {
				line = raw;
				raw = null;
			}
			line.trim();
			int splitChar = line.indexOf('=');
			if (splitChar >= 0) {
				String key = line.substring( 0, splitChar);
				String value = line.substring( splitChar + 1);
				value = trimAtNul(value);
				prefEditor.putString(key, value);
			}
		}
		logStep("VIAuthHTTP", 88);
		prefEditor.commit();
		logStep("VIAuthHTTP", 89);
	}
	
 	/**
 	 * Writes lt, name, hash and auth as newline-terminated lines, encrypts them and stores them
 	 * with writeUTF. It then reloads them through loadPrefsFromFile so the preferences match the
 	 * file. If encryption throws, encrypted stays "" and an empty string is written.
 	 */
 	private void savePrefsToFile(String fileName) {
		logStep("VIAuthHTTP", 90);
		SharedPreferences prefs = activity.getSharedPreferences( fileName, 0);
		String line;
		line  = "";
		String encrypted  = "";
		line += "lt="   + prefs.getString("lt", "")   + "\n";
		line += "name=" + prefs.getString("name", "") + "\n";
		line += "hash=" + prefs.getString("hash", "") + "\n";
		line += "auth=" + prefs.getString("auth", "") + "\n";
		try {
			logStep("VIAuthHTTP", 91);
			encrypted = AesHexCrypto.encryptAes(MASTERKEY + "2",  line);
			logStep("VIAuthHTTP", 92);
		} catch (Exception e) {
		}

		logStep("VIAuthHTTP", 93);
		try {
	            FileOutputStream fs = activity.openFileOutput(fileName, 0);
	            DataOutputStream dos = new DataOutputStream(fs);
                    dos.writeUTF(encrypted);    
	            dos.close();
	            logStep("VIAuthHTTP", 94);
		} catch (FileNotFoundException e) {
			showMessage(e.getLocalizedMessage(), false);		
		} catch (IOException e) {
			showMessage(e.getLocalizedMessage(),  false);		
		}
		
		
		loadPrefsFromFile(fileName);
		logStep("VIAuthHTTP", 95);
		
	}
	
	/**
	 * Returns the text before the first '\0', or the whole string if there is none, so "AB\0C"
	 * gives "AB".
	 */
	private String trimAtNul(String s) {
		for (int i = 0; i < s.length(); ++i) {
			if (s.charAt(i) == 0) {
				return s.substring(0, i);
			}
		}
		return s;
	}
	
	/**
	 * Keys missing from the "auth" preferences stay null, and verifyAuth rejects them. The
	 * dont_allow message is shown whenever the check fails.
	 */
	private boolean isStoredAuthValid() {
		logStep("VIAuthHTTP", 15);
		String code = null;
		String hash = null;
		String lt = null;
		String contrl = null;
		SharedPreferences prefs = activity.getSharedPreferences("auth", 0);
		if (prefs != null) {
			logStep("VIAuthHTTP", 16);
			hash = prefs.getString ("hash", null );     
			if (hash != null) hash = hash.toUpperCase();
			logStep("VIAuthHTTP", 17);
			code = prefs.getString ("name", null );     
			lt = prefs.getString ("lt", null );      
			contrl = prefs.getString ("auth", null );
		}
		
		logStep("VIAuthHTTP", 18);
		log("checkAuth " + code + " " + lt + " " + contrl);
		boolean isValid = verifyAuth(code, hash, contrl, lt );
		logStep("VIAuthHTTP", 19);
		if (!isValid) showMessage( activity.getResources().getString(R.string.dont_allow ), false);		
		logStep("VIAuthHTTP", 20);
		return isValid;
	}
	
	/**
	 * Rejects in this order: lt differs from the app_type resource; any value is null; code is
	 * under 5 characters; contrl is under 10 characters or starts with "error"; hash differs from
	 * hash(code) for this device; contrl differs from the expected server reply. Finally it
	 * requires code to be uppercase. When that last test passes, the engine mode is set from the
	 * current time even if the reply comparison failed.
	 */
	private boolean verifyAuth (String code, String hash, 	String contrl, String lt ) {
		logStep("checkAuth " + lt + " "+ activity.getResources().getString( R.string.app_type ), 26);
		if ( lt == null || !lt.equals( activity.getResources().getString( R.string.app_type ) )  ) return false;
		logStep("VIAuthHTTP", 27);
		if ( hash == null || code == null || contrl == null  ) return false	;
		logStep("VIAuthHTTP", 28);
		// The length test runs first, so substring(0, 5) cannot go out of range.
		if ( !(code.length() >= 5 && contrl.length() >= 10 && !contrl.substring( 0, 5 ).equals("error"))  ) return false;
		logStep("VIAuthHTTP", 29);
		boolean ok = checkHash( hash, code ) ;
		if (!ok) return false;
		
		logStep("VIAuthHTTP", 30);
		// expected server reply for this code, app type and device hash
		String ourHash =   md5 ( code + " <" +  lt + "> " + hash + " EXAMPLECORP") + "A1D3FF";
		// The MD5 hex is 32 characters and the suffix adds 6, so any contrl that is not 38
		// characters fails at the next check.
		int len = ourHash.length();
		logStep("VIAuthHTTP", 31);
		if ( len != contrl.length() ) return false;
		logStep("VIAuthHTTP", 32);
		String s = "";
		ok = true;
		// Walks every character rather than stopping at the first mismatch, recording the expected
		// and actual char codes in s.
		for( int i = 0; i < len; ++i ) {
			int expected = (int)ourHash.charAt( i );
			int actual = (int)contrl.charAt( i );
			s += expected + "/" + actual + "; ";
			if (expected != actual) {
				ok = false;
			}
		}
		logStep("VIAuthHTTP", 33);
		logStep("VIAuthHTTP", 34);
		String computedCode = code.toUpperCase();
		String computedHash = hash(computedCode);
		logStep("test2 " + computedCode + " " + computedHash + "=" + hash + " " + code + "=" + computedCode, 35);
		// code.equals(computedCode) holds only when code is already uppercase, so a stored
		// lowercase name fails even when its hash matches.
		boolean codeOk = hash.equals(computedHash) && code.equals(computedCode);
		if (codeOk) {
			logStep("VIAuthHTTP", 366);
			// Milliseconds divided by 1000 give seconds since the epoch, which are narrowed to int
			// for EngineSetMode.
			long t = (new Date()).getTime();
			t /= 1000;
			activity.cameraFragment.imageProc.EngineSetMode( (int) t );
		}

		logStep("VIAuthHTTP", 37);
		ok = ok && codeOk;
		return ok ;
	}
	
	private boolean checkHash(String hash, String code) {
		logStep("VIAuthHTTP", 24);
		String checkHash = hash(code);
		boolean ok = checkHash.equals( hash.toUpperCase());
		logStep("VIAuthHTTP " + checkHash + " " + hash, 25);
		return ok;
	}
	
	private void showMessage(String s, boolean is) {
		if (activity.cameraFragment != null) {
			activity.cameraFragment.showToast(s, is);
		}
	}
	 
	/**
	 * Returns the MD5 of the platform-default bytes of s as 32 uppercase hex characters, or null
	 * if MD5 is unavailable.
	 */
	private String md5(String s) {
		logStep("VIAuthHTTP", 21);
        MessageDigest digest;
		try {
			digest = java.security.MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
        logStep("VIAuthHTTP", 22);
        byte [] data = s.getBytes();
        digest.update(data, 0, data.length);
        logStep("VIAuthHTTP", 23);
        return AesHexCrypto.bytesToHex(digest.digest());
	}
	
	/**
	 * When expired, ImageProc.currentState is set to -100; otherwise it is copied from
	 * targetState. The argument is returned, so callers can write return onExpired(x).
	 */
	private boolean onExpired(boolean expired) {
		log("onExpired " + expired );
		licensed = expired;
		ImageProc.currentState = expired ? -100:ImageProc.targetState;
		return expired;
	}
	
	/**
	 * Returns "" without starting a thread if the INTERNET permission is missing. Otherwise it
	 * blocks the caller, polling every 10 ms until the worker finishes. It then shows any error
	 * message and returns the reply, or "" when there is none, which fails verifyAuth's length
	 * check.
	 */
	private String checkHTTP(String url) {
		
		if (ContextCompat.checkSelfPermission(activity, "android.permission.INTERNET") != 0) {
			showMessage(activity.getResources().getString (R.string.request_permission_inet), true);
			return "";
		}
		
		logStep("VIAuthHTTP", 70);
		errorMessage = null;
		responseBody = null;
		pendingCode = url;
		Thread t = new Thread(new AuthHttpTask(this));
		logStep("VIAuthHTTP", 81);
		t.start();
		logStep("VIAuthHTTP", 82);
		while(t.isAlive()) {
			try {
				Thread.sleep( 10 );
			} catch (InterruptedException e) {
			}
		}
		logStep("VIAuthHTTP", 83);
		
		if (errorMessage != null) {
			showMessage( errorMessage, false );
		}
		pendingCode = null;
		if (responseBody == null) return "";
		return new String(responseBody);
	}
	
	/**
	 * Converts runtime exceptions from connect and getResponseCode into IOException and logs a
	 * hint with the URI, so callers handle a single exception type. On success it returns the HTTP
	 * status code.
	 */
	final int connectForStatus(String externalUri, HttpURLConnection connection) throws IOException {
		logStep("VIAuthHTTP", 61);
		try {
			connection.connect();
		} catch (NullPointerException e) {
			logStep("VIAuthHTTP", 62);
			Log.w("VIAuthHTTP", "Bad URI? " + externalUri);
			throw new IOException(e.toString());
		} catch (IllegalArgumentException e) {
			logStep("VIAuthHTTP", 63);
			Log.w("VIAuthHTTP", "Bad URI? " + externalUri);
			throw new IOException(e.toString());
		} catch (SecurityException e) {
			logStep("VIAuthHTTP", 64);
			Log.w("VIAuthHTTP", "Restricted URI? " + externalUri);
			throw new IOException(e.toString());
		} catch (IndexOutOfBoundsException e) {
			logStep("VIAuthHTTP", 65);
			Log.w("VIAuthHTTP", "Bad URI? " + externalUri);
			throw new IOException(e.toString());
		}
		logStep("VIAuthHTTP", 66);
	    try {
	        logStep("VIAuthHTTP", 67);
			int status = connection.getResponseCode();
			return status;
	    } catch (NullPointerException e) {
			logStep("VIAuthHTTP", 68);
			Log.w("VIAuthHTTP", "Bad URI? " + externalUri);
			throw new IOException(e.toString());
		} catch (NumberFormatException e) {
			logStep("VIAuthHTTP", 69);
			Log.w("VIAuthHTTP", "Bad server status? " + externalUri);
			throw new IOException(e.toString());
		}
	}
	
	/**
	 * Schedules a MeasureTicker on handler 1.5 s later only when checkLicense returns true.
	 */
	public void start(LoveDetectorActivity activity) {
		this.activity = activity;
		boolean isLicensed = checkLicense();
		if (!isLicensed) return;
		pendingCheck = new MeasureTicker(this);
		handler.postDelayed(pendingCheck, 1500);
	}
	 
	
	/**
	 * Builds the string "35" followed by the last digit of each of seven Build field lengths; for
	 * example, a 7-character BOARD contributes "7". That string's hashCode becomes the UUID's high
	 * 64 bits. The low bits come from the hashCode of SERIAL, read by reflection, or from a fixed
	 * constant if reading it throws.
	 */
	public String getDeviceId() {
		logStep("VIAuthHTTP", 40);
		String m_szAndroidID = "35" +
	    	Build.BOARD.length()%10 + Build.BRAND.length()%10 +
	    	Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 +
	    	Build.MANUFACTURER.length()%10 + Build.MODEL.length()%10 +
	    	Build.PRODUCT.length()%10;
		logStep("VIAuthHTTP", 41);
		String m_szSerial;
		
		try {
		logStep("VIAuthHTTP", 42);
		m_szSerial = Build.class.getField("SERIAL").get(null).toString();
		UUID deviceUuid = new UUID(m_szAndroidID.hashCode(),
	                m_szSerial.hashCode());
	           return deviceUuid.toString();
		} catch (Exception e1) {
		}
		logStep("VIAuthHTTP", 43);
		// no serial available: fixed value for the low bits
		UUID deviceUuid = new UUID(m_szAndroidID.hashCode(),
                -905839116);

		return deviceUuid.toString();
	}
	
	/**
	 * Goes through these cases in order: no camera fragment gives onExpired(true); app type 0
	 * gives onExpired(false); a null resolveAccount result returns true without touching state. In
	 * every other case the stored auth check decides.
	 */
	public boolean checkLicense() {
		if (activity.cameraFragment == null) return onExpired(true);
		if( activity.cameraFragment.imageProc.loadAppType() == 0 ) return onExpired( false );
		if( activity.resolveAccount( false ) == null ) return true;
		
		if(!isStoredAuthValid()) {
			return onExpired(true);
		}
		
		showMessage( activity.getResources().getString(R.string.allow ), false);					
		return onExpired( false );
	}
	
	/**
	 * Keeps the stored hash only if it still equals hash(code) for this device; otherwise it
	 * computes and commits a new one. Either way that value is sent as hard. The code is
	 * uppercased in every use.
	 */
	public boolean activate(String code) {
		showMessage(activity.getResources().getString(R.string.checking_license ), true);
		logStep("VIAuthHTTP", 47);
		 
		String lt = activity.getResources().getString(R.string.app_type);
		String url =  "http://license.example/auth/viandroid/check.php?name=VIAndroid&code=" + code.toUpperCase() + "&lt=" + lt;
		String hard = null;
		String contrl = "";
		
		SharedPreferences prefs = activity.getSharedPreferences("auth", 0);

		hard = prefs.getString ("hash", null );
		logStep("VIAuthHTTP", 48);
		if (hard != null) {
			hard = hard.toUpperCase();
		}
		if (hard != null) {
			if (!checkHash(hard, code.toUpperCase())) {
				hard = null;
			}
		}
		
		logStep("VIAuthHTTP", 49);
		if (hard == null) {
			logStep("VIAuthHTTP", 50);
			SharedPreferences.Editor prefEditor = prefs.edit();
			logStep("VIAuthHTTP", 51);
			hard = hash(code.toUpperCase());
			logStep("VIAuthHTTP", 52);
			prefEditor.putString("hash", hard);
			logStep("VIAuthHTTP", 53);
			prefEditor.commit();
			logStep("VIAuthHTTP", 54);
		}
		url += "&hard=" + hard;
	    logStep("VIAuthHTTP", 55);
		// The reply is cut at its first NUL before verification.
		contrl = trimAtNul(checkHTTP(url));
		logStep("VIAuthHTTP", 56);
		if (verifyAuth (  code.toUpperCase(), hard, contrl, lt )) {
			logStep("VIAuthHTTP", 57);
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putString("lt", lt);
			prefEditor.putString("name", code.toUpperCase());
			prefEditor.putString("auth", contrl);
			prefEditor.commit();
			// Runs after commit so the encrypted file holds the new values, and loadPrefsFromFile
			// then rewrites the preferences from it.
			savePrefsToFile("auth");
			logStep("VIAuthHTTP", 58);
			// Stores valid_login only when checkLicense returns false, meaning onExpired(false)
			// was the last call.
			licensed = checkLicense();
			if (!licensed) {			
				activity.putStoredValue( "valid_login", code.toUpperCase());	
			}
			return true;
		}
		logStep("VIAuthHTTP", 59);
		showMessage(activity.getResources().getString(R.string.unlicensed_dialog_retry_body ), false);
		// Even on failure, the file is rewritten from the current preferences, which may include
		// the hash committed above.
		savePrefsToFile("auth");
		logStep("VIAuthHTTP", 60);
		return false;
	}
}
