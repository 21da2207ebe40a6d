/*
 * Downloads a zipped welcome page in the background and swaps it in only when its md5 differs from
 * the one stored in AppPreferences. The archive goes to files/temp and is unpacked into
 * files/welcome_new; on success files/welcome is deleted and welcome_new renamed to it. The new
 * md5 is stored only after that rename succeeds, so a failed run lets the next download call try
 * again. A lazily created single instance holds the application context.
 */
package com.alnolia.phone.welcome;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.alnolia.phone.app.AppHolder;
import com.alnolia.phone.util.AppPreferences;
import com.alnolia.phone.welcome.unzip.UrlDownloader;
import com.alnolia.phone.welcome.unzip.ZipExtractor;

import java.io.File;

public class WelcomePageLoader {

    private boolean loading = false;
    private WelcomeDownloadTask downloadTask;

    private Context context;

    private static WelcomePageLoader instance;

    public static WelcomePageLoader getInstance() {
        if (instance == null) {
            instance = new WelcomePageLoader();
        }
        return instance;
    }

    private WelcomePageLoader() {
        context = AppHolder.getInstance().getContext();
    }

    /**
     * Does nothing when url or md5 is empty or md5 equals the stored value; otherwise a running
     * task is cancelled before the new one starts.
     */
    public void download(String url, String md5) {
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(md5)
                && !AppPreferences.getInstance().getWelcomePageMd5().equals(md5)) {
            if (downloadTask != null) {
                downloadTask.cancel(true);
                downloadTask = null;
            }
            downloadTask = new WelcomeDownloadTask();
            // From API 11 the thread-pool executor is used so the download does not queue behind
            // other AsyncTasks on the default serial executor.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                downloadTask.execute(url, md5);
            } else {
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, md5);
            }
        }
    }

    /**
     * Returns true only when download and unzip threw nothing and welcome_new then holds at least
     * one entry.
     */
    private boolean downloadAndUnzip(String url) {
        File tempDir = getTempDir();
        File tempFile = new File(tempDir, "temp.zip");
        File welcomeDir = getWelcomeNewDir();
        try {
            UrlDownloader.downloadToFile(url, tempFile, tempDir);
            unzip(tempFile, welcomeDir);
        } catch (RuntimeException e) {
            // network error, no such file or a cut-off archive: the welcome page stays as it is
            return false;
        }
        // Reached only on success; a failed download leaves the temp zip path untouched here.
        deleteRecursive(tempFile);
        return welcomeDir.list().length > 0;
    }

    private void unzip(File tempFile, File welcomeNewDir) {
        ZipExtractor.getInstance().unzip(tempFile.getPath(), welcomeNewDir.getPath() + File.separator);
    }

    private File getTempDir() {
        File tempDir = new File(context.getFilesDir(), "temp");
        ensureDir(tempDir);
        return tempDir;
    }

    private File getWelcomeNewDir() {
        File welcomeNew = new File(context.getFilesDir(), "welcome_new");
        ensureDir(welcomeNew);
        return welcomeNew;
    }

    private File getWelcomeDir() {
        File welcome = new File(context.getFilesDir(), "welcome");
        ensureDir(welcome);
        return welcome;
    }

    private void ensureDir(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Deletes depth first, contents before the directory itself; null or a missing path does
     * nothing.
     */
    private void deleteRecursive(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }

        if (dir.isFile()) {
            dir.delete();
            return;
        }

        File[] children = dir.listFiles();
        for (File child : children) {
            deleteRecursive(child);
        }
        dir.delete();
    }

    /**
     * The welcome directory is created if needed, but welcome.html inside it may not exist yet.
     */
    public File getWelcomeHtml() {
        return new File(getWelcomeDir(), "welcome.html");
    }

    private class WelcomeDownloadTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * Kept on the task so finishDownload can store it after a successful swap.
         */
        private String md5;

        @Override
        protected Boolean doInBackground(String... params) {
            return downloadZip(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finishDownload(result);
        }

        /**
         * params come from download as url then md5.
         */
        protected Boolean downloadZip(String... params) {
            String url = params[0];
            md5 = params[1];
            return downloadAndUnzip(url);
        }

        /**
         * Runs on the main thread through onPostExecute.
         */
        protected void finishDownload(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                File dir = getWelcomeDir();
                String path = dir.getPath();
                if (dir.exists()) {
                    deleteRecursive(dir);
                }
                File targetDir = getWelcomeNewDir();
                // The md5 is saved only if welcome_new exists and renaming it to welcome succeeds.
                if (targetDir.exists() && targetDir.renameTo(new File(path))) {
                    AppPreferences.getInstance().setWelcomePageMd5(md5);
                }
            }
        }

    }
}
