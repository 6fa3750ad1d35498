/*
 * Maps a widget id and an image URL to a file name inside the app cache directory.
 */
package se.zalravia.sonos.content;

import android.content.Context;

import java.io.File;

public class Cache {

    private final File mCacheDir;

    public Cache(final Context context) {
        mCacheDir = context.getCacheDir();
    }

    public File openFile(int key, String url) {
        return new File(mCacheDir, getFileName(key, url));
    }

    public String getFileName(int key, String url) {
        // The hash is read as unsigned, so -1 becomes 4294967295, which is written in base 36 as
        // "1z141z3".
        return Long.toString((key + "_" + url).hashCode() & 0x00000000FFFFFFFFL, 36);
    }
}
