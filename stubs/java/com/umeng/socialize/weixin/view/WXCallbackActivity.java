/*
 * Stand-in for umeng's WeChat callback activity (com.umeng.socialize.weixin.view.WXCallbackActivity): not the
 * real SDK, which no registry serves. A plain Activity, the base of com.alnolia.kkp.wxapi.WXEntryActivity;
 * with no WeChat SDK here there is no callback to handle, so it closes at once.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
