/*
 * Static helpers for the app's local file work: reading a raw resource into a UTF-8 string,
 * checking external storage state, deleting, checking and writing files, and copying a bundled
 * asset into the app's files folder. The methods share no state and can be called in any order.
 * Most catch their own exceptions and report failure as null, false or a log line rather than
 * throwing. ServerHelper uses the two write helpers, which take a full path, to save downloaded
 * images and text.
 */
package com.melvarel.lib;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class LocalFileUtils {

    public static final String LOGTAG = "ZYGOLEX";

    /**
     * Opens the raw resource with the given id, sizes the buffer from available(), reads it in one
     * call and decodes it as UTF-8; an IOException gives null.
     */
    public static String loadJSONFromAssets(Context context, int resourceId) {

        String json = null;

        try {

            InputStream inputStream = context.getResources().openRawResource(resourceId);

            if (inputStream == null) return null;

            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    public static boolean isExternalStorageWritable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static boolean isExternalStorageReadable() {
        // Matches any state that begins with the mounted value, so a read-only mount also counts
        // as readable, unlike the exact match above.
        return Environment.getExternalStorageState().startsWith(Environment.MEDIA_MOUNTED);
    }

    public static boolean deleteFile(Context context, String fileName) {
        boolean deleted = false;
        try {
            deleted = context.deleteFile(fileName);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return deleted;
    }

    /**
     * The path suffix picks the format: .jpg or .jpeg gives JPEG and .png gives PNG, both at
     * quality 100. With any other suffix nothing is compressed and false is returned, though the
     * file is still opened and closed; a null bitmap also gives false.
     */
    public static boolean writeImageFile(Context context, String filePath, Bitmap fileContent) {
        boolean result = false;

        if (fileContent != null)
            try {
                FileOutputStream file = new FileOutputStream(filePath);

                if (filePath.endsWith(".jpg") || filePath.endsWith(".jpeg")) {
                    result = fileContent.compress(Bitmap.CompressFormat.JPEG, 100, file);
                } else if (filePath.endsWith(".png")) {
                    result = fileContent.compress(Bitmap.CompressFormat.PNG, 100, file);
                }

                file.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        return result;
    }

    public static boolean writeTextFile(Context context, String filePath, String fileText) {
        boolean result = false;
        FileOutputStream file = null;
        try {
            file = new FileOutputStream(filePath);
            file.write(fileText.getBytes());
            file.flush();
            file.close();
            result = true;

        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // Covers the case where write threw before the close above; closing an already closed
            // stream again has no effect, and a null stream is ignored.
            IOUtils.closeQuietly(file);
        }
        return result;
    }

    public static void copyAssetToCache(Context context, String filename) {
        AssetManager assetManager = context.getAssets();

        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(filename);
            // The copy lands in getFilesDir(), not in the cache folder, under the asset's own
            // name.
            File outFile = new File(context.getFilesDir() + "/" + filename);
            out = new FileOutputStream(outFile);
            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
        } catch (IOException e) {
            Log.e(LOGTAG, "Failed to copy asset file: " + filename, e);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1024-byte chunks until read returns -1, writing only the bytes actually read
        // in each pass.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public static boolean doesFileExist(Context context, String filePath) {
        boolean result;
        try {
            File file = new File(filePath);
            result = file.exists();

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return result;
    }

}
