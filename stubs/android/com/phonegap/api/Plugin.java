// Stand-in for PhoneGap's Plugin base class, which no package registry serves: the host sets ctx
// and calls execute for each action the page's script asks for.
package com.phonegap.api;

import android.app.Activity;

import org.json.JSONArray;

public abstract class Plugin {
    /** The activity that runs the plugin. */
    public Activity ctx;

    public abstract PluginResult execute(String action, JSONArray args, String callbackId);
}
