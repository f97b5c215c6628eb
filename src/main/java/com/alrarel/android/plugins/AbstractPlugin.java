/*
 * Gives Cordova plugins in this package typed access to the hosting MainActivity through a cast.
 */
package com.alrarel.android.plugins;

import com.alrarel.android.activity.MainActivity;

import org.apache.cordova.CordovaPlugin;

public abstract class AbstractPlugin extends CordovaPlugin {
    protected MainActivity getActivity() {
        return ((MainActivity)cordova.getActivity());
    }
}
