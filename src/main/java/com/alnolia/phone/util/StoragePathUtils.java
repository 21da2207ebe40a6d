/*
 * Finds the primary and secondary storage roots: getAllStoragePaths lists candidate volume roots
 * by an approach chosen by API level, and getSecondaryStoragePath drops candidates whose total and
 * free sizes both match the primary storage within 20480 bytes and returns the first one left.
 * Sizes come from CommonUtils.getStorageStats. The public methods return an empty string rather
 * than null when nothing is found.
 */
package com.alnolia.phone.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import com.alnolia.phone.log.Logger;

/**
 * 存储路径支持类。
 * <p>支持获取内置卡和外置卡存储路径。
 */
public class StoragePathUtils {

    /**
     * 获取内置卡所在的存储路径。
     * @return 内置卡路径，如果内置卡未挂载到文件系统，则返回空字符串。
     */
    public static String getPrimaryStoragePath() {
        // Only the MEDIA_MOUNTED state returns a path; read-only and other states count as
        // unmounted.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED))
            return Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
        else {
            Log.w("StoragePathUtils", "primary storage is unmounted");
            return "";
        }
    }

    /**
     * 获取外置卡所在的存储路径。具体处理方式如下：
     * <ul>
     * <li>内置卡未挂载时，返回第一个存储路径。</li>
     * <li>内置卡已挂载时，排除总容量和可用容量与内置卡相差均不超过20480字节的路径，返回剩下的第一个路径。</li>
     * </ul>
     * @param context 应用程序上下文参数。
     * @return 外置卡路径，如果没有索引到外置设备，则返回空字符串。
     */
    public static String getSecondaryStoragePath(Context context){
        List<String> paths = getAllStoragePaths(context);
        if (paths.size() <= 0) {
            return "";
        } else if (!isPrimaryStorageMounted()) {
            // With the primary storage unmounted nothing is filtered, so the first listed root is
            // returned as is.
            return paths.get(0);
        } else {
            //  内置卡已经挂载，则接下来排除内卡路径。
            String priStorage = getPrimaryStoragePath();

            //  开始排除内卡地址，以及与内卡容量差别在20K以内的卡。
            List<String> secStorage = new ArrayList<String>();
            for (int i = 0; i < paths.size(); i++) {
                String path = paths.get(i);
                long[] onSec = CommonUtils.getStorageStats(path);
                // The primary stats are read again for each candidate; a candidate on the same
                // filesystem as the primary gives identical numbers and is skipped.
                long[] onPri = CommonUtils.getStorageStats(priStorage);
                // e.g. totals differing by 10000 bytes and free sizes by 5000 bytes are both
                // within 20480, so the path counts as the primary and is skipped; if either
                // difference is larger, the path is kept.
                if (Math.abs(onSec[0] - onPri[0]) <= 20480 && Math.abs(onSec[1] - onPri[1]) <= 20480) {
                    continue;
                } else {
                    secStorage.add(path);
                }
            }

            if (secStorage.size() <= 0) {
                return "";
            } else {
                return secStorage.get(0);
            }

        }
    }


    /**
     * 获取当前 Android 系统中挂载的所有存储路径列表，包含了内置卡和外置卡。
     * 关于不同系统版本处理方式如下：
     * <ul>
     * <li>4.4 及以上版本，采用 Context.getExternalFilesDirs 方法，根据返回值包含内置卡路径和外置卡路径</li>
     * <li>3.0 ~ 4.4 以下版本，采用 StorageManager 反射方法获取</li>
     * <li>3.0 以下版本，只能通过外部存储目录取到内置卡路径</li>
     * </ul>
     * @return list 挂载的存储路径列表
     */
    private static List<String> getAllStoragePaths(Context context) {
        String marker = "Android" + File.separator + "data";
        List<String> paths = new ArrayList<String>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {// 4.4以上支持多张SD卡这一用法
            // A null type asks for the top-level app files dir on each volume; entries are null
            // for volumes not currently available, which the loop skips.
            File[] files = context.getExternalFilesDirs(null);
            if (files != null) {
                for (File file : files) {
                    if (null == file) {
                        continue;
                    }
                    String path = file.getPath();
                    if (!TextUtils.isEmpty(path)) {
                        int idx = path.indexOf(marker);
                        // Each entry looks like <root>/Android/data/<package>/files, so the text
                        // before the marker is the volume root; e.g.
                        // /storage/emulated/0/Android/data/x/files gives /storage/emulated/0/ with
                        // a trailing separator.
                        paths.add(path.substring(0, idx));
                    }
                }
            } else {
                Logger.debug("StoragePathUtils", "context.getExternalFilesDirs 异常");
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {// 3.0以上 ~ 4.4以下 采用反射方法获取
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            try {
                // StorageVolume and getVolumeList are reached through reflection; any exception in
                // the loop is printed and leaves the paths gathered so far.
                Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");

                Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
                Method getVolumePath = storageVolumeClazz.getMethod("getPath");

                Object result = getVolumeList.invoke(storageManager);
                int length = Array.getLength(result);

                for (int i = 0; i < length; i++) {
                    Object storageVolumeElement = Array.get(result, i);

                    String path = (String) getVolumePath.invoke(storageVolumeElement);
                    long[] onSec = CommonUtils.getStorageStats(path);

                    File f = new File(path);
                    //判断SD卡有容量或可写
                    if (onSec[0] != 0 || onSec[1] != 0 && f.canRead() && f.canWrite()) {
                        paths.add(path);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {// 3.0以下采用环境变量方法获取
            // Only the primary root is available here; it is added as an empty string when
            // unmounted, so the list always holds exactly one entry in this branch.
            paths.add(getStorageRootOrEmpty());
        }

        Logger.info("StoragePathUtils", "getAllStoragePaths:" + paths);
        return paths;
    }

    private static boolean isPrimaryStorageMounted() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    private static String getStorageRootOrEmpty() {
        return isPrimaryStorageMounted() ? Environment
                .getExternalStorageDirectory().getPath() : "";
    }
}
