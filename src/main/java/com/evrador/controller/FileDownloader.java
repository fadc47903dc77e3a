/*
 * Downloads a URL entirely into memory on its own thread, started with start(). It first asks for
 * the content length with a 10-second limit and then reads the stream in 1 KB chunks. Progress,
 * the finished bytes or any exception go to the optional Callback, on this thread.
 */
package com.evrador.controller;

import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class FileDownloader extends Thread {

    private final String fileUrl;
    private final Callback callback;

    /**
     * callback may be null, in which case the download runs without reporting anything.
     */
    public FileDownloader(@Nullable Callback callback, String fileUrl) {
        super();
        this.callback = callback;
        this.fileUrl = fileUrl;
    }

    @Override
    public void run() {
        try {
            URL url = new URL(fileUrl);
            URLConnection connection = url.openConnection();
            // The length lookup runs on the common pool and waits at most 10 seconds. A timeout
            // throws and ends in onFileDownloadError. An unknown length comes back as -1.
            int fileLength = CompletableFuture.supplyAsync(connection::getContentLength).get(10,
                    TimeUnit.SECONDS);
            InputStream input = new BufferedInputStream(url.openStream(),
                    8192);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                if (callback != null && fileLength > 0) {
                    // Progress is a percentage: 512 of 2048 bytes gives 51200 / 2048 = 25. None is
                    // reported when the length is unknown.
                    callback.onFileDownloadProgressChanged((int) (total * 100 / fileLength));
                }
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
            if (callback != null) {
                // The stream is already closed, but closing a ByteArrayOutputStream has no effect,
                // so the receiver can still read its bytes.
                callback.onFileDownloadFinished(output);
            }

        } catch (Exception e) {
            if (callback != null) {
                callback.onFileDownloadError(e);
            }
        }
    }

    public interface Callback {
        void onFileDownloadProgressChanged(int progress);

        void onFileDownloadFinished(ByteArrayOutputStream data);

        void onFileDownloadError(Exception e);
    }

}
