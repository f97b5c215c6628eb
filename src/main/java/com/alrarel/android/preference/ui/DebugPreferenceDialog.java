/*
 * Preference dialog for a custom remote debug endpoint, which stores ip, port and user id as one
 * JSON string under the preference key. When the dialog view is bound, the three EditText fields
 * are looked up and pre-filled from the stored JSON. Pressing the positive button serialises them
 * back and persists the string. Diagnostics parses the same keys, so renaming them here breaks URL
 * building there. onClick relies on onBindDialogView having set the fields first.
 */
package com.alrarel.android.preference.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.teldatia.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DebugPreferenceDialog extends DialogPreference {

    private EditText ip;
    private EditText port;
    private EditText userId;

    public EditText getUserId() {
        return userId;
    }

    public void setUserId(EditText userId) {
        this.userId = userId;
    }

    public EditText getPort() {
        return port;
    }

    public void setPort(EditText port) {
        this.port = port;
    }

    public EditText getIp() {
        return ip;
    }

    public void setIp(EditText ip) {
        this.ip = ip;
    }

    public DebugPreferenceDialog(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setDialogLayoutResource(R.layout.remote_debug_own_provider);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        setIp((EditText)view.findViewById(R.id.remote_debug_own_ip));
        setPort((EditText)view.findViewById(R.id.remote_debug_own_port));
        setUserId((EditText)view.findViewById(R.id.remote_debug_own_user_id));

        // Nothing is pre-filled when no value has been persisted yet.
        String settingsString = getSharedPreferences().getString(getKey(), "");
        if (!TextUtils.isEmpty(settingsString)){
        try {
        JSONObject settings = new JSONObject(settingsString);

        // Fields are set in order, so if a later key is missing, the earlier fields keep their
        // loaded text and the error is only logged.
        getIp().setText(settings.getString("ip"));
        getPort().setText(settings.getString("port"));
        getUserId().setText(settings.getString("userId"));
        }catch (JSONException e){
            Log.d(getClass().getCanonicalName(), "Cannot read remote debug preferences", e);
        }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE){
            try {
                JSONObject state = new JSONObject();
                state.put("ip", getIp().getText().toString());
                // Port is kept as text and is only checked as a number when Diagnostics parses it.
                state.put("port", getPort().getText().toString());
                state.put("userId", getUserId().getText().toString());

                persistString(state.toString());
            }catch (JSONException e){
                Log.d(getClass().getCanonicalName(), "Cannot persist remote debug preferences", e);
            }
        }

        // The superclass call runs for every button, so the dialog's normal result handling is
        // kept.
        super.onClick(dialog, which);
    }
}
