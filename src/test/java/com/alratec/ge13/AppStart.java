package com.alratec.ge13;

import static org.robolectric.Shadows.shadowOf;

import com.phonegap.api.PluginResult;
import com.taltevel.frame.plugins.ApponPlugin;

import android.content.Intent;

import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vendorserver.VendorServer;

/**
 * The app's start (see README): the vendor server replacement on loopback, MainActivity launched
 * under Robolectric with storage mounted, and what the screen then shows. With -Daction (and
 * -Dargs, a JSON array) it then does Cordova's part: the page's script calling ApponPlugin.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        VendorServer server = AppRun.startServer(Paths.get(System.getProperty("data", "stubs/server/data")));
        MainActivity activity = AppRun.app().setup().get();
        AppRun.run(3000, () -> false);
        System.out.println("\n== screen\n" + AppRun.screen(activity));

        String action = System.getProperty("action");
        if (action != null) {
            ApponPlugin plugin = new ApponPlugin();
            plugin.ctx = activity;
            PluginResult result = plugin.execute(action, new JSONArray(System.getProperty("args", "[]")), "callback-1");
            System.out.println("\n== plugin " + action + ": " + result.getStatus() + " \"" + result.getMessage() + "\"");
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("started: " + started);
            }
            AppRun.run(2000, () -> false);
            System.out.println("\n== screen\n" + AppRun.screen(activity));
        }
        server.stop();
    }
}
