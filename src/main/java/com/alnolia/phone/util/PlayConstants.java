package com.alnolia.phone.util;

public class PlayConstants {
	/**
	 * Broadcast action that SettingDialog sends, with an isPlay boolean extra, when it opens and
	 * when it stops.
	 */
	public static String playAction = "com.alnolia.phone.play";
}
