/*
 * Reads the current clipboard text, using ClipData on Honeycomb and later and the older text
 * clipboard below that, and returns null when the service or the clip is absent.
 */
package com.privetia.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

/**
 * Utility class to interact with the clipboard.
 */
public class ClipboardUtils {
    @SuppressWarnings("deprecation")
    public static CharSequence getClipboardText(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard =
                    (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

            if (clipboard == null) {
                return null;
            }

            ClipData clip = clipboard.getPrimaryClip();
            if (clip == null) {
                return null;
            }

            // Only the first item is read, and getText yields null when that item holds no text,
            // for example only a URI or an intent.
            return clip.getItemAt(0).getText();
        } else {
            android.text.ClipboardManager clipboard =
                    (android.text.ClipboardManager) context
                            .getSystemService(Context.CLIPBOARD_SERVICE);

            if (clipboard == null) {
                return null;
            }

            return clipboard.getText();
        }
    }
}
