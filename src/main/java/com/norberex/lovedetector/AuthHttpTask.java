/*
 * Fetches the address in LicenseChecker.pendingCode and passes the result back through static
 * LicenseChecker fields. On success, responseBody gets the whole body decoded as UTF-8. If the URL
 * is malformed or I/O fails, errorMessage gets the exception's localized message instead. Each
 * stage calls checker.logStep with its own number from 71 to 80, so the last number logged shows
 * how far a run got.
 */
package com.norberex.lovedetector;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class AuthHttpTask implements Runnable {
    final LicenseChecker checker;

    AuthHttpTask(LicenseChecker checker) {
        super();
        this.checker = checker;
    }

    public void run() {
        this.checker.logStep("VIAuthHTTP", 71);
        try {
            this.checker.logStep("VIAuthHTTP", 72);
            // pendingCode must be a complete URL string; a malformed one lands in the first catch
            // and logs step 79.
            URL url = new URL(LicenseChecker.pendingCode);
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            this.checker.logStep("VIAuthHTTP", 73);
            this.checker.connectForStatus(LicenseChecker.pendingCode, urlConnection);
            this.checker.logStep("VIAuthHTTP", 74);
            InputStream in = urlConnection.getInputStream();
            // A null stream ends the run at step 75, with neither responseBody nor errorMessage
            // written.
            if(in == null) {
                this.checker.logStep("VIAuthHTTP", 75);
                return;
            }
            InputStream respStream = new BufferedInputStream(in);
            this.checker.logStep("VIAuthHTTP", 76);
            byte chunk[] = new byte[8 * 1024];
            String respString = "";
            int count;
            while((count = respStream.read(chunk)) != -1) {
                String subchunk = new String(chunk, 0, count, "UTF-8");
                respString += subchunk;
            }
            this.checker.logStep("VIAuthHTTP", 77);
            // The body is published only after the stream reaches end of input (read returns -1).
            LicenseChecker.responseBody = new String(respString);
            urlConnection.disconnect();
            this.checker.logStep("VIAuthHTTP", 78);
            return;
        } catch(MalformedURLException e) {
            LicenseChecker.errorMessage = e.getLocalizedMessage();
            this.checker.logStep("VIAuthHTTP " + LicenseChecker.errorMessage, 79);
            return;
        } catch(IOException e) {
            LicenseChecker.errorMessage = e.getLocalizedMessage();
            this.checker.logStep("VIAuthHTTP " + LicenseChecker.errorMessage, 80);
        }
    }

}
