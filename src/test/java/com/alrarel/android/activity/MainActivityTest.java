package com.alrarel.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.webkit.WebView;

import com.alrarel.android.preference.data.ApplicationPreferences;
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

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** MainActivity whose config.xml asks for the JS debugger. */
    public static class DebugMainActivity extends MainActivity {
        @Override
        protected void loadConfig() {
            super.loadConfig();
            preferences.set("debug.useHybugger", true);
        }
    }

    private static ActivityController<MainActivity> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.teldatia");
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private static WebView webView(BaseWebViewActivity activity) {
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
        BaseWebViewActivity.dbgClient = null;

        DebugMainActivity first = Robolectric.buildActivity(DebugMainActivity.class).setup().get();
        DebugServiceClient client = BaseWebViewActivity.dbgClient;
        assertEquals(client.getDebugUrl(Config.getStartUrl()), shadowOf(webView(first)).getLastLoadedUrl());

        DebugMainActivity second = Robolectric.buildActivity(DebugMainActivity.class).setup().get();
        assertEquals(client, BaseWebViewActivity.dbgClient);
        assertEquals(Config.getStartUrl(), shadowOf(webView(second)).getLastLoadedUrl());
        BaseWebViewActivity.dbgClient = null;
    }

    @Test
    public void rotationRebuildsShowingSplashWithFullDelay() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        Dialog first = activity.splashDialog;
        idle(Duration.ofMillis(BaseWebViewActivity.SPLASH_SCREEN_DELAY / 2));

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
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
}
