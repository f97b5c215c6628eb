/*
 * Stops PDF links from loading in the web view and hands them to another app through one of two
 * activity dialogs. openPdf is shared with OwlIceCreamCordovaWebViewClient, and both clients try
 * it before Cordova's default handling.
 */
package com.alrarel.android.webkit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.alrarel.android.activity.BaseWebViewActivity;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

import java.util.Locale;

/**
 * Web view client used below Honeycomb.
 */
public class WebViewClient extends CordovaWebViewClient
{
    public WebViewClient(CordovaInterface cordova, CordovaWebView view)
    {
        super(cordova, view);
    }

    /**
     * Takes a link to a PDF document away from the web view: the activity offers to open it when
     * an app can view it, and says so when none can. Other links are left to Cordova.
     */
    static boolean openPdf(WebView view, String url)
    {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        // Only the path is tested, and it is lowercased with a fixed locale so the check does not
        // depend on the device language: "guide.PDF?v=2" matches because the query is not part of
        // the path, while "view?file=a.pdf" does not.
        if (path == null || !path.toLowerCase(Locale.ENGLISH).endsWith(".pdf"))
            return false;

        // The cast needs a web view built with an Activity context, because showDialog belongs to
        // Activity.
        Activity activity = (Activity) view.getContext();
        // resolveActivity returns null when no installed app can view this URI, and that chooses
        // the error dialog.
        if (new Intent(Intent.ACTION_VIEW, uri).resolveActivity(activity.getPackageManager()) != null)
        {
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            // A shown dialog is kept, and its Yes button keeps the link it was built with; it is
            // removed so that this link gets a dialog of its own.
            activity.removeDialog(BaseWebViewActivity.OPEN_DIALOG);
            activity.showDialog(BaseWebViewActivity.OPEN_DIALOG, bundle);
        }
        else
            activity.showDialog(BaseWebViewActivity.OPEN_ERROR_DIALOG);
        // True is returned in both branches, so the web view never tries to load a PDF link
        // itself.
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        return openPdf(view, url) || super.shouldOverrideUrlLoading(view, url);
    }
}
