/*
 * Keeps the running Application in a static field so that static helpers can show toasts and read
 * or write the clipboard without a Context. onCreate must run first, and it runs only when this
 * class or a subclass is the app's Application. Until then, each helper that needs the instance
 * throws NotDeclaredInManifestException. Toasts go through runOnUiThread, so callers on any thread
 * can use them.
 */
package com.privetia.app;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.privetia.R;

/**
 * Extend this class in your app class and declare it in AndroidManifest.xml to have those static methods accessible.
 */
public class StaticApplication extends Application
{
    /**
     * This Handler is bound to the main looper, so runnables posted to it run on the UI thread
     * whatever thread posts them.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    private static Application application;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every helper below reads this field, and it stays null until the system creates the
        // Application.
        application = this;
    }

    public static android.app.Application getApplication()
    {
        return application;
    }

    /**
     * On the main thread the runnable runs inline, before this method returns. On any other thread
     * it is queued and runs later.
     */
    public static void runOnUiThread(Runnable runnable)
    {
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
            runnable.run();

        else mHandler.post(runnable);
    }

    /**
     * Always queues, even from the main thread, so the runnable runs only after the current
     * message finishes.
     */
    public static void postOnUiThread(Runnable runnable)
    {
        mHandler.post(runnable);
    }

    public static void toast(final int resId)
    {
        if (application == null) throw new NotDeclaredInManifestException();
        runOnUiThread(() ->
                Toast.makeText(application, resId, Toast.LENGTH_SHORT).show());
    }

    public static void toast(final String text)
    {
        if (application == null) throw new NotDeclaredInManifestException();
        runOnUiThread(() -> Toast.makeText(application, text, Toast.LENGTH_SHORT).show());
    }
    public static void copyToClipboard(CharSequence charSequence)
    {
        if (application == null) throw new NotDeclaredInManifestException();

        ClipboardManager clipboard = (ClipboardManager) application.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied text", charSequence);
        clipboard.setPrimaryClip(clip);

        // The confirmation toast is shown only after the clip is set.
        toast(R.string.copied_to_clipboard);
    }

    public static CharSequence getClipboardText()
    {
        if (application == null) throw new NotDeclaredInManifestException();

        ClipboardManager myClipboard = (ClipboardManager) application.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = myClipboard.getPrimaryClip();
        // Empty clipboard
        if (clip == null || clip.getItemCount() == 0) return null;
        // Only the first item is read, and getText returns null for an item that holds only a URI
        // or an intent.
        return clip.getItemAt(0).getText();
    }

    public static class NotDeclaredInManifestException extends RuntimeException
    {
        private static final long serialVersionUID = 6647596909669254373L;

        private NotDeclaredInManifestException()
        {
            super("Class must be declared in AndroidManifest.xml to use this method. See StaticApplication Javadoc for more information.");
        }
    }
}
