/*
 * Test helpers for running MainActivity under Robolectric. They start the vendor server
 * replacement and point the JVM's HTTP proxy properties at its port, so the app's plain-HTTP
 * requests reach it whatever host they name. They build a fresh temporary data folder with the
 * shipped pack and an optional product record. Because the app does work off the main thread,
 * runUntil polls a condition while idling the main looper, and dialog and screen read back from
 * Robolectric's shadows what is showing.
 */
package com.alratec.ge13;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.taltevel.frame.util.FileUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import vendorserver.VendorServer;

/**
 * Runs the app under Robolectric as on a device with storage and network: the vendor server
 * replacement answers for the code's hosts through Java's proxy settings.
 */
final class AppRun {
    /**
     * A path relative to the working directory, so the tests must run from the module folder. data
     * copies this file rather than serving it in place.
     */
    static final String PACK = "stubs/server/data/packs/100-Android-2-all.zip";
    static final String STORE = "market://details?id=com.taltevel.appon.a100";

    private AppRun() {
    }

    static VendorServer startServer(Path data) throws IOException {
        // Port 0 is passed and the port the server actually uses is read back through port() for
        // the proxy setting.
        VendorServer server = new VendorServer(data, 0);
        // These system properties route every HttpURLConnection request for an http URL in this
        // JVM through the local server, and they stay set after the test.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    /** A copy of the shipped server data, with this product record for app 100 (null: none). */
    static Path data(String record) throws IOException {
        // Every call makes a new temporary folder, so one test's record can't leak into another.
        Path data = Files.createTempDirectory("vendor-data");
        Files.createDirectories(data.resolve("product"));
        Files.createDirectories(data.resolve("packs"));
        Files.copy(Paths.get(PACK), data.resolve("packs/100-Android-2-all.zip"));
        // With null, no product/100.json is written at all, so the server has no record for app
        // 100.
        if (record != null) {
            Files.writeString(data.resolve("product/100.json"), record);
        }
        return data;
    }

    /**
     * Builds the JSON that ProductVersionVo reads, with its five keys, and puts the strings in
     * unescaped. The arguments come in a different order from the fields: record(0, 2, 3, "p")
     * gives packVersion 3, binaryVersion 2 and forceUpgrade 0.
     */
    static String record(int forceUpgrade, int binaryVersion, int packVersion, String packUrl) {
        return "{\"packUrl\": \"" + packUrl + "\", \"packVersion\": " + packVersion + ", \"binaryVersion\": "
                + binaryVersion + ", \"forceUpgrade\": " + forceUpgrade + ", \"storeUrl\": \"" + STORE + "\"}";
    }

    /** A controller for MainActivity on a device whose external storage is mounted. */
    static ActivityController<MainActivity> app() {
        // Set before the activity is built, so the mounted state is already in place when setup
        // runs onCreate.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Robolectric.buildActivity(MainActivity.class);
    }

    /** Launches the app and lets it run until its page has loaded. */
    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> app = app().setup();
        // setup runs create, start and resume, but the page may load only later, so this waits
        // until the WebView reports a loaded URL.
        runUntil(() -> shadowOf(app.get().appView).getLastLoadedUrl() != null);
        return app;
    }

    /** Lets the app's threads and main looper run until the condition holds (10 s at most). */
    static boolean runUntil(BooleanSupplier condition) {
        // 10,000 ms is the deadline. The result is returned rather than asserted, so callers
        // decide whether a timeout fails the test.
        return run(10000, condition);
    }

    static boolean run(long millis, BooleanSupplier condition) {
        // Each round first runs the work posted to the main looper, then checks the condition,
        // then sleeps 20 ms so worker threads can move on. Hitting the deadline returns false.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /** The dialog on screen, if any, that shows this message. */
    static AlertDialog dialog(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getMessage returns a CharSequence, so String.valueOf compares it by its text; a
            // dialog without a message becomes "null" and matches no real message.
            if (dialog.isShowing() && dialog instanceof AlertDialog
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    static String installed(String version) {
        // Example: version "2" gives APP_PATH followed by
        // "/com.taltevel.appon.a100/2/m/index-phonegap.html".
        return FileUtil.APP_PATH + "/com.taltevel.appon.a100/" + version + "/m/index-phonegap.html";
    }

    /** What the screen shows: the page loaded, the startup image, the dialogs and the last toast. */
    static String screen(MainActivity activity) {
        StringBuilder out = new StringBuilder();
        out.append("page loaded: ").append(shadowOf(activity.appView).getLastLoadedUrl()).append('\n');
        // A missing view and a hidden view both read as hidden, so the report never throws while
        // the layout changes.
        View startup = activity.findViewById(R.id.startupLayout);
        out.append("startup image: ").append(startup != null && startup.isShown() ? "shown" : "hidden").append('\n');
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                AlertDialog alert = (AlertDialog) dialog;
                out.append("dialog: \"").append(shadowOf(alert).getTitle()).append("\" \"")
                        .append(shadowOf(alert).getMessage()).append("\" buttons:");
                // Lists only the positive and negative buttons, and only those visible, so empty
                // button slots don't show up in the report.
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                    Button button = alert.getButton(which);
                    if (button != null && button.getVisibility() == View.VISIBLE) {
                        out.append(" [").append(button.getText()).append(']');
                    }
                }
                out.append('\n');
            }
        }
        // Reports only the text of the most recent toast, not every toast shown.
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }
}
