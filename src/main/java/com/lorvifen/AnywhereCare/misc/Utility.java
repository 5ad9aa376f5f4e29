/*
 * Reads a file from the app's assets into a string, logging and returning null on an I/O failure
 * instead of throwing.
 */
package com.lorvifen.AnywhereCare.misc;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utility {

    private static final String TAG = "Utility";

    /**
     * The whole asset as UTF-8 text, or null if it cannot be read.
     */
    public static String loadAssetTextAsString(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Copies in 4 KB chunks until read returns -1; only the count read each time is
            // written, so a short last chunk adds no stale bytes.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "Error loading " + name + " from assets", e);
            return null;
        }
    }
}
