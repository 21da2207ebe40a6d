/*
 * Static helpers for the app: read package version data, device identifiers and CPU traits through
 * the context held by AppHolder, check network and storage, hex-encode MD5 hashes, copy streams
 * and read manifest meta-data. Several getters keep their first non-null result in static fields
 * (MAC address, version name, device id, version-change state), so later calls in the same process
 * return that value without asking the system again. StoragePathUtils relies on getStorageStats to
 * compare volumes by size.
 */
package com.alnolia.phone.util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;

import com.alnolia.phone.app.AppHolder;
import com.alnolia.phone.update.AppVersion;

public class CommonUtils {

    private static Toast toast = null;

    /**
     * Cached result of getMacAddress; it stays null until a Wi-Fi MAC is actually read, so the
     * lookup is retried on each call until then.
     */
    private static String macAddress = null;

    private static String cachedString = null;

    /**
     * Cache for getVersionName; it stays null after a failed lookup, so the lookup is retried next
     * time.
     */
    private static String cachedVersionName = null;

    /**
     * Cache for getDeviceId; once a context exists it holds either the reported id or the fixed
     * fallback string.
     */
    private static String deviceId = null;

    static List<ActivityManager.RunningAppProcessInfo> runningProcesses = null;
    static int reservedCount = 0;

    private static AlertDialog dialog = null;

    /**
     * -1 means not yet checked, 0 means unchanged and 1 means changed; isVersionChanged moves it
     * off -1 once per process.
     */
    private static int versionCheckState = -1;

    private static Set<String> keys = new HashSet<String>();

    private static boolean hasFastCpu = false;

    private static boolean reservedFlag = false;

    /**
     * Reads versionName fresh on every call, unlike the cached getVersionName; a thrown exception
     * yields an empty string.
     */
    public static String getAppVersionName(){
        String packageName=null;
        String name;
        PackageInfo pi=null;
        packageName=AppHolder.getInstance().getContext().getPackageName();
        try {
            pi=AppHolder.getInstance().getContext().getPackageManager().getPackageInfo(packageName, 0);
            name=pi==null?"":pi.versionName;
        } catch (Exception e) {
            name="";
            e.printStackTrace();
        }
        return name;
    }

    public static String getMacAddress() {
        if (macAddress == null) {
            if (AppHolder.getInstance().getContext() != null) {

                WifiManager wifi = (WifiManager) AppHolder.getInstance().getContext().getSystemService(Context.WIFI_SERVICE);
                if(wifi != null) {
                    if(wifi.getConnectionInfo() != null && wifi.getConnectionInfo().getMacAddress() != null) {
                        // The Wi-Fi MAC gets the fixed suffix appended before colons, commas and
                        // dots are stripped; e.g. aa:bb:cc:dd:ee:ff becomes aabbccddeeff plus the
                        // suffix, and is uppercased below.
                        macAddress = (wifi.getConnectionInfo().getMacAddress() + "004V").replaceAll(":", "");
                        macAddress = macAddress.replaceAll(",", "");
                        // [.] is a character class, so the dot is matched literally rather than as
                        // any character.
                        macAddress = macAddress.replaceAll("[.]", "");
                    }
                }
            }
        }
        // Uppercasing runs on every call. The result is null when there is no context, no
        // connection info or no MAC address.
        if (!TextUtils.isEmpty(macAddress)) {
            macAddress = macAddress.toUpperCase();
        }
        return macAddress;
    }


    /**
     * Caches versionName only after a successful lookup; with no context or a missing package it
     * returns null and tries again on the next call.
     */
    public static String getVersionName() {
        if (cachedVersionName == null) {
            if (AppHolder.getInstance().getContext() != null) {
                try {
                    cachedVersionName = AppHolder.getInstance().getContext().getPackageManager()
                            .getPackageInfo(AppHolder.getInstance().getContext().getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();

                }
            }
        }
        return cachedVersionName;
    }


    /**
     * Not cached; returns 0 when there is no context or the package is not found.
     */
    public static int getVersionCode() {
        int code = 0;
        if (AppHolder.getInstance().getContext() != null) {
            try {
                code = AppHolder.getInstance().getContext().getPackageManager()
                        .getPackageInfo(AppHolder.getInstance().getContext().getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return code;
    }

    /**
     * Returns null only while AppHolder has no context; after that the value is cached, using the
     * fixed fallback when the telephony service is absent or reports no id.
     */
    public static String getDeviceId() {
        if (deviceId == null) {
            if (AppHolder.getInstance().getContext() != null) {
                TelephonyManager tm = (TelephonyManager) AppHolder.getInstance().getContext()
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null)
                    deviceId = tm.getDeviceId();
                if (deviceId == null) {
                    deviceId = "000000000000000";
                }
            }
        }
        return deviceId;
    }

    /**
     * Compares the version stored under settings/version with AppVersion.getVersionName and stores
     * the current one when they differ, so a first install or an upgrade reads as true. The answer
     * is worked out once per process: the state is set to 0 before the check and to 1 on a
     * mismatch, and repeated calls return that same answer.
     */
    public static boolean isVersionChanged() {
        if (versionCheckState == -1) {
            versionCheckState = 0;

            SharedPreferences settings = AppHolder.getInstance().getContext()
                    .getSharedPreferences("settings", Context.MODE_PRIVATE);
            String lastVersion = settings.getString("version", "");
            String curVersion = AppVersion.getVersionName();

            if (!lastVersion.equals(curVersion)) {
                versionCheckState = 1;

                SharedPreferences.Editor editor = settings.edit();

                editor.putString("version", curVersion);
                // commit writes synchronously, so the new version is saved before the method
                // returns.
                editor.commit();
            }
        }

        return versionCheckState != 0;
    }


    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes, 32 characters long; if the algorithm or
     * encoding is unavailable the digest stays empty and the result is an empty string.
     */
    public static String md5(String value) {
        byte[] digest = new byte[0];
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            digest = md.digest(value.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {

        } catch (UnsupportedEncodingException e) {

        }

        StringBuilder md5 = new StringBuilder(2 * digest.length);
        for (byte b : digest) {
            // Bytes below 0x10 get a leading zero so each byte takes two digits; e.g. 0x0a gives
            // 0a rather than a.
            if ((b & 0xff) < 0x10)
                md5.append("0");

            // Masking with 0xff turns a negative byte into its unsigned value; e.g. -1 becomes 255
            // and prints as ff.
            md5.append(Integer.toHexString(b & 0xff));
        }

        return md5.toString();
    }

    /**
     * Copies in 8 KB chunks until read returns -1, flushing after each write, then closes both
     * streams in finally, so neither stream can be used afterwards. An IOException is printed and
     * not rethrown, so the caller gets no signal of a partial copy.
     */
    public static void copyStream(InputStream in, OutputStream out) {
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, len);
                out.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Treats the device as fast when the primary ABI is x86, or armeabi-v7a with neon listed in
     * /proc/cpuinfo; below API 9 the result is always false.
     */
    public static boolean isHighPerfCpu() {
        boolean isArmV7Cpu = false;
        boolean isX86Cpu = false;
        boolean isArmV7CpuSupportNeon = false;
        boolean isValid = true;

        if (Build.VERSION.SDK_INT >= 9) {
            // The ABI string is lowercased first so case differences do not affect the comparison.
            if (Build.CPU_ABI.toLowerCase().equals("armeabi-v7a")) {
                isArmV7Cpu = true;
            }
        } else {
            isValid = false;
        }

        if (Build.VERSION.SDK_INT >= 9 && Build.CPU_ABI.toLowerCase().equals("x86")) {
            isX86Cpu = true;
        }


        if (isArmV7Cpu) {
            // Reads all of /proc/cpuinfo and searches it case-insensitively for neon; a read error
            // leaves the neon flag false.
            File file = new File("/proc/cpuinfo");
            if (file.exists()) {
                StringWriter writer = new StringWriter();
                FileInputStream fis = null;

                try {
                    fis = new FileInputStream(file);
                    IOUtils.copy(fis, writer);
                    isArmV7CpuSupportNeon = writer
                            .toString()
                            .toLowerCase()
                            .contains("neon");

                } catch (IOException e) {
                    //ignore
                } finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (IOException e) {
                        //ignore
                    }
                }
            }


            file = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
            if (file.exists()) {
                StringWriter writer = new StringWriter();
                FileInputStream fis = null;

                try {
                    fis = new FileInputStream(file);
                    IOUtils.copy(fis, writer);
                    int maxMHz = (Integer.parseInt(writer.toString().toLowerCase().trim()) + 999) / 1000;
                } catch (IOException e) {
                    //ignore
                } finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (IOException e) {
                        //ignore
                    }
                }
            }

        }

        // && binds tighter than ||, so this is armv7 with neon or x86, and only at API 9 or above;
        // e.g. an armeabi-v7a device without neon gives false.
        hasFastCpu = isValid && ( isArmV7Cpu && isArmV7CpuSupportNeon || isX86Cpu );

        return hasFastCpu;
    }

    /**
     * 判断网络是否可用
     * @param cxt
     * @return true = 可用
     */
    public static boolean isNetworkAvailable(Context cxt) {
        boolean available = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) cxt
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // False when the service is missing, no network is active, or any exception is thrown.
            available = (cm == null ? false
                    : cm.getActiveNetworkInfo() == null ? false : cm
                    .getActiveNetworkInfo().isAvailable());
        } catch (Exception e) {
        }
        return available;
    }


    /**
     * 判断指定的文件夹是否存在，如果不存在，尝试创建
     * @param path 需要检查的文件夹路径
     * @return true = 存在或创建成功
     */
    public static boolean ensureDirExists(String path) {
        File dir = new File(path);
        // mkdirs returns false when the directory already exists, so the final isDirectory check
        // catches one that appeared between the two calls.
        return dir.exists() || dir.mkdirs() || dir.isDirectory();
    }

    /**
     * Returns {totalBytes, availableBytes} for the filesystem holding path, multiplying block
     * counts by block size in long arithmetic; e.g. 1000 blocks of 4096 bytes gives 4096000. An
     * empty path or a StatFs failure gives {0, 0}.
     */
    public static long[] getStorageStats(String path){
        long availableBytes = 0;
        long totalBytes = 0;
        long[] stats = new long[] { 0, 0 };
        if (!TextUtils.isEmpty(path)) {
            try{
                StatFs fs = new StatFs(path);
                totalBytes = fs.getBlockCount();
                long availableBlock = fs.getAvailableBlocks();
                long blockSize = fs.getBlockSize();

                totalBytes *= blockSize;
                availableBytes = availableBlock * blockSize;
            }catch(Exception e){
                e.printStackTrace();
                totalBytes = 0;
            }
        }
        stats[0] = totalBytes;
        stats[1] = availableBytes;
        return stats;
    }

    /**
     * 获取meta标记的字符串值
     * @param context 上下文句柄
     * @param key meta键名
     * @return meta键对应的值，或null
     */
    public static String getMetaDataString(Context context, String key) {
        String name = null;

        if ((context != null) && !TextUtils.isEmpty(key)) {
            PackageManager manager = context.getPackageManager();

            if (manager != null) {
                try {
                    // GET_META_DATA must be passed, otherwise metaData is not filled in.
                    ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

                    if (info != null && info.metaData != null) {
                        // Bundle.getString returns null when the key is missing or its value is
                        // not a string, such as a numeric meta-data value.
                        name = info.metaData.getString(key);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        return name;
    }

    /**
     * Reads the distribution channel from a fixed manifest meta-data key; null when it is missing
     * or not a string.
     */
    public static String getChannel(Context context) {
        return getMetaDataString(context, "UMENG_CHANNEL");
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

}
