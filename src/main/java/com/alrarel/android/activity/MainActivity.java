/*
 * Entry activity: on creation it checks the APP_CRASHED flag, clearing it and showing ERROR_DIALOG
 * after a crash, or otherwise starting straight away. startApplication clears the cache, installs
 * this activity as the current thread's uncaught-exception handler, and sets the load timeout and
 * splash drawable. It then loads the start URL with a 10000 ms splash.
 */
package com.alrarel.android.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.teldatia.R;
import com.alrarel.android.preference.data.ApplicationPreferences;

import org.apache.cordova.Config;
import org.jshybugger.DebugServiceClient;

public class MainActivity extends BaseWebViewActivity implements Thread.UncaughtExceptionHandler
{

    public Context _context;

    
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{    
    	super.onCreate(savedInstanceState);
  	
    	_context = getApplicationContext();
    	    	
    	SharedPreferences preferences = ApplicationPreferences.getInstance().getSharePreferences(); 

    	boolean appCrashed = preferences.getBoolean(APP_CRASHED, false); 

    	if (appCrashed) 
    	{ 
    		SharedPreferences.Editor editor = preferences.edit(); 

    		editor.putBoolean(APP_CRASHED, false); 
    		// The flag is cleared before the prompt, so the dialog appears once per recorded
    		// crash.
    		editor.commit(); 

    		showDialog(ERROR_DIALOG); 
    	} 
    	else
    		startApplication();
    }

    private String prepareUrl()
    {
    	String result = Config.getStartUrl();

    	// With the debug.useHybugger property set, the static debugger client is attached to
    	// appView only if none exists yet, and it wraps the start URL.
    	if (getBooleanProperty("debug.useHybugger", false))
    	{
    		if (dbgClient == null)
    		{
    			dbgClient = DebugServiceClient.attachWebView(appView, this);
    			result = dbgClient.getDebugUrl(result);
    		}
    	}


    	Log.d(getClass().getCanonicalName(), "Starting url: " + result);
    	return result;
    }

    @Override
    protected void startApplication()
    {		
    	super.clearCache();

    	log("DEBUG", "--- Starting " + this.getResources().getString(R.string.app_name) + " ---", null);

    	Thread.currentThread().setUncaughtExceptionHandler(this);

    	// 60000000 ms is about 16.7 hours before Cordova's page-load timeout.
    	super.setIntegerProperty("loadUrlTimeoutValue", 60000000); 		


    	try
    	{
    		// getDrawable throws NotFoundException when the splash resource is missing, so the
    		// splashscreen property is set only when the resource exists.
    		this.getResources().getDrawable(R.drawable.splash);
    		super.setIntegerProperty("splashscreen", R.drawable.splash);
    	}
    	catch (Resources.NotFoundException ex)
    	{
    		Log.d(getClass().getCanonicalName(), ex.getMessage());
    		ex.printStackTrace();
    	}

    	super.loadUrl(prepareUrl(), SPLASH_SCREEN_DELAY);

    }

      
}
