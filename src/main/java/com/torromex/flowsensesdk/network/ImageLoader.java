package com.torromex.flowsensesdk.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Downloads push notification images into the app's cache folder and decodes them. Call
 * {@link #init(Context)} first; until then nothing is cached and every call gives null.
 */
public class ImageLoader {

    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 15000;

    private static File cacheDir = null;

    public static synchronized void init(Context context) {
        cacheDir = context.getApplicationContext().getCacheDir();
    }

    /**
     * @param fromCache true to decode only what is already cached; false to download first.
     * @return the decoded image, or null when it is missing, cannot be fetched or is no image.
     */
    public static Bitmap getBitmap(String url, boolean fromCache) {
        try {
            File file = fileFor(url);
            if (file == null) {
                return null;
            }
            if (!fromCache) {
                file = download(url);
                if (file == null) {
                    return null;
                }
            }
            if (!file.exists()) {
                return null;
            }
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (Exception e) {
            Log.e("TorromexSDK", "Could not load image " + url + ": " + e);
            return null;
        }
    }

    /**
     * Fetches the url with an HTTP GET and stores the body in the cache folder.
     *
     * @return the cached file, or null on any failure.
     */
    public static File download(String url) {
        File file = fileFor(url);
        if (file == null) {
            return null;
        }
        HttpURLConnection connection = null;
        File partial = new File(file.getPath() + ".part");
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);

            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                Log.e("TorromexSDK", "Image download failed with HTTP " + code + ": " + url);
                return null;
            }

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }

            // Written to a side file first so a broken download never replaces a good one.
            if (file.exists() && !file.delete()) {
                Log.e("TorromexSDK", "Could not replace cached image " + file);
            }
            if (!partial.renameTo(file)) {
                Log.e("TorromexSDK", "Could not store image " + url);
                return null;
            }
            return file;
        } catch (Exception e) {
            Log.e("TorromexSDK", "Could not download image " + url + ": " + e);
            return null;
        } finally {
            if (partial.exists()) {
                partial.delete();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Cache file for a url: the MD5 hex of the url inside the cache folder. Null when the loader
     * has not been initialised or the url is empty.
     */
    private static File fileFor(String url) {
        File dir;
        synchronized (ImageLoader.class) {
            dir = cacheDir;
        }
        if (dir == null || url == null || url.isEmpty()) {
            return null;
        }
        return new File(dir, "fs_img_" + md5Hex(url));
    }

    private static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return Integer.toHexString(text.hashCode());
        }
    }
}
