/*
 * Checks the plugin actions the page's script can call: didLoad, youtubeVideo, playYoukuVideo,
 * zoomImage, plus the answers to an unknown action or a missing url. Also covers how the activity
 * handles links, push registration at startup, the quit prompt on back, and the life of the status
 * service. Each test launches a fresh MainActivity through AppRun against the data that
 * serveCurrent sets up. It then reads the outcome from shadows: the next started activity or
 * service, the dialogs shown and the URLs loaded.
 */
package com.alratec.ge13;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import com.google.android.gcm.GCMRegistrar;
import com.phonegap.api.PluginResult;
import com.taltevel.activity.AppStatusServices;
import com.taltevel.activity.PlayVideoActivity;
import com.taltevel.activity.ZoomImageActivity;
import com.taltevel.frame.data.constant.Constant;
import com.taltevel.frame.plugins.ApponPlugin;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

/** The plugin's actions as the page's script calls them, push registration and the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest extends AppTest {
    @Before
    public void setUp() throws IOException {
        // Runs before every test, so each launch sees the same server data and the page reaches
        // its loaded state.
        serveCurrent();
    }

    private static PluginResult execute(MainActivity activity, String action, String args) throws JSONException {
        // A new plugin for each call, with ctx set to the running activity, as when the page calls
        // it. The callback id is fixed because the tests read the returned PluginResult, not
        // anything sent to the page.
        ApponPlugin plugin = new ApponPlugin();
        plugin.ctx = activity;
        return plugin.execute(action, new JSONArray(args), "callback-1");
    }

    @Test
    public void didLoadHidesTheStartupImage() throws JSONException {
        MainActivity activity = AppRun.launch().get();
        assertTrue(activity.findViewById(R.id.startupLayout).isShown());
        // didLoad answers OK at once, but the startup image hides only after the main looper runs,
        // hence the wait.
        assertEquals(PluginResult.Status.OK, execute(activity, "didLoad", "[]").getStatus());
        assertTrue(AppRun.runUntil(() -> !activity.findViewById(R.id.startupLayout).isShown()));
    }

    @Test
    public void youtubeVideoIsHandedToTheSystem() throws JSONException {
        MainActivity activity = AppRun.launch().get();
        // Cleared first, so the assertion below proves that this call set the flag.
        Constant.isEBP = false;
        execute(activity, "youtubeVideo", "[{\"url\": \"http://www.youtube.com/watch?v=1\"}]");
        Intent youtube = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertEquals("http://www.youtube.com/watch?v=1", youtube.getDataString());
        assertNull(youtube.getType());
        assertTrue(Constant.isEBP);

        execute(activity, "youtubeVideo", "[{\"url\": \"rtsp://media.vendor.example/clip.mp4\"}]");
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals("rtsp://media.vendor.example/clip.mp4", video.getDataString());
        assertEquals("video/*", video.getType());
    }

    @Test
    public void playYoukuVideoPlaysTheUrl() throws JSONException {
        MainActivity activity = AppRun.launch().get();
        execute(activity, "playYoukuVideo", "[{\"url\": \"http://media.vendor.example/clip.mp4\"}]");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), started.getComponent().getClassName());

        // Feeds the started intent to a real PlayVideoActivity, to check that the URL passed
        // through the "playUrl" extra is the one the VideoView plays, and that playback has
        // started.
        PlayVideoActivity player = Robolectric.buildActivity(PlayVideoActivity.class, started).setup().get();
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://media.vendor.example/clip.mp4", shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void zoomImageOpensOnceUntilItCloses() throws JSONException {
        MainActivity activity = AppRun.launch().get();
        String image = "[{\"url\": \"http://m.vendor.example/images/1.png\"}]";
        execute(activity, "zoomImage", image);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZoomImageActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<ZoomImageActivity> zoom = Robolectric.buildActivity(ZoomImageActivity.class, started).setup();
        WebView view = (WebView) ((ViewGroup) zoom.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://m.vendor.example/images/1.png", shadowOf(view).getLastLoadedUrl());
        // While the zoom view is open, bolZoomImage is false, so this second zoomImage starts
        // nothing.
        execute(activity, "zoomImage", image);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // pause, stop and destroy run in the order the system uses, which reaches
        // ZoomImageActivity.onDestroy, sets the flag back, and lets the next call open the view
        // again.
        zoom.pause().stop().destroy();
        execute(activity, "zoomImage", image);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unknownActionOrMissingUrlIsAnswered() throws JSONException {
        MainActivity activity = AppRun.launch().get();
        assertEquals(PluginResult.Status.INVALID_ACTION, execute(activity, "share", "[]").getStatus());
        // An unknown action gives INVALID_ACTION. zoomImage with an object that has no url key
        // gives JSON_EXCEPTION and opens no view.
        assertEquals(PluginResult.Status.JSON_EXCEPTION, execute(activity, "zoomImage", "[{}]").getStatus());
    }

    @Test
    public void webLinkOpensTheInAppBrowser() throws Exception {
        MainActivity activity = AppRun.launch().get();
        // The activity handles its own startActivity for an http or https link: nothing reaches
        // the system, and a loading dialog shows instead.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/news")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        // The page's WebView can be reached only through the loading dialog's cancel listener, so
        // reflection reads the listener's field val$wb to get it.
        Field captured = shadowOf(loading).getOnCancelListener().getClass().getDeclaredField("val$wb");
        captured.setAccessible(true);
        WebView page = (WebView) captured.get(shadowOf(loading).getOnCancelListener());
        assertEquals("https://www.vendor.example/news", shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Finishing the page shows the browser dialog on top. The loading dialog then closes on
        // the main looper, which is why the test waits for it.
        client.onPageFinished(page, "https://www.vendor.example/news");
        Dialog browser = ShadowDialog.getLatestDialog();
        assertTrue(browser.isShowing());
        assertTrue(AppRun.runUntil(() -> !loading.isShowing()));

        // Inside the browser, a tel: link starts the dialer, and a mailto: link becomes a send
        // intent with the address and subject taken from the link.
        client.shouldOverrideUrlLoading(page, "tel:5550100");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());
        client.shouldOverrideUrlLoading(page, "mailto:news@vendor.example?subject=Hello");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"news@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Pressing the close button dismisses the browser dialog; the test waits for that on the
        // main looper.
        browser.findViewById(R.id.webview_close).performClick();
        assertTrue(AppRun.runUntil(() -> !browser.isShowing()));
    }

    @Test
    public void otherLinkGoesToTheSystem() {
        MainActivity activity = AppRun.launch().get();
        // Links that aren't http or https, such as market: and mailto:, are started unchanged for
        // another app, and isEBP is set.
        Constant.isEBP = false;
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppRun.STORE)));
        assertEquals(AppRun.STORE, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(Constant.isEBP);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:news@vendor.example")));
        assertEquals("mailto:news@vendor.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void keptRegistrationIsSentToThePushServer() {
        // A fixed ANDROID_ID and a stored GCM registration id are put in place before launch, so
        // startup has both to send to the push server.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gcm", 0).edit()
                .putString("regId", "reg-1").commit();
        MainActivity activity = AppRun.launch().get();

        // Registration finishes off the main thread, so the test waits for the
        // registered-on-server flag and then checks that the server got both form fields.
        assertTrue(AppRun.runUntil(() -> GCMRegistrar.isRegisteredOnServer(activity)));
        assertEquals(Map.of("regId", "reg-1", "deviceId", "device-1"), server.registrations().get(0));
    }

    @Test
    public void withoutRegistrationGcmIsAsked() {
        MainActivity activity = AppRun.launch().get();
        Intent register = null;
        // Drains every service started at launch and keeps the REGISTER intent, since the status
        // service is started among them.
        for (Intent started; (started = shadowOf(activity).getNextStartedService()) != null; ) {
            if ("com.google.android.c2dm.intent.REGISTER".equals(started.getAction())) {
                register = started;
            }
        }
        // With no stored id, GCM is asked to register with the configured sender, and nothing is
        // marked registered on the server yet.
        assertEquals("YOUR_GCM_SENDER_ID", register.getStringExtra("sender"));
        assertFalse(GCMRegistrar.isRegisteredOnServer(activity));
    }

    @Test
    public void backAsksBeforeQuitting() {
        MainActivity activity = AppRun.launch().get();
        String question = "Do you want to quit the app?";
        pressBack(activity);
        AlertDialog quit = AppRun.dialog(question);
        // The negative answer closes the prompt and leaves the activity running; the positive
        // answer below finishes the activity.
        quit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(AppRun.runUntil(() -> !quit.isShowing()));
        assertFalse(activity.isFinishing());

        pressBack(activity);
        AppRun.dialog(question).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.runUntil(activity::isFinishing));
    }

    private static void pressBack(MainActivity activity) {
        // Sends a full press, key down then key up. runUntil with a condition that is always true
        // then returns after exactly one looper pass, which lets the prompt appear.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppRun.runUntil(() -> true);
    }

    @Test
    public void statusServiceRunsWithTheActivity() {
        ActivityController<MainActivity> app = AppRun.launch();
        // The status service is started while the activity is created, and the matching stop comes
        // when the activity is destroyed.
        assertEquals(AppStatusServices.class.getName(), shadowOf(app.get()).getNextStartedService().getComponent().getClassName());
        app.pause().stop().destroy();
        assertEquals(AppStatusServices.class.getName(), shadowOf(app.get()).getNextStoppedService().getComponent().getClassName());
    }
}
