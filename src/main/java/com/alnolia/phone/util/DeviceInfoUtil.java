/*
 * Both methods delegate to StoragePathUtils, returning the primary and the secondary storage path
 * strings.
 */
package com.alnolia.phone.util;

import android.content.Context;

public class DeviceInfoUtil {
    public static String getDeviceId(Context context) {
        return StoragePathUtils.getPrimaryStoragePath();
    }
    
    public static String getDeviceInfo(Context context) {
        return StoragePathUtils.getSecondaryStoragePath(context);
    }

}
