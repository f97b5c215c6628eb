/*
 * Cordova plugin that exposes logging, debug-mode settings, the app version and a remote debugger
 * script URL to the web layer. The execute method dispatches on the action string. It sends
 * logging to the activity's logger and debug flags to the ApplicationPreferences singleton, which
 * must already have been configured. Every branch produces one PluginResult, which is sent at the
 * end. A JSONException from argument parsing is rethrown, while any other failure becomes an ERROR
 * result that carries the exception message.
 */
package com.alrarel.android.plugins;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.teldatia.R;
import com.alrarel.android.preference.data.ApplicationPreferences;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Diagnostics extends AbstractPlugin {

	private static final String LOG_TAG = "DiagnosticPlugin";

	// Cordova actions
	private static final String ACTION_LOG = "LOG";
	private static final String ACTION_SEND = "SEND";
	private static final String ACTION_ISDEBUG = "ISDEBUG";
	private static final String ACTION_SETDEBUG = "SETDEBUG";
	private static final String ACTION_GETVERSION = "GETAPPVERSION";
	private static final String ACTION_SETVARIABLE = "SETVARIABLE";
	private static final String ACTION_IS_REMOTE_DEBUG = "IS_REMOTE_DEBUG";
	private static final String ACTION_SETUP_REMOTE_DEBUG_ENDPOINT = "SETUP_REMOTE_DEBUG_ENDPOINT";


	private SharedPreferences getApplicationPreferences(){
		return PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	private String getRemoteDebugEndpointUrl(){
		String remoteDebuggerUrl = "";

		try {
			SharedPreferences applicationPreferences = getApplicationPreferences();
			String settingRemoteDebug = getActivity().getResources().getString(R.string.SETTING_REMOTE_DEBUG);
			String settingRemoteDebugDefault = getActivity().getResources().getString(R.string.SETTING_REMOTE_DEBUG_DEFAULT);

			String remoteDebugEndpoint = applicationPreferences.getString(settingRemoteDebug, settingRemoteDebugDefault);

			if (remoteDebugEndpoint.equals("2")){
				String settingRemoteDebugOwnProviderSettings = getActivity().getResources().getString(R.string.SETTING_REMOTE_DEBUG_OWN_PROVIDER_SETTINGS);
				// Reads the JSON object that DebugPreferenceDialog persists, in which ip, port and
				// userId are all stored as strings.
				String remoteDebugOwnSettings = applicationPreferences.getString(settingRemoteDebugOwnProviderSettings, "");
				if (!remoteDebugOwnSettings.isEmpty()){
					JSONObject remoteDebugSettings = new JSONObject(remoteDebugOwnSettings);

					String ip = remoteDebugSettings.getString("ip");
					// A non-numeric port throws NumberFormatException, which is not caught here;
					// it reaches execute, where it becomes an ERROR result.
					int port = Integer.parseInt(remoteDebugSettings.getString("port"));
					String userId = remoteDebugSettings.getString("userId");

					// userId becomes the URI fragment; the multi-argument URI constructor quotes
					// illegal characters in each component.
					URI remoteDebugUri = new URI("http", null, ip, port, "/target/target-script-min.js", null, userId);
					remoteDebuggerUrl = remoteDebugUri.toURL().toString();
				}
			} else if (remoteDebugEndpoint.equals("3")){
				String userName = applicationPreferences.getString(getActivity().getResources().getString(R.string.SETTING_REMOTE_DEBUG_PHONEGAP_PROVIDER_SETTINGS), "");
				// The user name is appended as the fragment without any encoding.
				remoteDebuggerUrl = "http://debug.phonegap.client/target/target-script-min.js#" + userName;
			} else {
				// No remote debug
			}

		}catch (MalformedURLException e){
			Log.w(getClass().getCanonicalName(), "Cannot create remote debug url", e);
		}catch (URISyntaxException e){
			Log.w(getClass().getCanonicalName(), "Cannot create remote debug url", e);
		}catch (JSONException e) {
			Log.w(getClass().getCanonicalName(), "Cannot parse own debug provider settings", e);
		}

		return remoteDebuggerUrl;
	}

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {

		boolean isValidAction = true;
		PluginResult result = null;

		try {
			if (ACTION_LOG.equals(action)) {
				getActivity().getLogger().log(data.getString(0), data.getString(1),null);
				result = new PluginResult(PluginResult.Status.OK);

			} else if (ACTION_SEND.equals(action)) {
				// The append flag is optional; with no arguments the no-argument send overload is
				// used instead.
				if (data.length()>0) {
					boolean append = data.getBoolean(0);
					getActivity().getLogger().send(append);
				} else
					getActivity().getLogger().send();
				result = new PluginResult(PluginResult.Status.OK);

			} else if (ACTION_ISDEBUG.equals(action)) {
				boolean isEnabled = ApplicationPreferences.getInstance().isDebugMode();
				result = new PluginResult(PluginResult.Status.OK, isEnabled);

			} else if (ACTION_SETDEBUG.equals(action)) {
				// Only the integer 1 enables debug mode; 0, 2 or any other value disables it.
				boolean enable = data.getInt(0) == 1;
				ApplicationPreferences.getInstance().setDebugMode(enable);
				result = new PluginResult(PluginResult.Status.OK);

			} else if (ACTION_GETVERSION.equals(action)) {
				// A NameNotFoundException here falls into the generic catch and is reported as an
				// ERROR result.
				PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				result = new PluginResult(PluginResult.Status.OK, pInfo.versionName);

			} else if (ACTION_SETVARIABLE.equals(action)) {
				getActivity().getLogger().logVariable(data.getString(0), data.getString(1));
				result = new PluginResult(PluginResult.Status.OK);

			} else if (ACTION_IS_REMOTE_DEBUG.equals(action)) {
				boolean isEnabled = ApplicationPreferences.getInstance().isRemoteDebugMode();
				result = new PluginResult(PluginResult.Status.OK, isEnabled);

			} else if (ACTION_SETUP_REMOTE_DEBUG_ENDPOINT.equals(action)){
				result = new PluginResult(PluginResult.Status.OK, getRemoteDebugEndpointUrl());
			} else {
				// Unknown actions still send an INVALID_ACTION result, and returning false tells
				// Cordova the action was not handled.
				result = new PluginResult(PluginResult.Status.INVALID_ACTION);
				isValidAction = false;
			}

		} catch (Exception ex) {
			// JSONException is rethrown so that Cordova reports malformed arguments itself; every
			// other exception is logged and returned to the caller.
			if(ex instanceof JSONException) throw (JSONException)ex;
			Log.d(LOG_TAG, ex.toString());
			result = new PluginResult(PluginResult.Status.ERROR, ex.getMessage());

		}

		if (result != null) callbackContext.sendPluginResult(result);
		return isValidAction;
	}

}
