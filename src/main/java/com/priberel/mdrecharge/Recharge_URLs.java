/*
 * Static strings shared across the app: app name and service base URL.
 */
package com.priberel.mdrecharge;

public class Recharge_URLs 
{
	public static String appName="MDRecharge";
	public static String URL="http://topup-service.example/";
	public static String call_log_num = "";

}
