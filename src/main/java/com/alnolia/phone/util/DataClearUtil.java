/*
 * Measures and clears three storage areas: the internal cache directory, the external cache
 * directory and a "downloads" folder under external files. getTotalCacheSize sums the same three
 * areas that clearAll empties, and formatSize turns the byte total into a readable string. Both
 * the size walk and deletion recurse into subdirectories. The external areas are only touched
 * while the external storage state is MEDIA_MOUNTED.
 */
package com.alnolia.phone.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.alnolia.phone.log.Logger;

import java.io.File;
import java.math.BigDecimal;

public class DataClearUtil {
    public static void clearCache(Context context) {
        if (context != null) {
            File cacheDir = context.getCacheDir();
            // false keeps the cache directory itself and deletes only its contents.
            deleteFile(cacheDir.getAbsolutePath(), false);
        }
    }

    public static void clearExternalCache(Context context) {
        if (context != null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File externalCacheDir = context.getExternalCacheDir();
            // getExternalCacheDir returns null when external storage is unusable, hence the extra
            // check.
            if (externalCacheDir != null) {
                deleteFile(externalCacheDir.getAbsolutePath(), false);
            }
        }
    }
    
    public static void clearExternalFiles(Context context) {
        if (context != null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File externalDir = context.getExternalFilesDir(null);
            if (externalDir != null) {
                // Only the downloads subfolder is emptied; other files under the external files
                // directory stay.
                deleteFile(externalDir.getAbsolutePath() + "/downloads", false);
            }
        }
    }

    /**
     * Returns 0 for a null or missing file, the file length for a plain file, and for a directory
     * the recursive sum of all file lengths below it; directories themselves add nothing. An
     * exception mid-walk is printed, and the size summed so far is returned.
     */
    public static long getFolderSize(File file){
        long size = 0;
        if (file == null || !file.exists()) {
            return size;
        }
        if (!file.isDirectory()) {
            size = file.length();
        } else {
            try {
                File[] fileList = file.listFiles();
                // listFiles returns null when the directory cannot be read, which is treated as an
                // empty directory.
                if (fileList != null) {
                    for (int i = 0; i < fileList.length; i++)
                    {
                        if (fileList[i].isDirectory())
                        {
                            size += getFolderSize(fileList[i]);
                        } else {
                            size += fileList[i].length();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return size;
    }
    /**
     * Children are always deleted with true, so everything below the path goes; the path itself is
     * removed only when isDeleteItselft is true. A directory is deleted only if it is empty after
     * its children were processed, so one undeletable file keeps all of its parent directories. An
     * exception is printed and stops the rest of the walk.
     */
    public static void deleteFile(String path, boolean isDeleteItselft) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        try {
            File file = new File(path);
            if (!file.exists()) {
                return;
            }
            if (file.isDirectory()) {
                File[] fileArr = file.listFiles();
                if (fileArr != null) {
                    for (int i = 0; i < fileArr.length; i++) {
                        deleteFile(fileArr[i].getAbsolutePath(), true);
                    }
                } else {
                    Logger.log("DataClearUtil", "listFiles is null, file path :" + file.getAbsolutePath());
                }
            }

            if (isDeleteItselft) {
                if (!file.isDirectory()) {
                    String absolutePath = file.getAbsolutePath();
                    if (file.delete()) {
                        Logger.log("DataClearUtil","delete file :" + absolutePath);
                    }
                } else {
                    // Listing again after the recursive pass checks whether every child was really
                    // removed, since File.delete fails on a non-empty directory.
                    File[] fileArr = file.listFiles();
                    if (fileArr == null || fileArr.length == 0) {
                        String absolutePath = file.getAbsolutePath();
                        if (file.delete()) {
                            Logger.log("DataClearUtil", "delete dir :" + absolutePath);
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Divides by 1024 step by step and formats in the first unit whose value is below 1024,
     * rounded half up to two decimals. For example, 1536 gives 1.5 KB and "1.50KB", while 500
     * stays below one KB and prints the raw double as "500.0Byte".
     */
    public static String formatSize(double size) {
        String sizeStr;
        double kb = size/1024;
        if (kb < 1) {
            sizeStr = size + "Byte";
        } else {
             double mb = kb / 1024;
             if (mb < 1) {
                 // Passing through Double.toString makes BigDecimal round the printed decimal
                 // value rather than the full binary expansion of the double.
                 BigDecimal bd = new BigDecimal(Double.toString(kb));
                 sizeStr = bd.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
             } else {
                 double gb = mb / 1024;
                 if (gb < 1) {
                     BigDecimal bd = new BigDecimal(Double.toString(mb));
                     sizeStr = bd.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
                 } else {
                     double tb = gb / 1024;
                     if (tb < 1) {
                         BigDecimal bd = new BigDecimal(Double.toString(gb));
                         sizeStr = bd.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
                     } else {
                         BigDecimal bd = new BigDecimal(tb);
                         sizeStr = bd.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
                     }
                 }
             }
        }
        
        return sizeStr;
    }
    
    public static long getTotalCacheSize(Context context) {
        long cacheSize = 0;
        
        if (context == null) {
            return cacheSize;
        }
        
        File cacheDir = context.getCacheDir();
        cacheSize += getFolderSize(cacheDir);
        
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File cacheDirExternal = context.getExternalCacheDir();
            // getFolderSize returns 0 for a null directory, so a missing external cache needs no
            // separate check here.
            cacheSize += getFolderSize(cacheDirExternal);
            
            // A null external files directory means external files are unavailable, and the
            // downloads folder is skipped.
            if (context.getExternalFilesDir(null) != null) {
                File downloadsDir = new File(context.getExternalFilesDir(null), "downloads");
                cacheSize += getFolderSize(downloadsDir);
            }
        }
        
        return cacheSize;
    }
    
    public static String getTotalCacheSizeText(Context context) {
        long cacheSize = getTotalCacheSize(context);
        // The long total widens to double for formatSize.
        return formatSize(cacheSize);
    }
    
    /**
     * Clears the same three areas that getTotalCacheSize counts, in the same order. Each step
     * checks its own preconditions, so a missing external area does not stop the internal cache
     * from being cleared.
     */
    public static void clearAll(Context context) {
        clearCache(context);
        clearExternalCache(context);
        clearExternalFiles(context);
    }
}
