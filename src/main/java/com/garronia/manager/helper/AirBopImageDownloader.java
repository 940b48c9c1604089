/*
 * Fetches an image over HTTP and decodes it to a Bitmap. Any non-200 status, exception or
 * undecodable body gives null.
 */
package com.garronia.manager.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AirBopImageDownloader {

    /**
     * Downloads and decodes the image at url on the calling thread; null on any failure.
     */
    public static Bitmap downloadBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Each timeout is 15000 ms, so a stalled server costs up to 15 s to connect plus 15 s
            // per blocked read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every exit, including the early non-200 return and the exception path.
            if (connection != null) connection.disconnect();
        }
    }
}
