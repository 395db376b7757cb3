/*
 * Holds fixed names for a SOAP-style device service (method names, action, namespace and endpoint)
 * and a static connectivity check that any screen can call with its Context.
 */
package com.priberel.mdrecharge;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Constant {

    public static final String METHOD_NAME_UpdateDeviceId = "UpdateDeviceId";
    public static final String SOAP_ACTION_UpdateDeviceId = "http://service.example/UpdateDeviceId";

    public static final String GetDownStremBalance = "GetDownStremBalance";
    public static final String NAMESPACE = "http://service.example/";

    public static final String URL = "http://service.example/MddeviceService.asmx";

    /**
     * Returns false when there is no active network, and true when the active network is connected
     * or still connecting, so a request may start before the link is fully up.
     */
    public static boolean isNetworkConnectionAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null)
            return false;
        NetworkInfo.State network = info.getState();
        return (network == NetworkInfo.State.CONNECTED || network == NetworkInfo.State.CONNECTING);
    }
}
