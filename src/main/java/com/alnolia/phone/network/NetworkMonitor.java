/*
 * Classifies the active connection into this class's own codes by asking ConnectivityManager on
 * each call; nothing is cached. A missing or unconnected network gives -1 and wifi gives 1. Any
 * other connected network is sorted by its telephony subtype into 2G, 3G or 4G, and a subtype that
 * is not listed falls to 0.
 */
package com.alnolia.phone.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.alnolia.phone.app.AppHolder;

/**
 * 当前网络类型：-1 无网络，1 wifi，移动网络为 0（未知制式）、2（2G）、3（3G）、4（4G）
 */
public class NetworkMonitor {
    public static final int TYPE_NONE = -1;
    public static final int TYPE_MOBILE_UNKNOWN = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_2G = 2;
    public static final int TYPE_3G = 3;
    public static final int TYPE_4G = 4;

    private static NetworkMonitor instance;

    public static synchronized NetworkMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkMonitor();
        }
        return instance;
    }

    public int getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) AppHolder.getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        // The type is checked before the subtype, so wifi wins whatever subtype it reports.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return TYPE_WIFI;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return TYPE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return TYPE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return TYPE_4G;
            // Example: a connected network whose subtype is not in the lists above lands here and
            // counts as mobile for ActionGate and as "mobile" for the page.
            default:
                return TYPE_MOBILE_UNKNOWN;
        }
    }
}
