/*
 * Abstract Cordova activity that builds the web view and a client chosen by API level, and gives
 * subclasses shared crash, report, dialog, keyboard and splash handling. On a crash,
 * uncaughtException logs, stores the APP_CRASHED flag, finishes and hands the error on, so a
 * subclass can show ERROR_DIALOG at its next start. That dialog's buttons either send a report
 * through the lazily built Logger or call startApplication. A result carrying a report request
 * code clears the log provider and, for SEND_REPORT_ID only, restarts the application.
 * showSplashScreen, removeSplashScreen, the delayed removal and onConfigurationChanged all
 * coordinate through splashDialog.
 */
package com.alrarel.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.teldatia.R;
import com.alrarel.android.preference.data.ApplicationPreferences;
import com.alrarel.android.provider.LogContentProvider;
import com.alrarel.android.utils.Logger;
import com.alrarel.android.webkit.OwlIceCreamCordovaWebViewClient;
import com.alrarel.android.webkit.WebViewClient;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebView2;
import org.apache.cordova.CordovaWebViewClient;
import org.jshybugger.DebugServiceClient;

public abstract class BaseWebViewActivity extends CordovaActivity
{
	/**
	 * Dialog id for the crash-report prompt. Dialog ids are compared in onCreateDialog and request
	 * codes in onActivityResult, so the values 3 and 4 used in both sets below do not collide.
	 */
	protected final static int ERROR_DIALOG = 1;

    /**
     * Splash duration in milliseconds (10 s), used when a splash is rebuilt after a configuration
     * change.
     */
    protected static final int SPLASH_SCREEN_DELAY = 10000; 
    
    protected Logger logger;

    /**
     * Request codes checked in onActivityResult; the NO_REBOOT variant clears the logs without
     * calling startApplication.
     */
    public static final int SEND_REPORT_ID = 3;
    public static final int SEND_REPORT_NO_REBOOT_ID = 4;
    public static final int OPEN_DIALOG = 3;	
    public static final int OPEN_ERROR_DIALOG = 4;
    
    
    /**
     * Preference key of the crash flag, written by uncaughtException and read and cleared by
     * MainActivity at start.
     */
    protected static final String APP_CRASHED = "APP_CRASHED";
    

    
    /**
     * Default restart path that launches MainActivity; MainActivity overrides it with its own
     * startup.
     */
    protected void startApplication()
    {
        Intent page = new Intent(this, MainActivity.class);
        startActivity(page);
  
    }
   
    /**
     * Static, so one debugger client is shared by every instance in the process.
     */
    protected static DebugServiceClient dbgClient;

    /**
     * The splash that showSplashScreen shows; Cordova 3.7's CordovaActivity no longer keeps one.
     */
    protected Dialog splashDialog;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	// Window features must be requested before content is added to the window, so this runs
    	// ahead of super.onCreate, and the orientation hook runs after it.
    	requestFeatures();
        super.onCreate(savedInstanceState);
    	adjustOrientation();

    }
    
    /**
     * Requests the action bar only on API 11 (Honeycomb) and above.
     */
    protected void requestFeatures()
    {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
        	getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    }
    
	/**
	 * Hook run right after super.onCreate; it does nothing unless a subclass overrides it.
	 */
	protected void adjustOrientation() 
	{

	}

    protected String getLogTag()
    {
    	return getResources().getString(R.string.app_name); 
    }
    
    @Override
    protected CordovaWebView makeWebView() 
    {
        return new CordovaWebView2(this); 
    }
    
	@Override
	protected CordovaWebViewClient makeWebViewClient(CordovaWebView webView) 
	{
		// Cordova asks for the client once per web view; both client classes receive this activity
		// and the same web view.
		CordovaWebViewClient client; 
		
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)
        {
        	client = new WebViewClient(this, webView);
        }
        else
        {
        	client = new OwlIceCreamCordovaWebViewClient(this, webView);
        }
        
		return client;
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        boolean result = false;

        // Back finishes the activity and returns true, so the event counts as handled; every other
        // key goes to Cordova.
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
        	finish();
        	result = true;
        }
        else
        	result = super.onKeyDown(keyCode, event);

		return result;
    }
    
    public void hideKeyboard() 
    {

        // Posted to the UI thread so this can be called from any thread. HIDE_IMPLICIT_ONLY leaves
        // a keyboard that was opened explicitly on screen.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
            	IBinder windowToken = getWindow().getDecorView().getWindowToken();

                InputMethodManager inputManager = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(windowToken,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        });
    }
	

    public void showKeyboard() 
    {
		
        // Uses the same UI-thread posting as hideKeyboard; the request targets appView, the
        // Cordova web view.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                InputMethodManager mgr = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);

                mgr.showSoftInput(appView, InputMethodManager.SHOW_IMPLICIT);                
            }
        });
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    	// Both report codes delete the log provider's rows, because a null selection with null
    	// arguments matches all of them; only SEND_REPORT_ID then restarts the application.
    	if ((SEND_REPORT_ID == requestCode) || (SEND_REPORT_NO_REBOOT_ID == requestCode))
    	{
            ContentResolver cr = getContentResolver();
            cr.delete(LogContentProvider.CONTENT_URI, null, null);
            
            if (SEND_REPORT_NO_REBOOT_ID != requestCode)
        		startApplication();
    	}
        // Passed on to super for every request code, so Cordova's own result handling still runs.
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    /**
     * Failures are only written to logcat, so a broken logger cannot throw out of the dialog's
     * click handler.
     */
    private void sendErrorReport()
    {
    	try
    	{
    		getLogger().send();
    	}
    	catch(Exception ex)
    	{
    	    Log.d(getLogTag(), ex.toString(), ex); 
    	}
    }
    
    /**
     * Exceptions from the logger are caught and go to logcat instead. This matters because
     * uncaughtException calls this while the app is already failing.
     */
    public void log(String severity, String message, Throwable throwable)
    {
    	try
    	{
    		getLogger().log(severity, message, throwable);
    	}
    	catch(Exception ex)
    	{
    	    Log.d(getLogTag(), ex.toString(), ex);  
    	}
    }
    
    @Override
    protected Dialog onCreateDialog(final int id, final Bundle bundle)	
    {
        Dialog result = null;

        // Android's managed dialogs keep the dialog built on the first showDialog for an id, so
        // this builder runs once per id and activity.
        if(id == ERROR_DIALOG) 
    	{
        	AlertDialog.Builder builder = new AlertDialog.Builder(BaseWebViewActivity.this);
    		
    		// Yes sends the report; No skips it and goes straight to startApplication.
    		result = builder.setMessage(this.getResources().getString(R.string.send_report_confirm))
    	    .setPositiveButton(this.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() 
    	    {
    	    	public void onClick(DialogInterface dialog, int whichButton) 
    	    	{
    	    		sendErrorReport();
    	    	}
    	    })
    	    .setNegativeButton(this.getResources().getString(R.string.no), new DialogInterface.OnClickListener() 
    	    {
    	    	public void onClick(DialogInterface dialog, int whichButton)
    	    	{
    	    		startApplication();
    	    	}
    	    })
    	    .create(); 
    	}
        else if (id == OPEN_DIALOG)
        {
        	// Expects a bundle holding "url". A null bundle, a bad URL or no app able to view it
        	// throws inside the try below, and the error is only logged; the No button just
        	// dismisses.
        	result = new AlertDialog.Builder(BaseWebViewActivity.this)
        	.setMessage(this.getResources().getString(R.string.open_pdf_prompt))
    	    .setPositiveButton(this.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() 
    	    {
    	    	public void onClick(DialogInterface dialog, int whichButton) 
    	    	{
    	    		try
    	    		{
    	    			 Intent intent = new Intent(Intent.ACTION_VIEW,
    	    			Uri.parse(bundle.getString("url")));
    	                	startActivity(intent);
    	    		}
    	    		catch (Exception ex)
    	    		{
    	    			Log.d(getLogTag(), ex.toString());
    	    			log("DEBUG", ex.toString(), ex);
    	    		}
    	    	}
    	    })
    	    .setNegativeButton(this.getResources().getString(R.string.no), null)
    	    .create();    
        }
        else if (id == OPEN_ERROR_DIALOG)
        {
        	result = new AlertDialog.Builder(BaseWebViewActivity.this)
	    	.setMessage(this.getResources().getString(R.string.open_pdf_error))
		    .setPositiveButton(this.getResources().getString(R.string.ok), null)
		    .create();
        }
        else 
        	result = super.onCreateDialog(id, bundle);
    	

    	return result;
    }
    
	/**
	 * Not an override here; it serves as Thread.UncaughtExceptionHandler in subclasses that
	 * implement that interface, such as MainActivity.
	 */
	public void uncaughtException(Thread thread, Throwable ex) 
	{ 
		log("ERROR", "UncaughtException:", ex); 

		SharedPreferences preferences = ApplicationPreferences.getInstance().getSharePreferences(); 

		SharedPreferences.Editor editor = preferences.edit(); 

		// Uses commit rather than apply because the write is synchronous and finishes before the
		// error is handed on.
		editor.putBoolean(APP_CRASHED, true); 
		editor.commit();

		finish(); 

		// The system's handler ends the process, so the next start is a fresh one.
		Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (systemHandler != null)
			systemHandler.uncaughtException(thread, ex);
	} 

	@Override
	protected void onNewIntent(Intent intent)
	{
	    super.onNewIntent(intent);
	    // Replaces the stored intent so later getIntent calls, such as the splash lookups, see the
	    // newest extras.
	    setIntent(intent);
	}	
	
	/**
	 * Synchronized lazy creation, so concurrent callers get the same single Logger for this
	 * activity.
	 */
	public synchronized Logger getLogger()
	{
		if (logger == null)
			logger = new Logger(this);
		return logger;
	}	
	
	/**
	 * Null recipients, subject or body are left out of the intent, and the chooser, titled with
	 * title, lets the user pick the sending app.
	 */
	public void sendEmail(String title, String [] recipients, String subject, String body)	
	{
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    
	    if (recipients != null)
	    	intent.putExtra(Intent.EXTRA_EMAIL, recipients);
	    if (subject != null)
	    	intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	    if (body != null)    	
	    	intent.putExtra(Intent.EXTRA_TEXT, body);
	    
	    intent.setType("text/Message");
	    startActivity(Intent.createChooser(intent, title));
	}

    /**
     * Shows the drawable set as the "splashscreen" property, if any, for time ms while the page loads.
     */
    @Override
    public void loadUrl(String url, int time)
    {
        // A zero or missing extra skips the splash, and the page load goes ahead in either case.
        if (getIntent().getIntExtra("splashscreen", 0) != 0)
            showSplashScreen(time);
        super.loadUrl(url, time);
    }

    @Override
    protected void showSplashScreen(final int time)
    {
        // The drawable fills a plain view, shown in a translucent, title-less dialog that the back
        // key cannot cancel.
        View splash = new View(this);
        splash.setBackgroundResource(getIntent().getIntExtra("splashscreen", 0));
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(splash);
        dialog.setCancelable(false);
        dialog.show();
        // Stored so that removeSplashScreen and the delayed check can tell which splash is
        // current. The Handler created next binds to the calling thread's Looper, so this must run
        // on a Looper thread such as the UI thread.
        splashDialog = dialog;

        // Only this splash is removed after its delay; one rebuilt meanwhile keeps its own.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Example: after a rotation rebuilds the splash, this older task sees a different
                // splashDialog and does nothing, while the new dialog's own 10000 ms task removes
                // it.
                if (splashDialog == dialog)
                    removeSplashScreen();
            }
        }, time);
    }

    @Override
    public void removeSplashScreen()
    {
        // A second call finds null and does nothing. Clearing the field also makes any pending
        // delayed check fail its identity test.
        if (splashDialog != null)
        {
            splashDialog.dismiss();
            splashDialog = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	final BaseWebViewActivity activity = this;
    	
        // On the UI thread, a splash that is still showing is dismissed and rebuilt for the new
        // configuration with a fresh 10000 ms delay, however much of the old delay remained.
        runOnUiThread(new Runnable(){
            public void run() 
            {
                if (activity.splashDialog != null && activity.splashDialog.isShowing())
                {
                	activity.removeSplashScreen();
                	activity.showSplashScreen(SPLASH_SCREEN_DELAY);
                }
            }
        });
    	
        super.onConfigurationChanged(newConfig);
    }
    
}
