package com.torromex.flowsensesdk.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Downloads push notification images into the app's cache folder and decodes them. init must be
 * called first.
 */
public class ImageLoader {

    private static File cacheDir;

    public static void init(Context context) {
        cacheDir = context.getApplicationContext().getCacheDir();
    }

    /**
     * fromCache true decodes only what is already cached; false downloads first. Null when the
     * image is missing, can't be fetched or isn't an image.
     */
    public static Bitmap getBitmap(String url, boolean fromCache) {
        if (!fromCache) {
            download(url);
        }
        File file = fileFor(url);
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    /**
     * Fetches the url and keeps the body in the cache folder, named after the url's hash.
     */
    public static void download(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, fileFor(url).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e("TorromexSDK", "Could not download image " + url + ": " + e);
        }
    }

    private static File fileFor(String url) {
        return new File(cacheDir, "fs_img_" + Integer.toHexString(url.hashCode()));
    }
}
