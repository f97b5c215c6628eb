/*
 * Sends each link the page follows to WebViewClient.openPdf first and to Cordova's own handling
 * only when openPdf declines it, so a PDF link is never also loaded by Cordova.
 */
package com.alrarel.android.webkit;

import android.webkit.WebView;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.IceCreamCordovaWebViewClient;

/**
 * Web view client used from Honeycomb on.
 */
public class OwlIceCreamCordovaWebViewClient extends IceCreamCordovaWebViewClient
{
    public OwlIceCreamCordovaWebViewClient(CordovaInterface cordova, CordovaWebView view)
    {
        super(cordova, view);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        return WebViewClient.openPdf(view, url) || super.shouldOverrideUrlLoading(view, url);
    }
}
