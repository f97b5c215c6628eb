/*
 * Process-wide singleton that reads and writes the debug-related settings in the app's default
 * SharedPreferences. configure must be called with a Context before any other method, because each
 * method dereferences appContext. configure also applies the defaults from the settings XML, but
 * only if they have not been applied before.
 */
package com.alrarel.android.preference.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.teldatia.R;

public class ApplicationPreferences
{
	private static ApplicationPreferences instance;
	private Context appContext;

	public static ApplicationPreferences getInstance (){
		if (instance == null){
			instance = new ApplicationPreferences();
		}
		return instance;
	}

	private ApplicationPreferences()
	{
	}

	public void configure (Context ctx){
		this.appContext = ctx;
		PreferenceManager.setDefaultValues(appContext, R.xml.settings, false);
	}

	public SharedPreferences getSharePreferences() {
		return PreferenceManager.getDefaultSharedPreferences(appContext);
	}

	public boolean isRemoteDebugMode(){
		String settingRemoteDebug = appContext.getResources().getString(R.string.SETTING_REMOTE_DEBUG);
		String settingRemoteDebugDefault = appContext.getResources().getString(R.string.SETTING_REMOTE_DEBUG_DEFAULT);
		// Any stored value other than the default string counts as enabled, including values for
		// which Diagnostics builds no URL.
		return !settingRemoteDebugDefault.equals(getSharePreferences().getString(settingRemoteDebug, settingRemoteDebugDefault));
	}

	public boolean isDebugMode(){
		String settingDiagnostic = appContext.getResources().getString(R.string.SETTING_DIAGNOSTIC);
		// Falls back to false when the diagnostic key has never been stored.
		return getSharePreferences().getBoolean(settingDiagnostic, false);
	}

	public void setDebugMode (boolean debugMode){

		String settingDiagnostic = appContext.getResources().getString(R.string.SETTING_DIAGNOSTIC);
		SharedPreferences.Editor editor =  getSharePreferences().edit();

		editor.putBoolean(settingDiagnostic, debugMode);
		// commit writes synchronously, so the new value can be read as soon as this returns.
		editor.commit();
	}
}
