/*
 * Shows a short toast from a string resource or from literal text, using AppHolder's context. It
 * hands the work to KankanPlayerApplication's post method instead of showing the toast directly.
 * Either overload silently drops the toast when the context or the application instance is null.
 */
package com.alnolia.phone.util;

import android.widget.Toast;

import com.alnolia.phone.app.AppHolder;
import com.alnolia.phone.app.KankanPlayerApplication;

public class ToastUtil {
    public static void showToast(final int resId) {
        if (AppHolder.getInstance().getContext() == null || KankanPlayerApplication.getInstance() == null) {
            return;
        }
        
        KankanPlayerApplication.getInstance().post(new Runnable() {
        @Override
        public void run() {
            // The resource is resolved inside the runnable when it runs, not when showToast is
            // called.
            Toast.makeText(AppHolder.getInstance().getContext(), 
                    AppHolder.getInstance().getContext().getString(resId), Toast.LENGTH_SHORT).show();
        }
        });
    }
    
    public static void showToast(final String text) {
        if (AppHolder.getInstance().getContext() == null || KankanPlayerApplication.getInstance() == null) {
            return;
        }
       KankanPlayerApplication.getInstance().post(new Runnable() {
        @Override
        public void run() {
            Toast.makeText(AppHolder.getInstance().getContext(), 
                    text, Toast.LENGTH_SHORT).show();
        }
    });
    }
}
