/*
 * Preference screen loaded from the settings XML that enables each of the two remote-debug
 * provider sub-preferences only when the stored provider matches it: "2" for the own provider, "3"
 * for the PhoneGap one. onCreate applies this once for the stored value. The change listener is
 * registered in onResume and removed in onPause, so only changes made while the screen is visible
 * re-run switchDebugProvider. The back key returns to MainActivity.
 */
package com.alrarel.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.KeyEvent;

import com.teldatia.R;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        
        switchDebugProvider();

    }

    /**
     * Handle back key.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
        boolean result = false;

        if (KeyEvent.KEYCODE_BACK == keyCode) 
        {
            finish();

            // The settings activity finishes first, then MainActivity is started with a plain
            // intent.
            Intent page = new Intent(this, MainActivity.class);
            startActivity(page);

            result = true;
        } 
        else 
        	result = super.onKeyUp(keyCode, event);

        return result;
    }

	private boolean isPreference(int resourceKey, String preferenceKey)
	{
		String key = getResources().getString(resourceKey);
		
		// preferenceKey must be non-null, since equals is called on it.
		return preferenceKey.equals(key);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);		
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
		Log.d(getClass().getCanonicalName(), key);
		
		if (isPreference(R.string.SETTING_REMOTE_DEBUG, key))
		{
			switchDebugProvider();
		}
	}
	
	private void switchDebugProvider()
	{
		String key = getResources().getString(R.string.SETTING_REMOTE_DEBUG);
		String value = getResources().getString(R.string.SETTING_REMOTE_DEBUG_DEFAULT);
		// Falls back to the default string resource when no value has been stored yet.
		String provider = getPreferenceManager().getSharedPreferences().getString(key, value);
		
		key = getResources().getString(R.string.SETTING_REMOTE_DEBUG_OWN_PROVIDER_SETTINGS);
		Preference ownProviderPreference = getPreferenceScreen().findPreference(key);
		// Both preferences must exist in the screen, or findPreference returns null here. Example:
		// with "3", the own-provider entry is disabled and the PhoneGap one enabled; any value
		// other than "2" or "3" disables both.
		ownProviderPreference.setEnabled(provider.equals("2"));
		
		key = getResources().getString(R.string.SETTING_REMOTE_DEBUG_PHONEGAP_PROVIDER_SETTINGS);
		Preference phonegapProviderPreference = getPreferenceScreen().findPreference(key);
		phonegapProviderPreference.setEnabled(provider.equals("3"));
	}
}
