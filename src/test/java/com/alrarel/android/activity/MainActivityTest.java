/*
 * Drives MainActivity under Robolectric through launch, splash timing, debugger attachment,
 * rotation, crash logging and the follow-up report dialog, email, the keyboard, new intents and
 * the back key. Activities are built through ActivityController, and the main looper's clock only
 * moves when a test idles it, so the splash timeouts can be checked to the millisecond. Some state
 * outlives a single activity: the static dbgClient, the ApplicationPreferences store and the log
 * file behind LogContentProvider. The tests therefore clear or set that state themselves.
 */
package com.alrarel.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.alrarel.android.preference.data.ApplicationPreferences;
import com.alrarel.android.provider.LogContentProvider;
import com.alrarel.android.webkit.OwlIceCreamCordovaWebViewClient;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaWebView2;
import org.jshybugger.DebugServiceClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** MainActivity whose config.xml asks for the JS debugger. */
    public static class DebugMainActivity extends MainActivity {
        @Override
        protected void loadConfig() {
            super.loadConfig();
            // The flag is set after super.loadConfig() so the loaded configuration cannot
            // overwrite it.
            preferences.set("debug.useHybugger", true);
        }
    }

    /**
     * Resolves the package's launch intent, as tapping the app's launcher icon would, and setup()
     * takes the activity through create, start and resume.
     */
    private static ActivityController<MainActivity> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.teldatia");
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /**
     * Moves the paused main looper's clock forward by the given time and runs every task that is
     * due by then.
     */
    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private static WebView webView(BaseWebViewActivity activity) {
        // findViewById returns null when the activity has not yet added its web view; the crash
        // test relies on this to show the page was held back.
        return (WebView) activity.findViewById(100);
    }

    @Test
    public void launcherStartsStartPageBehindSplash() {
        MainActivity activity = launch().get();

        WebView view = webView(activity);
        assertTrue(view instanceof CordovaWebView2);
        assertTrue(shadowOf(view).getWebViewClient() instanceof OwlIceCreamCordovaWebViewClient);
        assertEquals("file:///android_asset/www/index.html", Config.getStartUrl());
        assertEquals(Config.getStartUrl(), shadowOf(view).getLastLoadedUrl());
        System.out.println("Loaded " + shadowOf(view).getLastLoadedUrl() + " into " + view.getClass().getSimpleName());

        // Preferences carry the defaults of R.xml.settings.
        assertEquals("1", ApplicationPreferences.getInstance().getSharePreferences().getString("remote_debug", null));

        // splashDialog is read straight from the field. The two idles below pin the dismissal to
        // exactly SPLASH_SCREEN_DELAY milliseconds after launch, and the field is set to null once
        // the splash is gone.
        Dialog splash = activity.splashDialog;
        assertTrue(splash.isShowing());
        idle(Duration.ofMillis(BaseWebViewActivity.SPLASH_SCREEN_DELAY - 1));
        assertTrue(splash.isShowing());
        idle(Duration.ofMillis(1));
        assertFalse(splash.isShowing());
        assertNull(activity.splashDialog);
    }

    @Test
    public void debugStartAttachesDebuggerOnce() {
        // dbgClient is static, so a client left behind by another test would be reused here;
        // clearing it makes the first activity create a new one.
        BaseWebViewActivity.dbgClient = null;

        DebugMainActivity first = Robolectric.buildActivity(DebugMainActivity.class).setup().get();
        DebugServiceClient client = BaseWebViewActivity.dbgClient;
        // The first activity loads the start URL wrapped by the client's getDebugUrl instead of
        // the plain URL.
        assertEquals(client.getDebugUrl(Config.getStartUrl()), shadowOf(webView(first)).getLastLoadedUrl());

        // A second activity keeps the same static client and loads the plain start URL, so the
        // wrapped URL is used only once per client.
        DebugMainActivity second = Robolectric.buildActivity(DebugMainActivity.class).setup().get();
        assertEquals(client, BaseWebViewActivity.dbgClient);
        assertEquals(Config.getStartUrl(), shadowOf(webView(second)).getLastLoadedUrl());
        // Cleared again so later tests do not inherit the client.
        BaseWebViewActivity.dbgClient = null;
    }

    @Test
    public void rotationRebuildsShowingSplashWithFullDelay() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        Dialog first = activity.splashDialog;
        // Half the delay has passed before the rotation. The rebuilt splash must still wait the
        // full delay counted from the rotation, not the remaining half.
        idle(Duration.ofMillis(BaseWebViewActivity.SPLASH_SCREEN_DELAY / 2));

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The old splash is dismissed, and the same activity object is expected to hold a new,
        // showing dialog afterwards.
        controller.configurationChange(landscape);

        assertFalse(first.isShowing());
        Dialog rebuilt = activity.splashDialog;
        assertNotSame(first, rebuilt);
        assertTrue(rebuilt.isShowing());
        idle(Duration.ofMillis(BaseWebViewActivity.SPLASH_SCREEN_DELAY - 1));
        assertTrue(rebuilt.isShowing());
        idle(Duration.ofMillis(1));
        assertFalse(rebuilt.isShowing());

        // Once the splash is gone, a rotation shows none.
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        assertNull(activity.splashDialog);
    }

    private static void click(Dialog dialog, int button) {
        // AlertDialog creates its buttons only when first shown, so show() must come before
        // getButton. Idling afterwards runs the work the click handler queued on the main looper.
        dialog.show();
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void crashIsLoggedAndOfferedAsReportOnNextStart() throws Exception {
        MainActivity crashed = launch().get();
        // The default handler is global to the JVM, so the current one is kept and put back in
        // finally; otherwise later tests would run with the stub.
        Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] passedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn[0] = ex);
        IllegalStateException boom = new IllegalStateException("boom");
        try {
            // The main thread's own handler is called the way a real crash would call it. It has
            // to log the error, set the flag and finish the activity, and then pass the exception
            // on to whatever default handler is set, which here is the stub.
            Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(systemHandler);
        }
        // The system's handler still gets the crash, so the process ends and restarts.
        assertSame(boom, passedOn[0]);
        assertTrue(crashed.isFinishing());
        SharedPreferences preferences = ApplicationPreferences.getInstance().getSharePreferences();
        // The flag is kept in shared preferences so that it survives the process ending; the next
        // launch reads it.
        assertTrue(preferences.getBoolean(BaseWebViewActivity.APP_CRASHED, false));
        ContentResolver resolver = crashed.getContentResolver();
        // The \A delimiter makes Scanner return the whole stream as one token.
        String log = new Scanner(resolver.openInputStream(LogContentProvider.FILE_URI)).useDelimiter("\\A").next();
        assertTrue(log.contains("Severity.ERROR: UncaughtException:"));
        assertTrue(log.contains("java.lang.IllegalStateException: boom"));

        // On the next start the flag chooses ERROR_DIALOG and is cleared at once, and the web view
        // is not created until the user answers.
        MainActivity next = launch().get();
        assertEquals(BaseWebViewActivity.ERROR_DIALOG, (int) shadowOf(next).getLastShownDialogId());
        assertFalse(preferences.getBoolean(BaseWebViewActivity.APP_CRASHED, true));
        assertNull(webView(next));
        // Accepting starts the report for a result under SEND_REPORT_ID.
        click(next.onCreateDialog(BaseWebViewActivity.ERROR_DIALOG, null), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult report = shadowOf(next).getNextStartedActivityForResult();
        assertEquals(BaseWebViewActivity.SEND_REPORT_ID, report.requestCode);
        // An OK result deletes the log, so opening it now throws, and only then is the start page
        // loaded.
        shadowOf(next).receiveResult(report.intent, Activity.RESULT_OK, null);
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(LogContentProvider.FILE_URI));
        assertEquals(Config.getStartUrl(), shadowOf(webView(next)).getLastLoadedUrl());

        // The flag is set by hand to repeat the start without a second crash. Declining starts no
        // report but still loads the start page.
        preferences.edit().putBoolean(BaseWebViewActivity.APP_CRASHED, true).commit();
        MainActivity declined = launch().get();
        click(declined.onCreateDialog(BaseWebViewActivity.ERROR_DIALOG, null), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(declined).getNextStartedActivityForResult());
        assertEquals(Config.getStartUrl(), shadowOf(webView(declined)).getLastLoadedUrl());
    }

    @Test
    public void backKeyboardEmailAndNewIntent() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();

        // The null recipient and body leave EXTRA_EMAIL and EXTRA_TEXT out of the mail intent
        // altogether. The mail intent is read back from the chooser through EXTRA_INTENT.
        activity.sendEmail("Mail", null, "Subject", null);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertFalse(mail.hasExtra(Intent.EXTRA_EMAIL));
        assertFalse(mail.hasExtra(Intent.EXTRA_TEXT));

        // No view has focus here: Robolectric's WebView takes none.
        assertNull(activity.getCurrentFocus());
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // showKeyboard and hideKeyboard must therefore work with no focused view to target.
        activity.showKeyboard();
        assertTrue(shadowOf(input).isSoftInputVisible());
        activity.hideKeyboard();
        assertFalse(shadowOf(input).isSoftInputVisible());

        Intent again = new Intent(Intent.ACTION_VIEW);
        // The activity has to store the new intent with setIntent; without that, getIntent would
        // still return the launch intent.
        controller.newIntent(again);
        assertSame(again, activity.getIntent());

        // Back returns true, so the key counts as handled, and the activity finishes.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
    }
}
