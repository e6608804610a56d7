/*
 * Fetches image bytes over HTTP and stores wallpapers in a wallpaper folder on external storage.
 * DownloadAndApplyManager calls getImage, decodes the bytes and passes the bitmap to saveFile.
 * saveFile writes to getFilePath(id) and asks the media scanner to index the file. getFileName
 * maps such a path back to its id.
 */
package com.xiaomi.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WallpaperFileUtils {

    /**
     * 根据地址获得数据的字节流
     */
    public static byte[] getImage(String urlStr) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Connect timeout of 5 seconds, given in milliseconds.
        conn.setConnectTimeout(5 * 1000);
        conn.setRequestMethod("GET");
        InputStream inStream = conn.getInputStream();
        // Any status other than HTTP_OK returns null, which callers treat as a failed download.
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            return readStream(inStream);
        }
        inStream.close();
        return null;
    }

    /**
     * 读取输入流的全部字节
     */
    private static byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        // Copies in 1024-byte chunks until read returns -1. Both streams are closed here, so the
        // caller must not reuse inStream.
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        outStream.close();
        inStream.close();
        return outStream.toByteArray();
    }

    public static void saveFile(Bitmap bm, String filename)
            throws IOException {
        // A null bitmap writes nothing and throws nothing.
        if (bm != null) {
            String rootPath = getRootPath();
            File dirFile = new File(rootPath);
            if (!dirFile.exists()) {
                // mkdir creates only the last folder, so the external storage root must already
                // exist.
                dirFile.mkdir();
            }

            File jpegFile = new File(getFilePath(filename));
            FileOutputStream outStream = new FileOutputStream(jpegFile);
            bm.compress(Bitmap.CompressFormat.PNG, 90, outStream);
            // The bitmap is recycled after writing, so the caller must not draw or reuse it.
            bm.recycle();

            outStream.close();
            notifyMediaToScan(jpegFile);
        }
    }

    public static String getFilePath(String filename) {
        // Example: "42" gives <external storage>/wallpaper/42.jpg.
        return getRootPath() + "/" + filename + ".jpg";
    }

    public static String getFileName(String filePath) {
        String name = null;
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            String filename = file.getName();
            if (filename.contains(".")) {
                // Cuts at the first dot, so "a.b.jpg" gives "a"; a null or empty path gives null.
                name = filename.substring(0, filename.indexOf("."));
            } else {
                name = filename;
            }
        }

        return name;
    }

    private static String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "wallpaper";
    }

    private static void notifyMediaToScan(File file) {
        String[] paths = new String[]{file.getAbsolutePath()};
        Context app = WallpaperApplication.getApplication();
        MediaScannerConnection.scanFile(app, paths, null, null);
    }

}
