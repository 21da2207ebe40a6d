package com.alnolia.phone.jpush;

import com.alnolia.phone.util.AppPreferences;

/**
 * 推送消息的状态，与应用的其他设置一起保存在AppPreferences中
 */
public class KkpJpushMsgUtil {
    private static final String KEY_PREFIX = "jpush_msg_state_";

    /**
     * @param id    推送消息id
     * @param state 消息状态，1: 已打开
     */
    public static void setNotifyState(int id, int state) {
        AppPreferences.getInstance().putInt(KEY_PREFIX + id, state);
    }
}
