// Stand-in for Cordova's DroidGap, which no package registry serves in the form this app uses:
// an Activity holding the web view that shows the app's pages. It has no script bridge.
package org.apache.cordova;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public class DroidGap extends Activity {
    public static final String TAG = "DroidGap";

    /** The view the activity places on screen; it holds appView. */
    public LinearLayout root;
    public WebView appView;
    private final Map<String, Integer> properties = new HashMap<String, Integer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        appView = new WebView(this);
        appView.getSettings().setJavaScriptEnabled(true);
        root.addView(appView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /** Keeps a setting such as "splashscreen" (a drawable id). */
    public void setIntegerProperty(String name, int value) {
        properties.put(name, value);
    }

    public void loadUrl(String url) {
        appView.loadUrl(url);
    }

    public Activity getActivity() {
        return this;
    }
}
