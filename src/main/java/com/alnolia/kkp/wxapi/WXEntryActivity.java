/*
 * Places the Umeng WeChat callback activity, unchanged, under this package's path.
 */
package com.alnolia.kkp.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

}
