/*
 * Wraps native media routines behind Uri-based static methods. A static initializer loads two
 * native libraries, and init picks a hardware-loading variant by Android release. The other public
 * methods turn a Uri into a path string and pass it to the matching native call.
 */
package com.alnolia.media;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.File;

public class Media {

	static {
		System.loadLibrary("stastic");
		System.loadLibrary("mediaplayer_jni");
	}
	public final static int ANDROID_VER_GINGERBREAD = 0;
	public final static int ANDROID_VER_KIKAT = 1;
	public final static int ANDROID_VER_LOLLIPOP = 2;

	private native static void makeThumbnail(String path, String out,
			int width, int height, int level);

	private native static int getDuration(String path);

	private native static boolean isMediaFile(String path);

	private native static boolean loadingHW(int which, String libPath);
	
	public native static String[] getMountSdcard();

	public static boolean init(Context context) {
		boolean hardwareLoaded = false;
		// SDK levels below ICE_CREAM_SANDWICH get the GINGERBREAD variant, levels up to and
		// including KITKAT get KIKAT, and later ones get LOLLIPOP; all three pass the lib folder
		// beside the app's files directory.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			hardwareLoaded = loadingHW(ANDROID_VER_GINGERBREAD, context.getFilesDir()
					.getParentFile().getAbsolutePath() + "/lib");
		else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
			hardwareLoaded = loadingHW(ANDROID_VER_KIKAT, context.getFilesDir()
					.getParentFile().getAbsolutePath() + "/lib");
		else
			hardwareLoaded = loadingHW(ANDROID_VER_LOLLIPOP, context.getFilesDir()
					.getParentFile().getAbsolutePath() + "/lib");
		return hardwareLoaded;
	}

	private static String decodePath(Uri uri) {
		String scheme = uri.getScheme();
		if (scheme == null || scheme.equals("file"))
			return uri.getPath();
		else
			return uri.toString();
	}

	public  static boolean makeThumbnail(Uri path, File out, int width,
						int height, int timeUs) {
		// The native call runs only when the parent is an existing directory and out is absent or
		// a regular file; timeUs goes in as the native level argument.
		if (out.getParentFile().isDirectory()
				&& (!out.exists() || out.isFile()))
			makeThumbnail(decodePath(path), out.getPath(), width, height,
					timeUs);
		// Success is judged only by out being a file afterwards, so a file left from an earlier
		// run also returns true.
		return out.isFile();
	}

	public static int getDuration(Uri path) {
		return getDuration(decodePath(path));
	}

	public static boolean isMediaFile(Uri path) {
		return isMediaFile(decodePath(path));
	}
}
