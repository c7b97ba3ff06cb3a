/*
 * Shared helpers: a single OkHttpClient for all requests, the per-OS app data folder that every
 * install path is built under, detection of the jar this code runs from, and a streaming file
 * download that reports fractional progress.
 */
package org.lorvenor.splash;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class Util {

    public static final OkHttpClient okHttpClient = new OkHttpClient();

    /**
     * Determine the appropriate path for storing application data given the user's operating
     * system and home directory.
     *
     * @return a File object representing a directory where application data should be stored.
     */
    public static File getLorvenorFolder() {
        String userHome = System.getProperty("user.home");
        String osName = System.getProperty("os.name").toLowerCase();

        File directory;
        if (osName.contains("win")) {
            String appData = System.getenv("APPDATA");
            if (appData != null && appData.length() >= 1) {
                directory = new File(appData, ".lorvenor" + File.separatorChar);
            } else {
                directory = new File(userHome, ".lorvenor" + File.separatorChar);
            }
        } else if (osName.contains("solaris") || osName.contains("linux") || osName.contains("sunos") || osName.contains("unix")) {
            directory = new File(userHome, ".lorvenor" + File.separatorChar);
        } else if (osName.contains("mac")) {
            directory = new File(userHome, "Library" + File.separatorChar + "Application Support" + File.separatorChar + "lorvenor");
        } else {
            directory = new File(userHome, "lorvenor" + File.separatorChar);
        }

        // If the chosen folder cannot be created, a relative "data" folder is used instead,
        // resolved against the process's working directory.
        if (directory == null || (!directory.exists() && !directory.mkdirs())) {
            directory = new File("data");
            System.out.println("Couldn't create separate application data directory. Using application data directory as: " + directory.getAbsolutePath());
        }

        return directory;
    }

    public static File getRunningJar() {
        try {
            // The code source location is the jar file when packaged and a classes directory
            // otherwise; only a path ending in .jar is returned, and any failure gives null.
            File sourceFile =  new File(Util.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (!sourceFile.getAbsolutePath().endsWith(".jar")) {
                return null;
            }
            return sourceFile;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Throws IOException on a non-success status after closing the response. The body is read
     * straight into the sink's buffer in chunks of up to 8 KiB, each written to disk right away.
     * Progress is bytes read over Content-Length, e.g. 4096 of 16384 gives 0.25; with an unknown
     * length (-1) it stays 0.
     */
    public static void download(String url, File destFile, Consumer<Double> progressConsumer) throws IOException {
        // Creates the destination's parent folders; the file itself is created or truncated when
        // the sink opens it.
        destFile.getParentFile().mkdirs();
        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response = okHttpClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Download failed with HTTP " + response.code() + ": " + url);
        }
        try (ResponseBody body = response.body();
             BufferedSink sink = Okio.buffer(Okio.sink(destFile))) {
            long contentLength = body.contentLength();

            BufferedSource source = body.source();

            Buffer sinkBuffer = sink.buffer();

            long totalBytesRead = 0;
            int bufferSize = 8 * 1024;
            for (long bytesRead; (bytesRead = source.read(sinkBuffer, bufferSize)) != -1; ) {
                sink.emit();
                totalBytesRead += bytesRead;
                double progress = contentLength > 0 ? (double) totalBytesRead / contentLength : 0;
                progressConsumer.accept(progress);
            }
            sink.flush();
        }
    }

}
