/*
 * Holds the service base URL and the endpoint addresses derived from it, request-method and
 * request-code constants, preference keys, and two helpers: a centred short toast and a
 * connectivity check. Token and GetROffers are concatenated once when the class loads, so
 * reassigning URL afterwards leaves them unchanged.
 */
package com.priberel.mdrecharge.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.widget.Toast;

public class Appconstant {
    public static String   URL = "http://api.example/";

    public static final String M_POST = "post";
    public static final String M_GET = "get";

    public static String Token = URL + "token";
    public static String GetROffers = URL + "api/RofferAPI/GetROffers";

    public static final int Tokens = 1001;
    public static final String TOKEN = "TOKEN";
    public static final String UserName = "username";
    public static final String Password = "password";

    public static void Showtoast(Context context,String msg){
        Toast toast = Toast.makeText(context,msg,Toast.LENGTH_SHORT);
        // Center gravity with zero x and y offsets puts the toast in the middle of the screen.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Returns true when the active network is connected or connecting; no active network, or any
     * exception while querying the system service, gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        try{
            ConnectivityManager connectivityManager=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isconnected=activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
            ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();
            if (isconnected||isConnected) {
                return true;
            }

            return false;
        }catch (Exception e){
            return false;
        }

    }

}
