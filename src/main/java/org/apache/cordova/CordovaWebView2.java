/*
 * Sets a download listener when the view is built. Each download the page starts runs a Downloader
 * with the URL, the hosting MainActivity and two localized messages. The user agent, content
 * disposition, MIME type and length are ignored.
 */
package org.apache.cordova;

import android.content.Context;
import android.webkit.DownloadListener;

import com.alrarel.android.activity.MainActivity;
import com.alrarel.android.utils.Downloader;
import com.teldatia.R;

/**
 * The app's own Cordova web view, made by BaseWebViewActivity.makeWebView(). Downloads that the
 * page starts are handed to a Downloader for the activity that made it.
 */
public class CordovaWebView2 extends CordovaWebView
{
    public CordovaWebView2(final Context context)
    {
        super(context);

        setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                // The cast needs a MainActivity context; any other context throws
                // ClassCastException on the first download. run() is called directly, so the
                // Downloader's work starts on the listener's own thread.
                new Downloader(url, (MainActivity) context, null,
                        context.getString(R.string.downloading_file),
                        context.getString(R.string.downloading_file_failed)).run();
            }
        });
    }
}
