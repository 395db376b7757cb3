/*
 * Process-wide Application object that screens reach to share state and small services: three
 * public lists any caller may read or replace, network checks that defer to Appconstant, a GET URL
 * builder, alert dialogs and one wake lock. The wake lock lives in a field, so acquireWakeLock and
 * releaseWakeLock must be called on this same instance, and each acquire first drops any lock
 * still held.
 */
package com.priberel.mdrecharge;

import android.app.Application;
import android.content.Context;
import android.os.PowerManager;

import com.priberel.mdrecharge.Utils.Appconstant;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class PrechargeApplication extends Application {

    public ArrayList<Integer> validOperator;
    public ArrayList<SV_Last15Transaction> lastTrxList;
    public ArrayList<RechargeReport> rechargeReport;
    private PowerManager.WakeLock wakeLock;

    public boolean isNetworkAvailable() {
        return Appconstant.isNetworkAvailable(this);
    }

    /**
     * Same check as isNetworkAvailable, under a second name.
     */
    public boolean isConnectingToInternet() {
        return Appconstant.isNetworkAvailable(this);
    }

    // url + params, with what a URL query cannot carry raw (space, &, |, #, %, + ...) percent-encoded;
    // only the last "&mob=", which parts the command from the user, stays as it is
    public String generateGetUrl(String url, String params) {
        StringBuilder sb = new StringBuilder(url);
        // This is -1 when params has no "&mob=", so no index matches it and every '&' in params
        // gets encoded.
        int mob = params.lastIndexOf("&mob=");
        for (int i = 0; i < params.length(); i++) {
            char c = params.charAt(i);
            // Example: "a b&c&mob=5" has its last "&mob=" at index 5, so it becomes
            // "a%20b%26c&mob=5".
            if (Character.isLetterOrDigit(c) && c < 128 || "-._~=:,/@!$'()*;?".indexOf(c) >= 0 || i == mob) {
                sb.append(c);
            } else {
                try {
                    // URLEncoder turns a space into "+", which becomes "%20" here; a literal '+'
                    // already comes back as "%2B", so the replace leaves it alone. Letters above
                    // 127 expand to their UTF-8 bytes, each one percent-encoded.
                    sb.append(URLEncoder.encode(String.valueOf(c), "UTF-8").replace("+", "%20"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    public void showAlertDialog(Context context, String title, String message, Boolean status) {
        new SV_AlertDialogManager().showAlertDialog(context, title, message, status);
    }

    public void acquireWakeLock(Context context) {
        releaseWakeLock();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen and keyboard lit, ACQUIRE_CAUSES_WAKEUP turns the screen
        // on at once, and ON_AFTER_RELEASE keeps it lit briefly after release.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "mdrecharge:WakeLock");
        // There is no timeout, so the lock holds until releaseWakeLock is called.
        wakeLock.acquire();
    }

    public void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            // Nulled so that a second release call does nothing.
            wakeLock = null;
        }
    }
}
