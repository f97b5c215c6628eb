package org.apache.cordova;

import android.content.Context;

/**
 * The app's own Cordova web view, made by BaseWebViewActivity.makeWebView().
 */
public class CordovaWebView2 extends CordovaWebView
{
    public CordovaWebView2(Context context)
    {
        super(context);
    }
}
