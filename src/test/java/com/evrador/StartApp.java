/*
 * Points the app's hosts at a server started with StubServer.start(), launches MainActivity from
 * the package's launch intent, lets it run for about five seconds, and writes a PNG of the
 * activity window with any showing dialog centred on top of it.
 */
package com.evrador;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import server.StubRouting;
import server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: routes the app's hosts to the server stand-in, launches MainActivity as
 * Android does and saves a screenshot of what shows. Run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubRouting.install(StubServer.start());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.evrador");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Fifty rounds of a 100 ms sleep followed by a main-looper idle give about five seconds
        // for work on other threads to post results that the idle then runs.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // A dialog has its own window, which is not part of the activity's decor view, so it is
        // drawn separately. It is shifted by half the size difference to centre it: a 1080-wide
        // root and a 900-wide dialog give an x offset of 90.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        File file = new File("target/screenshots/start.png");
        // mkdirs creates target/screenshots if it is missing, so opening the output stream does
        // not fail.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
