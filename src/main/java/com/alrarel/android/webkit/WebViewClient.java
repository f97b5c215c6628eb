package com.alrarel.android.webkit;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

/**
 * Web view client used below Honeycomb.
 */
public class WebViewClient extends CordovaWebViewClient
{
    public WebViewClient(CordovaInterface cordova, CordovaWebView view)
    {
        super(cordova, view);
    }
}
