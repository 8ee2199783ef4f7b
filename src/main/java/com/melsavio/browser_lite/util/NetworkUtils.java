/*
 * Connectivity checks on ConnectivityManager's NetworkInfo data, for any network, Wi-Fi only or
 * mobile only. Each returns false when the service or the requested network info is null. The
 * Wi-Fi and mobile checks also catch and log lookup errors.
 */
package com.melsavio.browser_lite.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    
    /**
     * Returns true as soon as any listed network reports connected; a null service or a null array
     * gives false.
     */
    public static boolean isConnected(Context context) {  
    	ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
    	if (connectivityManager == null) {
    		return false;
    	}
        NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();  
        if (networkInfo == null) {
        	return false;
        }
        for (NetworkInfo ni : networkInfo) {
        	if (ni.isConnected()) {
        		return true;
        	}
        }
        return false;
    }
    
    /**
     * Looks up the service through the application context. A null manager throws inside the try,
     * is logged, and reads as not connected.
     */
    public static boolean isWifiConnected(Context ctx) {   
    	ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getApplicationContext()
    			.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo wifiNetworkInfo = null;
		try {
			wifiNetworkInfo = connectivityManager.getNetworkInfo(
	                ConnectivityManager.TYPE_WIFI);
		} catch (Exception e) {
			AppUtils.handleCaughtException(e);
		}
    	if (wifiNetworkInfo != null) {
    		 return wifiNetworkInfo.isConnected();
    	}
        return false;
    }  
    
    /**
     * Mirrors isWifiConnected for TYPE_MOBILE. connected is never set, so any path other than a
     * found NetworkInfo returns false.
     */
    public static boolean isMobileConnected(Context ctx) {
    	boolean connected = false;
    	try {
    		ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(
            		Context.CONNECTIVITY_SERVICE);
    	
			NetworkInfo miNetworkInfo = connectivityManager.getNetworkInfo(
					ConnectivityManager.TYPE_MOBILE);
			if (miNetworkInfo != null) {
				return miNetworkInfo.isConnected();
			}
		} catch (Exception e) {
			AppUtils.handleCaughtException(e);
		}
        return connected;
    }
}
