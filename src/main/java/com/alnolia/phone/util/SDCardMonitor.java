/*
 * Turns external media broadcasts into short toasts. Bad removal, removal, mount, unmount and
 * unmountable each show a message, while eject and shared are matched and do nothing. Media
 * actions are only delivered to intent filters that also declare the file data scheme.
 */
package com.alnolia.phone.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * 用来监听sd卡的挂载
 */
public class SDCardMonitor extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(
				Intent.ACTION_MEDIA_BAD_REMOVAL)) {
			Toast.makeText(context, "SD卡被拔出！", Toast.LENGTH_SHORT)
					.show();
		} else if (intent.getAction().equals(
				Intent.ACTION_MEDIA_EJECT)) {
		} else if (intent.getAction().equals(
				Intent.ACTION_MEDIA_REMOVED)) {
			Toast.makeText(context, "SD卡已移除！", Toast.LENGTH_SHORT)
					.show();
		} else if (intent.getAction().equals(
				Intent.ACTION_MEDIA_MOUNTED)) {
			Toast.makeText(context, "SD卡已插入！", Toast.LENGTH_SHORT)
					.show();
		} else if (intent.getAction().equals(
				Intent.ACTION_MEDIA_UNMOUNTED)) {
			// Unmounted and unmountable show the same message.
			Toast.makeText(context, "SD卡未安装！", Toast.LENGTH_SHORT)
					.show();
		} else if (intent.getAction().equals(
				Intent.ACTION_MEDIA_UNMOUNTABLE)) {
			Toast.makeText(context, "SD卡未安装！", Toast.LENGTH_SHORT)
					.show();
		} else if (intent.getAction().equals(
				Intent.ACTION_MEDIA_SHARED)) {
		}
	}

}
