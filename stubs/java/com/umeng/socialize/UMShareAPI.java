/*
 * Stand-in for umeng's share SDK entry (com.umeng.socialize.UMShareAPI): not the real SDK, which no registry
 * serves. Only what MainActivity calls; sharing itself goes through com.alnolia.phone.share.ShareManager,
 * so there is no share result to take from onActivityResult.
 */
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {

    private static UMShareAPI instance;

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
