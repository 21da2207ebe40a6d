/*
 * Maps NetworkMonitor's code, read fresh on each call, to the lower-case connection name the page
 * expects.
 */
package com.alnolia.phone.network;

/**
 * 页面读取的连接类型（connectiontype），由NetworkMonitor的网络类型得出。
 */
public class NetworkStateManager {

    private static NetworkStateManager instance;

    public static synchronized NetworkStateManager getInstance() {
        if (instance == null) {
            instance = new NetworkStateManager();
        }
        return instance;
    }

    /**
     * @return wifi、2g、3g、4g，未知制式的移动网络为mobile，无网络为空字符串
     */
    public String getConnectionType() {
        switch (NetworkMonitor.getInstance().getNetworkType()) {
            case NetworkMonitor.TYPE_WIFI:
                return "wifi";
            case NetworkMonitor.TYPE_2G:
                return "2g";
            case NetworkMonitor.TYPE_3G:
                return "3g";
            case NetworkMonitor.TYPE_4G:
                return "4g";
            case NetworkMonitor.TYPE_MOBILE_UNKNOWN:
                return "mobile";
            // Reached only by TYPE_NONE (-1), since every other code NetworkMonitor returns has
            // its own case; so no network gives an empty string.
            default:
                return "";
        }
    }
}
