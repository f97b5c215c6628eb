/*
 * Cordova plugin that opens the activity's email composer from a JSON options object passed as the
 * first argument. Only the recipient, subject and body keys are read, and any key that is absent
 * stays null.
 */
package com.alrarel.android.plugins;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailComposer extends AbstractPlugin {

	private static final String SHOW_EMAIL_COMPOSER = "showEmailComposer";

	private static final String TO_RECIPIENTS = "toRecipients";
	private static final String CC_RECIPIENTS = "ccRecipients";
	private static final String BCC_RECIPIENTS = "bccRecipients";

	private static final String SUBJECT = "subject";
	private static final String BODY = "body";
	private static final String bIsHTML = "bIsHTML";


	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		boolean isValidAction = true;
		PluginResult result = null;

		try {
			if (SHOW_EMAIL_COMPOSER.equals(action)) {
				JSONObject properties = data.getJSONObject(0);

				// A single recipient string is wrapped in a one-element array because sendEmail is
				// passed an array of addresses.
				String[] toRecipients = null;
				if (properties.has(TO_RECIPIENTS)) {
					String recipient = properties.getString(TO_RECIPIENTS);
					if (recipient != null) toRecipients = new String[]{recipient};
				}

				String subject = null;
				if (properties.has(SUBJECT))
					subject = properties.getString(SUBJECT);

				String body = null;
				if (properties.has(BODY))
					body = properties.getString(BODY);

				getActivity().sendEmail("Compose message", toRecipients,  subject, body);
				result = new PluginResult(PluginResult.Status.OK);
			}

		} catch (Exception ex) {
			// JSONException propagates to Cordova; any other failure is logged and becomes an
			// ERROR result.
			if(ex instanceof JSONException) throw (JSONException)ex;
			Log.e(getClass().getSimpleName(), ex.getMessage(), ex);
			result = new PluginResult(PluginResult.Status.ERROR, ex.getMessage());
		}

		// An unrecognised action leaves result null, so no callback is sent and false is returned.
		if (result != null) callbackContext.sendPluginResult(result);
		else isValidAction = false;
		return isValidAction;

	}
}
