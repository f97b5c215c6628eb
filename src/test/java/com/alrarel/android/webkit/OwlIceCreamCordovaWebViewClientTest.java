/*
 * Follows links through the client that the activity's web view was given, and checks which dialog
 * openPdf chooses and what the open dialog starts. A MainActivity subclass records the bundle
 * passed to showDialog, so the test can build the app's own dialog with the right URL. The package
 * manager is taught a viewer only in the test that needs one.
 */
package com.alrarel.android.webkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.alrarel.android.activity.BaseWebViewActivity;
import com.alrarel.android.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OwlIceCreamCordovaWebViewClientTest {

    /**
     * Two different PDF URLs let the test show that the second link gets a dialog with its own
     * URL.
     */
    private static final String PDF_URL = "https://docs.example/manual/guide.pdf";
    private static final String OTHER_PDF_URL = "https://docs.example/manual/index.pdf";

    /**
     * Robolectric's showDialog(id, bundle) asks only onCreateDialog(id) and hands the bundle to
     * onPrepareDialog; this keeps the bundle so the test can build the app's dialog with it.
     */
    public static class DialogRecordingActivity extends MainActivity {
        Bundle args;

        @Override
        protected Dialog onCreateDialog(int id) {
            // A plain dialog is enough for showDialog; the app's real dialog is built separately
            // by appDialog.
            return new Dialog(this);
        }

        @Override
        protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
            // This runs on every showDialog, so args always holds the latest link.
            this.args = args;
        }

        AlertDialog appDialog(int id) {
            // Builds the app's dialog through the two-argument onCreateDialog, using the recorded
            // bundle.
            return (AlertDialog) onCreateDialog(id, args);
        }
    }

    private static DialogRecordingActivity start() {
        return Robolectric.buildActivity(DialogRecordingActivity.class).setup().get();
    }

    private static boolean follow(BaseWebViewActivity activity, String url) {
        WebView view = (WebView) activity.findViewById(100);
        // The fully qualified name keeps this apart from this package's own WebViewClient class.
        android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
        assertTrue(client instanceof OwlIceCreamCordovaWebViewClient);
        // A direct call returns whether the client took the link away from the web view.
        return client.shouldOverrideUrlLoading(view, url);
    }

    @Test
    public void pdfLinkWithViewerOffersToOpenIt() {
        DialogRecordingActivity activity = start();
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "org.viewer";
        viewer.activityInfo.name = "org.viewer.View";
        // The view intent carries the URL as its data, so each PDF link is registered with the
        // viewer separately.
        for (String url : new String[]{PDF_URL, OTHER_PDF_URL})
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)), viewer);

        assertTrue(follow(activity, PDF_URL));
        assertEquals(BaseWebViewActivity.OPEN_DIALOG, (int) shadowOf(activity).getLastShownDialogId());
        assertEquals(PDF_URL, activity.args.getString("url"));

        AlertDialog dialog = activity.appDialog(BaseWebViewActivity.OPEN_DIALOG);
        dialog.show();
        // The positive button starts a VIEW intent for the URL recorded in the bundle.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(PDF_URL, opened.getDataString());

        // The next PDF link is offered with its own URL, not the first one's.
        assertTrue(follow(activity, OTHER_PDF_URL));
        assertEquals(OTHER_PDF_URL, activity.args.getString("url"));
    }

    @Test
    public void pdfLinkWithoutViewerShowsError() {
        DialogRecordingActivity activity = start();

        // No viewer is registered in this test, so resolveActivity finds none and the error dialog
        // is shown.
        assertTrue(follow(activity, PDF_URL));
        assertEquals(BaseWebViewActivity.OPEN_ERROR_DIALOG, (int) shadowOf(activity).getLastShownDialogId());
    }

    @Test
    public void otherLinksGoOnToCordova() {
        DialogRecordingActivity activity = start();

        // A link that is not a PDF returns false and shows no dialog, leaving the load to Cordova.
        assertFalse(follow(activity, "file:///android_asset/www/next.html"));
        assertNull(shadowOf(activity).getLastShownDialogId());
    }
}
