package com.soltevo.moha_lasquale;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file with an HTTP GET.
 */
public final class Downloader {
    /**
     * Told the size once it is known and the bytes read every getProgressIntervalBytes bytes;
     * onProgress returning true stops the download.
     */
    public interface ProgressCallback {
        int getProgressIntervalBytes();

        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * GETs fromUri, sending acceptHeader as Accept, into toFile. A reply other than 200 or with a
     * MIME type in unacceptableMimeTypes fails with an IOException before toFile is touched. A
     * download that fails or is stopped part way leaves no file.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUri + ": HTTP " + code);
            }
            String type = connection.getContentType();
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException(fromUri + ": unacceptable type " + mimeType);
            }
            int length = connection.getContentLength();
            if (length >= 0) {
                callback.setTotalBytes(length);
            }
            int interval = callback.getProgressIntervalBytes();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long next = interval;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (done >= next) {
                        if (callback.onProgress(done)) {
                            return;
                        }
                        next = done + interval;
                    }
                }
                complete = true;
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
