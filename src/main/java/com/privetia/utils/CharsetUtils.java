package com.privetia.utils;

import java.io.IOException;
import java.io.InputStream;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Utility class to detect the character set.
 * This class provides utility methods based on InputStream
 * to detect the character set used.
 */
public class CharsetUtils {

    /**
     * Closes the given stream before returning. Reading stops at end of stream or once the
     * detector is done. Returns null when no charset was detected.
     */
    public static String detectEncoding(InputStream inputStream) throws IOException {
        UniversalDetector detector = new UniversalDetector(null);

        byte[] buffer = new byte[1024];
        int count;

        try {
            while ((count = inputStream.read(buffer)) > 0 && !detector.isDone()) {
                detector.handleData(buffer, 0, count);
            }
        } finally {
            inputStream.close();
        }

        detector.dataEnd();
        String encoding = detector.getDetectedCharset();
        detector.reset();

        return encoding;
    }
}
