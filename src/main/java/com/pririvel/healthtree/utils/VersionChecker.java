/*
 * Fetches the latest published version name over HTTP on an AsyncTask background thread. It builds
 * the URL from the Config server address plus the latest-version path, reads the whole body into
 * memory and returns its trimmed text. A non-200 status, an exception or a blank body all come
 * back as null.
 */
package com.pririvel.healthtree.utils;

import android.os.AsyncTask;

import com.pririvel.healthtree.config.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the server for the latest published version name of the app. The result is that name,
 * or null when it cannot be had (no connection, an error status, an empty answer).
 */
public class VersionChecker extends AsyncTask<Void, Void, String> {

    /**
     * Applied to both the connect and each read, so a silent server blocks at most 3000 ms per
     * step before the timeout lands in the catch below.
     */
    private static final int TIMEOUT_MS = 3000;

    @Override
    protected String doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(Config.getServerURL() + Config.URL_LATEST_VERSION);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status other than 200, such as 404 or 500, counts as no answer; the finally
            // block still disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            // Copies in 1024-byte chunks until read returns -1 at end of stream, so a body of any
            // length is collected whole.
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            inputStream.close();
            // Trimming drops surrounding whitespace, so a body of "1.1\n" yields "1.1", while a
            // body of only whitespace becomes empty and is reported as null.
            String version = outputStream.toString("UTF-8").trim();
            return version.isEmpty() ? null : version;
        } catch (Exception e) {
            Log.e("VersionChecker", "could not get the latest version: " + e);
            return null;
        } finally {
            // The connection is still null when building the URL or opening it throws, hence the
            // check.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
