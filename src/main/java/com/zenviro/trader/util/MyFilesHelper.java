/*
 * Downloads a URL into a file with HttpURLConnection. The body goes to a sibling ".tmp" file
 * first, and that file takes the target's place only after the whole body is read, so a failed
 * read leaves the old target file untouched.
 */
package com.zenviro.trader.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * File helpers.
 */
public class MyFilesHelper {

    /**
     * Milliseconds, used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 15000;

    /**
     * Downloads url into dir/fileName, replacing what was there, and returns the file. Any answer
     * but HTTP 200 fails with an IOException and leaves no file.
     */
    public static File downFile(String url, String dir, String fileName) throws IOException {
        File file = new File(dir, fileName);
        // Missing directories are created first, since the temp file is opened in the same
        // directory as the target.
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setUseCaches(false);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("downFile " + url + " HTTP " + code);
            }
            File tmp = new File(file.getPath() + ".tmp");
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buf = new byte[8192];
                int n;
                // read returns -1 at the end of the stream, and the loop stops there.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            // The old file is removed first so renameTo never has to overwrite it, which it may
            // refuse to do.
            if (file.exists()) {
                file.delete();
            }
            if (!tmp.renameTo(file)) {
                tmp.delete();
                throw new IOException("downFile cannot write " + file.getPath());
            }
            return file;
        } finally {
            conn.disconnect();
        }
    }
}
