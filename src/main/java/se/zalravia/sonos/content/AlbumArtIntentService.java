/*
 * Downloads album art for one home-screen widget into the app cache and then asks the application
 * to redraw that widget. Each intent carries the widget id as an extra and the image URL as its
 * data. onHandleIntent checks for a cached file and, when there is none, cacheAlbumArt streams the
 * image to disk. Both steps get the file from Cache with the same id and URL, so they always name
 * the same file. onCreate must create that Cache before any intent is handled.
 */
package se.zalravia.sonos.content;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import se.zalravia.sonos.app.AppWidgetApplication;

public class AlbumArtIntentService extends IntentService {

    private Cache mCache;

    public AlbumArtIntentService() {
        super("AlbumArtService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mCache = new Cache(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            String url = intent.getDataString();
            try {
                // An existing file means the art is already cached, so no download and no widget
                // refresh take place.
                if (!mCache.openFile(appWidgetId, url).exists()) {
                    cacheAlbumArt(appWidgetId, url);
                    ((AppWidgetApplication) getApplicationContext()).refreshWidget(appWidgetId);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }

    private void cacheAlbumArt(int key, String url) throws IOException, MalformedURLException, FileNotFoundException {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and reading each give up after 10 seconds and raise an IOException, which
        // onHandleIntent catches and prints.
        urlConnection.setReadTimeout(10000);
        urlConnection.setConnectTimeout(10000);
        InputStream in = urlConnection.getInputStream();
        File cache = mCache.openFile(key, url);
        FileOutputStream out = new FileOutputStream(cache);
        byte[] b = new byte[1024];
        int len;
        boolean done = false;
        try {
            while ((len = in.read(b, 0, 1024)) != -1) {
                out.write(b, 0, len);
            }
            out.flush();
            done = true;
        } finally {
            out.close();
            in.close();
            urlConnection.disconnect();
            // A partial file would pass the existence check, so it goes.
            if (!done) {
                cache.delete();
            }
        }
    }

}
