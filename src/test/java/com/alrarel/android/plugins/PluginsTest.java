/*
 * Calls the app's Cordova plugins through PageBridge.exec on the activity's web view, as page
 * script would, and checks both the reply strings and the side effects on the log, started
 * activities and preferences. Replies are compared as whole strings: a status, then cb, then a
 * payload whose first letter gives its kind, s before a string and t or f for a boolean. F07 comes
 * back for actions a plugin does not know, and F09 for an endpoint that cannot be built.
 */
package com.alrarel.android.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.alrarel.android.activity.MainActivity;
import com.alrarel.android.preference.data.ApplicationPreferences;
import com.alrarel.android.provider.LogContentProvider;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PageBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    private MainActivity activity;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        // Each test builds a fresh activity, and the plugins reach it through its web view.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        preferences = ApplicationPreferences.getInstance().getSharePreferences();
    }

    private String exec(String service, String action, String args) {
        // Finds the web view by id and returns the plugin's reply as a string once exec returns.
        return PageBridge.exec((CordovaWebView) activity.findViewById(100), service, action, args);
    }

    private String diagnostics(String action, String args) {
        return exec("Diagnostics", action, args);
    }

    private String log() throws Exception {
        // try-with-resources closes the provider's stream, and \A reads the whole log as one
        // token.
        try (InputStream in = activity.getContentResolver().openInputStream(LogContentProvider.FILE_URI)) {
            return new Scanner(in).useDelimiter("\\A").next();
        }
    }

    @Test
    public void debugEntriesAreLoggedOnlyInDebugMode() throws Exception {
        // Debug mode starts off, so the DEBUG entry is dropped while the ERROR entry is written.
        assertEquals("S01 cb f", diagnostics("ISDEBUG", "[]"));
        diagnostics("LOG", "[\"DEBUG\",\"hidden entry\"]");
        assertEquals("S01 cb sOK", diagnostics("LOG", "[\"ERROR\",\"failed entry\"]"));

        // SETDEBUG with 1 turns debug mode on, and after that DEBUG entries are kept.
        diagnostics("SETDEBUG", "[1]");
        assertEquals("S01 cb t", diagnostics("ISDEBUG", "[]"));
        diagnostics("LOG", "[\"DEBUG\",\"shown entry\"]");

        String log = log();
        assertFalse(log.contains("hidden entry"));
        assertTrue(log.contains("Severity.ERROR: failed entry"));
        assertTrue(log.contains("Severity.DEBUG: shown entry"));
    }

    @Test
    public void sendStartsReportWithLoggedVariables() {
        // A variable set here shows up at the end of the report subject as User: followed by its
        // value.
        assertEquals("S01 cb sOK", diagnostics("SETVARIABLE", "[\"UserId\",\"alice\"]"));
        ShadowActivity shadow = shadowOf(activity);

        // SEND with false starts the report under request code 4, and SEND with no argument uses
        // code 3; the test pins both codes.
        assertEquals("S01 cb sOK", diagnostics("SEND", "[false]"));
        ShadowActivity.IntentForResult noReboot = shadow.getNextStartedActivityForResult();
        assertEquals(4, noReboot.requestCode);
        Intent report = noReboot.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(report.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("User:alice"));

        diagnostics("SEND", "[]");
        assertEquals(3, shadow.getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void remoteDebugFollowsChosenProvider() {
        // With the default choice, remote debugging reports off and the endpoint is an empty
        // string.
        assertEquals("S01 cb f", diagnostics("IS_REMOTE_DEBUG", "[]"));
        assertEquals("S01 cb s", diagnostics("SETUP_REMOTE_DEBUG_ENDPOINT", "[]"));

        preferences.edit().putString("remote_debug", "2")
                .putString("remote_debug_own_provider", "{\"ip\":\"127.0.0.1\",\"port\":\"8080\",\"userId\":\"dev\"}")
                .commit();
        assertEquals("S01 cb t", diagnostics("IS_REMOTE_DEBUG", "[]"));
        assertEquals("S01 cb shttp://127.0.0.1:8080/target/target-script-min.js#dev",
                diagnostics("SETUP_REMOTE_DEBUG_ENDPOINT", "[]"));
        // A port that is not a number makes the call fail with F09 instead of returning a URL.
        preferences.edit().putString("remote_debug_own_provider", "{\"ip\":\"127.0.0.1\",\"port\":\"x\",\"userId\":\"dev\"}").commit();
        assertTrue(diagnostics("SETUP_REMOTE_DEBUG_ENDPOINT", "[]").startsWith("F09 cb"));

        // Choice 3 uses a fixed host with the stored user name after the #.
        preferences.edit().putString("remote_debug", "3").putString("remote_debug_phonegap_user", "alice").commit();
        assertEquals("S01 cb shttp://debug.phonegap.client/target/target-script-min.js#alice",
                diagnostics("SETUP_REMOTE_DEBUG_ENDPOINT", "[]"));
    }

    @Test
    public void appVersionAndUnknownAction() {
        assertEquals("S01 cb s1.0", diagnostics("GETAPPVERSION", "[]"));
        // An unknown action gets an F07 reply instead of throwing.
        assertTrue(diagnostics("REBOOT", "[]").startsWith("F07 cb"));
    }

    @Test
    public void emailComposerOpensChooserWithMessage() {
        // The options object is the first argument, and a single recipient string becomes a
        // one-element EXTRA_EMAIL array.
        assertEquals("S01 cb sOK", exec("EmailComposer", "showEmailComposer",
                "[{\"toRecipients\":\"bob@mail.example\",\"subject\":\"Hello\",\"body\":\"Text\"}]"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"bob@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));

        // This plugin knows only showEmailComposer, so compose gets F07.
        assertTrue(exec("EmailComposer", "compose", "[{}]").startsWith("F07 cb"));
    }
}
