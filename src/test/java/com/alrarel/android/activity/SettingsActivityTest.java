/*
 * Checks SettingsActivity as reached through the system's app-settings action, along with its
 * preferences. Two debug entries are enabled by the remote_debug choice, the back key returns to
 * MainActivity, and the own-provider dialog stores its three fields as one JSON string. The choice
 * is changed by committing to the shared preferences directly, with no click on the screen, so the
 * screen must follow stored changes on its own.
 */
package com.alrarel.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.KeyEvent;

import com.alrarel.android.preference.ui.DebugPreferenceDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void appSettingsEntryOpensSettingsThatFollowTheProvider() {
        // setPackage limits resolution to this app, so the lookup finds SettingsActivity only if
        // the manifest declares the action for it.
        Intent settings = new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage("com.teldatia");
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(settings, 0);
        assertEquals(SettingsActivity.class.getName(), found.activityInfo.name);

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        assertTrue(activity.findPreference("diagnostic") instanceof SwitchPreference);
        Preference own = activity.findPreference("remote_debug_own_provider");
        Preference phonegap = activity.findPreference("remote_debug_phonegap_user");
        assertFalse(own.isEnabled());
        assertFalse(phonegap.isEnabled());

        // The default choice enables neither entry. Choice 2 enables only the own-provider entry
        // and choice 3 only the other one, and each commit is checked right away.
        activity.getPreferenceManager().getSharedPreferences().edit().putString("remote_debug", "2").commit();
        assertTrue(own.isEnabled());
        assertFalse(phonegap.isEnabled());

        activity.getPreferenceManager().getSharedPreferences().edit().putString("remote_debug", "3").commit();
        assertFalse(own.isEnabled());
        assertTrue(phonegap.isEnabled());

        // Back is handled on key-up: the activity finishes and starts MainActivity.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static AlertDialog open(DebugPreferenceDialog preference) {
        // DialogPreference.onClick is protected, so it is called through reflection. It builds and
        // shows the dialog, which getDialog then returns.
        ReflectionHelpers.callInstanceMethod(preference, "onClick");
        return (AlertDialog) preference.getDialog();
    }

    @Test
    public void ownProviderDialogStoresFieldsAsJsonAndRefillsThem() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        DebugPreferenceDialog preference = (DebugPreferenceDialog) activity.findPreference("remote_debug_own_provider");

        AlertDialog dialog = open(preference);
        preference.getIp().setText("127.0.0.1");
        preference.getPort().setText("9090");
        preference.getUserId().setText("dev");
        // Pressing the positive button and idling runs the dialog's close handling, which writes
        // the fields to the store.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // All three fields sit in one JSON object under the preference's key, as strings, and the
        // port is a string too.
        JSONObject stored = new JSONObject(preference.getSharedPreferences().getString("remote_debug_own_provider", ""));
        assertEquals("127.0.0.1", stored.getString("ip"));
        assertEquals("9090", stored.getString("port"));
        assertEquals("dev", stored.getString("userId"));

        // Reopening must fill the fields from the stored JSON.
        open(preference);
        assertEquals("127.0.0.1", preference.getIp().getText().toString());
        assertEquals("9090", preference.getPort().getText().toString());
        assertEquals("dev", preference.getUserId().getText().toString());
    }
}
