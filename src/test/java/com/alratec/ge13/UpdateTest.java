package com.alratec.ge13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.taltevel.frame.data.SharedPreferenceSetting;
import com.taltevel.frame.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The update check against the vendor server replacement, and the pack download. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTest {
    private static final String CHECK = "GET /product/checkUpdate.action";
    private static final String CONFIRM = "New content is available. Download it now?";
    private static final String PACK_URL = "packs/100-Android-2-all.zip";
    private MainActivity launchWith(String record) throws IOException {
        serve(record);
        return AppRun.launch().get();
    }

    private AlertDialog await(String message) {
        assertTrue(message, AppRun.runUntil(() -> AppRun.dialog(message) != null));
        return AppRun.dialog(message);
    }

    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        AppRun.runUntil(() -> true);
    }

    /** Answers the next request, which comes through the proxy settings, with this head and body, then closes. */
    private static void answerOnce(String head, byte[] body) throws IOException {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        new Thread(() -> {
            try (ServerSocket listener = socket; Socket client = listener.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                while (!request.readLine().isEmpty()) {
                }
                client.getOutputStream().write(head.getBytes(StandardCharsets.ISO_8859_1));
                client.getOutputStream().write(body);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }).start();
    }

    @Test
    public void newerPackIsDownloadedAndOpened() throws Exception {
        MainActivity activity = launchWith(AppRun.record(0, 1, 2, PACK_URL));
        await(CONFIRM).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("Downloading the new version", String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
        // The pack is unpacked off the main thread: its page is there before the main looper runs again.
        for (int i = 0; i < 500 && !new File(AppRun.installed("m2")).isFile(); i++) {
            Thread.sleep(20);
        }
        assertTrue(new File(AppRun.installed("m2")).isFile());

        assertTrue(AppRun.runUntil(() -> SharedPreferenceSetting.getPhoneCurrentVersion(activity, "1").endsWith("m2")));
        assertEquals("file://" + AppRun.installed("m2"), shadowOf(activity.appView).getLastLoadedUrl());
        assertTrue(new File(AppRun.installed("m2")).isFile());
        assertFalse(new File(AppRun.installed("m1")).exists());
        assertFalse(new File(AppRun.installed("m2").replace("m/index-phonegap.html", "100-Android-2-all.zip")).exists());
        assertEquals(2, SharedPreferenceSetting.getPhonePackVersion(activity, "1"));
        assertTrue(System.currentTimeMillis() - SharedPreferenceSetting.getLastCheckTime(activity, "1") < 60000);
    }

    @Test
    public void brokenDownloadIsResumed() throws IOException {
        MainActivity activity = launchWith(AppRun.record(0, 1, 2, PACK_URL));
        byte[] pack = Files.readAllBytes(Paths.get(AppRun.PACK));
        File tmp = new File(FileUtil.APP_PATH + "/com.taltevel.appon.a100/m2/100-Android-2-all.zip.tmp");
        tmp.getParentFile().mkdirs();
        Files.write(tmp.toPath(), Arrays.copyOf(pack, pack.length / 2));

        click(await(CONFIRM), AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppRun.runUntil(() -> new File(AppRun.installed("m2")).isFile()));
        assertEquals(2, SharedPreferenceSetting.getPhonePackVersion(activity, "1"));
    }

    @Test
    public void packCutShortFailsAndPackWithoutLengthIsOpened() throws IOException {
        MainActivity activity = launchWith(AppRun.record(0, 1, 2, PACK_URL));
        byte[] pack = Files.readAllBytes(Paths.get(AppRun.PACK));
        AlertDialog confirm = await(CONFIRM);
        answerOnce("HTTP/1.1 200 OK\r\nContent-Length: " + pack.length + "\r\n\r\n", Arrays.copyOf(pack, pack.length / 2));
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        await("The download failed.\n .The update will be tried again at the next launch.");
        assertEquals("file://" + AppRun.installed("m1"), shadowOf(activity.appView).getLastLoadedUrl());

        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        MainActivity again = AppRun.launch().get();
        confirm = await(CONFIRM);
        answerOnce("HTTP/1.0 200 OK\r\n\r\n", pack);
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppRun.runUntil(() -> SharedPreferenceSetting.getPhoneCurrentVersion(again, "1").endsWith("m2")));
        assertTrue(new File(AppRun.installed("m2")).isFile());
        assertEquals("", SharedPreferenceSetting.getFailedPhoneLastestVersion(again, "1"));
    }

    @Test
    public void failedDownloadShowsTheErrorAndNotesTheVersion() throws IOException {
        MainActivity activity = launchWith(AppRun.record(0, 1, 2, "packs/missing.zip"));
        click(await(CONFIRM), AlertDialog.BUTTON_POSITIVE);

        await("The network connection was interrupted.\n .The update will be tried again at the next launch.");
        assertEquals("com.taltevel.appon.a100/m2", SharedPreferenceSetting.getFailedPhoneLastestVersion(activity, "1"));
        assertEquals(1, SharedPreferenceSetting.getPhonePackVersion(activity, "1"));
        assertEquals("file://" + AppRun.installed("m1"), shadowOf(activity.appView).getLastLoadedUrl());
    }

    @Test
    public void cancelledDownloadDoesNotCallBack() throws IOException {
        MainActivity activity = launchWith(AppRun.record(0, 1, 2, PACK_URL));
        AlertDialog confirm = await(CONFIRM);
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(stalled.getLocalPort()));
            click(confirm, AlertDialog.BUTTON_POSITIVE);
            AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
            click(progress, AlertDialog.BUTTON_POSITIVE);
            assertFalse(progress.isShowing());
            stalled.accept().close();
        }
        AppRun.run(500, () -> false);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()));
        assertEquals("com.taltevel.appon.a100/m2", SharedPreferenceSetting.getFailedPhoneLastestVersion(activity, "1"));
        assertEquals(1, SharedPreferenceSetting.getPhonePackVersion(activity, "1"));
    }

    @Test
    public void forceUpgradeOpensTheStoreOrCloses() throws IOException {
        MainActivity activity = launchWith(AppRun.record(1, 1, 1, PACK_URL));
        click(await("This version is no longer supported. Please upgrade the app to go on."), AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(AppRun.STORE, store.getDataString());
        assertTrue(activity.isFinishing());

        MainActivity again = AppRun.launch().get();
        click(await("This version is no longer supported. Please upgrade the app to go on."), AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(again.isFinishing());
    }

    @Test
    public void newBinaryOffersTheStoreOrGoesOnToThePack() throws IOException {
        MainActivity activity = launchWith(AppRun.record(0, 2, 2, PACK_URL));
        String offer = "A new version of the app is available. Upgrade now?";
        click(await(offer), AlertDialog.BUTTON_POSITIVE);
        assertEquals(AppRun.STORE, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());

        MainActivity again = AppRun.launch().get();
        click(await(offer), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(again.isFinishing());
        assertEquals(2, SharedPreferenceSetting.getPhoneBinaryVersion(again, "1"));
        assertNotNull(await(CONFIRM));
    }

    @Test
    public void currentAppSavesTheVersions() throws IOException {
        MainActivity activity = launchWith(AppRun.record(0, 1, 1, PACK_URL));
        assertTrue(AppRun.runUntil(() -> SharedPreferenceSetting.getPhoneBinaryVersion(activity, "1") == 1));
        assertEquals(1, SharedPreferenceSetting.getPhonePackVersion(activity, "1"));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()));
    }

    @Test
    public void unknownAppOrBrokenAnswerLeavesTheAppAsItIs() throws IOException {
        for (String record : new String[] {null, "{\"packUrl\": "}) {
            MainActivity activity = launchWith(record);
            assertTrue(AppRun.runUntil(() -> server.requests().contains(CHECK)));
            AppRun.run(300, () -> false);
            assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()));
            assertEquals(0, SharedPreferenceSetting.getPhoneBinaryVersion(activity, "1"));
            server.stop();
        }
        serve(null);
    }

    @Test
    public void restartChecksAgainOnlyAfterAnHour() throws IOException {
        ActivityController<MainActivity> app = AppRun.app();
        serveCurrent();
        app.setup();
        assertTrue(AppRun.runUntil(() -> server.requests().contains(CHECK)));
        server.requests().clear();

        SharedPreferenceSetting.setLastCheck(app.get(), System.currentTimeMillis() - 60000, "1");
        app.stop().restart();
        AppRun.run(300, () -> false);
        assertFalse(server.requests().contains(CHECK));

        SharedPreferenceSetting.setLastCheck(app.get(), System.currentTimeMillis() - 2 * 3600 * 1000, "1");
        app.stop().restart();
        assertTrue(AppRun.runUntil(() -> server.requests().contains(CHECK)));
    }
}
