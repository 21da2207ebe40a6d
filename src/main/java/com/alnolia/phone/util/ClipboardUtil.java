/*
 * Copies plain text to the system clipboard and reads plain text back from it. Below Honeycomb it
 * uses the legacy android.text.ClipboardManager; from Honeycomb on it uses
 * android.content.ClipboardManager with ClipData.
 */
package com.alnolia.phone.util;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.TextUtils;

public class ClipboardUtil {
    public static void copyText(Context context, String label, String text) {
        // A null context or empty text makes the copy a no-op, so the clipboard keeps its old
        // content.
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        
        // The label only matters for ClipData; an empty label becomes "singleString".
        label = TextUtils.isEmpty(label) ?  "singleString" : label;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clip.setText(text);
        } else {
            android.content.ClipboardManager clip = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clip.setPrimaryClip(
                    ClipData.newPlainText(label, text));
        }
    
    }
    
    public static String getText(Context context) {
        if (context == null) {
            // Returns null for a null context, an empty clipboard, or a clip whose description
            // does not list text/plain.
            return null; 
        }
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clip.hasText()) {
                return clip.getText().toString();
            }
        } else {
            android.content.ClipboardManager clip = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipDescription description = clip.getPrimaryClipDescription();
            if (description != null && 
                    description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                // Only the first item of the clip is read; any further items are ignored.
                ClipData.Item item = clip.getPrimaryClip().getItemAt(0);
                if (item != null && item.getText() != null) {
                    return item.getText().toString();
                }
            }
        }
        
        return null;
       
    }

}
