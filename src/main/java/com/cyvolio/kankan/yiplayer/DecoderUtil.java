package com.cyvolio.kankan.yiplayer;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

/**
 * 解码器工具
 */
public class DecoderUtil {

    private static final String MIME_AVC = "video/avc";

    /**
     * 设备是否有H.264硬件解码器（系统解码器列表中不是软件实现的那些）
     */
    public static boolean isHardwareDecoderSupported() {
        // MediaCodecList从API 16开始提供
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return false;
        }
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (info.isEncoder() || isSoftwareCodec(info)) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (MIME_AVC.equalsIgnoreCase(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isSoftwareCodec(MediaCodecInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return !info.isHardwareAccelerated();
        }
        // 系统自带的软件解码器以这些前缀命名
        String name = info.getName();
        return name.startsWith("OMX.google.") || name.startsWith("c2.android.");
    }
}
