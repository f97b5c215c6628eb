/*
 * Configures the ApplicationPreferences singleton with this application before the rest of the
 * Application startup runs.
 */
package com.alrarel.android;

import android.app.Application;

import com.alrarel.android.preference.data.ApplicationPreferences;

public class AppMain extends Application 
{
    private final static int TRAY_BUTTON_ID = 1000;

	
    @Override
    public void onCreate() {
		ApplicationPreferences.getInstance().configure(this);
		
        super.onCreate();
    }
    
}
