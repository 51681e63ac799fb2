/*
 * Repeats itself every 500 ms on checker.handler while checker.licensed holds and the activity is
 * not finishing. Each tick calls resolveAccount(true) and then checkLicense(), and a false result
 * from checkLicense stops the loop.
 */
package com.norberex.lovedetector;

class MeasureTicker implements Runnable {
    final LicenseChecker checker;

    MeasureTicker(LicenseChecker checker) {
        super();
        this.checker = checker;
    }

    public void run() {
        if(this.checker.licensed && !this.checker.activity.isFinishing()) {
            if(this.checker.activity != null) {
                this.checker.activity.resolveAccount(true);
            }
            if(this.checker.checkLicense()) {
                this.checker.handler.postDelayed(this, 500L);
            }
        }
    }

}
