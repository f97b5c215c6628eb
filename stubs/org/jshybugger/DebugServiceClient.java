/*
 * Stand-in for the jsHybugger JavaScript debugging service, which no package registry serves.
 * It runs no debugging service: attaching only hands back a client, and the start URL it gives
 * is the one it is given, marked as opened for the debugger, so that MainActivity's debug start
 * runs as it would with the real library.
 */
package org.jshybugger;

import android.content.Context;
import android.webkit.WebView;

public class DebugServiceClient {

    public static DebugServiceClient attachWebView(WebView webView, Context context) {
        return new DebugServiceClient();
    }

    public String getDebugUrl(String url) {
        return url + (url.indexOf('?') < 0 ? "?" : "&") + "jsHybugger=1";
    }
}
