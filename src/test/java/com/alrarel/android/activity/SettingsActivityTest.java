package com.alrarel.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void appSettingsEntryOpensSettingsThatFollowTheProvider() {
        Intent settings = new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage("com.teldatia");
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(settings, 0);
        assertEquals(SettingsActivity.class.getName(), found.activityInfo.name);

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        assertTrue(activity.findPreference("diagnostic") instanceof SwitchPreference);
        Preference own = activity.findPreference("remote_debug_own_provider");
        Preference phonegap = activity.findPreference("remote_debug_phonegap_user");
        assertFalse(own.isEnabled());
        assertFalse(phonegap.isEnabled());

        activity.getPreferenceManager().getSharedPreferences().edit().putString("remote_debug", "2").commit();
        assertTrue(own.isEnabled());
        assertFalse(phonegap.isEnabled());

        activity.getPreferenceManager().getSharedPreferences().edit().putString("remote_debug", "3").commit();
        assertFalse(own.isEnabled());
        assertTrue(phonegap.isEnabled());

        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
