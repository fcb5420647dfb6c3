/*
 * Copies an asset folder tree out of the APK into a directory on storage by walking AssetManager
 * listings recursively. releaseAssets is the entry point and turns any IOException into a warning
 * log, so callers get no failure signal. copy treats a path with listed children as a directory
 * and anything else as a file to stream out, and skips files that already exist so earlier copies
 * are never overwritten.
 */
package com.norvidor.ble.fastcon.light.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies asset folders to storage. */
public class EAssetUtils {

    private EAssetUtils() {
    }

    /** Copies assets/<assetDir> (recursively) to <destDir>/<assetDir>; existing files are kept. */
    public static void releaseAssets(Context context, String assetDir, String destDir) {
        try {
            copy(context.getAssets(), assetDir, new File(destDir, assetDir));
        } catch (IOException e) {
            ELogUtils.w("EAssetUtils", "release " + assetDir + " failed: " + e);
        }
    }

    private static void copy(AssetManager am, String assetPath, File dest) throws IOException {
        String[] children = am.list(assetPath);
        // A file or a missing path lists as empty, so only real directories take this branch;
        // everything else falls through to the file copy below.
        if (children != null && children.length > 0) {
            dest.mkdirs();
            for (String child : children) {
                copy(am, assetPath + "/" + child, new File(dest, child));
            }
            return;
        }
        // An existing destination is never replaced, so a changed asset is not copied over an
        // older copy already on storage.
        if (dest.exists()) {
            return;
        }
        InputStream in;
        try {
            in = am.open(assetPath);
        } catch (IOException empty) {
            return; // an empty or missing folder
        }
        File parent = dest.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream is = in; OutputStream os = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = is.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
        }
    }
}
