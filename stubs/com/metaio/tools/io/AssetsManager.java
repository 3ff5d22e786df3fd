// Stand-in for the metaio SDK's AssetsManager, which no package registry serves: a small working
// replacement with only the member that this app calls.
package com.metaio.tools.io;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsManager {

    /**
     * Returns the absolute path of a file that holds the named asset, copying the asset into the
     * app's files the first time; null where the app has no such asset.
     */
    public static String getAssetPath(Context context, String assetName) {
        File file = new File(context.getFilesDir(), assetName);
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        file.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            file.delete();
            return null;
        }
        return file.getAbsolutePath();
    }
}
