/*
 * Downloads an image over HTTP on an AsyncTask and hands the decoded drawable to a callback the
 * caller supplies. downloadImage starts the task, doInBackground fetches and decodes, and
 * onPostExecute delivers success. Failures are reported from doInBackground itself, so the error
 * callback runs on the worker thread while the success callback runs on the UI thread.
 */
package com.privetia.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Utility class for downloading from the net.
 */
public class DownloadUtils {
    public interface ImageDownloadCallback {
        void onImageDownloaded(Drawable result);
        void onImageDownloadError(Exception exception);
    }

    private static class ImageDownloader extends AsyncTask<Object, Object, Drawable> {
        private final String url;
        private final ImageDownloadCallback callback;

        public ImageDownloader(String url, ImageDownloadCallback callback) {
            this.url = url;
            this.callback = callback;
        }

        @Override
        protected Drawable doInBackground(Object ... params) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.connect();
                Bitmap bmp;
                // The try-with-resources closes the stream, and the finally disconnects even when
                // decoding throws.
                try (InputStream input = connection.getInputStream()) {
                    bmp = BitmapFactory.decodeStream(input);
                } finally {
                    connection.disconnect();
                }
                // decodeStream returns null rather than throwing when the bytes cannot be decoded
                // as an image, so this turns that case into an error.
                if (bmp == null) {
                    throw new IOException("Not an image: " + url);
                }
                return new BitmapDrawable(Resources.getSystem(), bmp);
            } catch (Exception e) {
                callback.onImageDownloadError(e);
                // Returning null makes onPostExecute skip the success callback, so a failed
                // download reaches only the error callback.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            super.onPostExecute(drawable);

            if (drawable != null) {
                callback.onImageDownloaded(drawable);
            }
        }
    }

    public static void downloadImage(String url, ImageDownloadCallback callback) {
        new ImageDownloader(url, callback).execute();
    }
}
