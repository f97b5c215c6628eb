/*
 * Sends an error report from a live activity's Logger under three faked device identities and
 * checks where the log ends up: inline in the mail body, attached as the zipped archive, or
 * attached as the plain file. The Build values are changed through ShadowBuild before each send,
 * because the device checks read them on every call.
 */
package com.alrarel.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alrarel.android.activity.MainActivity;
import com.alrarel.android.provider.LogContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    private static Intent report(MainActivity activity, String manufacturer, String model) throws Exception {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        // Every send starts the chooser for a result with request code 3, and the mail intent is
        // then taken from EXTRA_INTENT.
        activity.getLogger().send();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, chooser.requestCode);
        return chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void reportCarriesVariablesAndLogByDevice() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Logger logger = activity.getLogger();
        logger.logVariable("ProductId", "P7");
        logger.logVariable("UserId", "alice");
        logger.log(Logger.SEVERITY_ERROR, "disk full", new IllegalStateException("no space"));

        Intent kindle = report(activity, "Amazon", "KFTT");
        // Subject fields that have no value are printed as null. The product id and user id come
        // from the logged variables.
        assertEquals("[P7 - null] - Error Report - OS:null/null:NativeVersion:1.0 - User:alice",
                kindle.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Logger.REPORT_EMAIL, kindle.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = kindle.getStringExtra(Intent.EXTRA_TEXT);
        // The body starts with the variables in a fixed order, not in the order they were logged.
        assertTrue(body.startsWith("UserId: alice\nProductId: P7\nNativeVersion: 1.0\n"));
        assertTrue(body.contains("Severity.ERROR: disk full"));
        assertTrue(body.contains("java.lang.IllegalStateException: no space"));
        // For this identity the log goes into the body and no attachment is added.
        assertFalse(kindle.hasExtra(Intent.EXTRA_STREAM));

        Intent nexus = report(activity, "LGE", "Nexus 5");
        // For a matching model the log is attached as the zip archive and left out of the body.
        assertFalse(nexus.getStringExtra(Intent.EXTRA_TEXT).contains("disk full"));
        assertEquals(LogContentProvider.ARCHIVE_URI, nexus.getParcelableExtra(Intent.EXTRA_STREAM));

        Intent other = report(activity, "Google", "Pixel 8");
        // Any other device gets the plain log file attached.
        assertEquals(LogContentProvider.FILE_URI, other.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
