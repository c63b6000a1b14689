package com.alratec.ge13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.taltevel.frame.data.SharedPreferenceSetting;
import com.taltevel.frame.data.mo.WebVersionVo;
import com.taltevel.frame.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;

/** Installing and opening the bundled web app, and reading a version file. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest extends AppTest {
    @Before
    public void setUp() throws IOException {
        serveCurrent();
    }

    @Test
    public void firstLaunchInstallsTheBundledPack() throws IOException {
        File stale = new File(FileUtil.APP_PATH + "/com.taltevel.appon.a100/m9/index.html");
        stale.getParentFile().mkdirs();
        assertTrue(stale.createNewFile());

        MainActivity activity = AppRun.app().setup().get();
        Dialog initializing = ShadowDialog.getShownDialogs().get(0);
        assertEquals("Initializing, please wait…", String.valueOf(((ShadowProgressDialog) shadowOf(initializing)).getMessage()));

        assertTrue(AppRun.runUntil(() -> !initializing.isShowing()));
        assertEquals("file://" + AppRun.installed("m1"), shadowOf(activity.appView).getLastLoadedUrl());
        assertTrue(new File(AppRun.installed("m1")).isFile());
        assertFalse(stale.exists());
        assertTrue(activity.findViewById(R.id.startupLayout).isShown());
        assertEquals(100, SharedPreferenceSetting.getAppId(activity, "1"));
        assertEquals(1, SharedPreferenceSetting.getPhonePackVersion(activity, "1"));
        assertEquals("com.taltevel.appon.a100/m1", SharedPreferenceSetting.getPhoneCurrentVersion(activity, "1"));
    }

    @Test
    public void laterLaunchOpensTheInstalledVersionOrReinstalls() throws IOException {
        AppRun.launch().pause().stop().destroy();
        File page = new File(AppRun.installed("m1"));
        long installedAt = page.lastModified() - 5000;
        assertTrue(page.setLastModified(installedAt));

        ActivityController<MainActivity> later = AppRun.app().setup();
        assertEquals("file://" + AppRun.installed("m1"), shadowOf(later.get().appView).getLastLoadedUrl());
        assertEquals(installedAt, page.lastModified());
        later.pause().stop().destroy();

        FileUtil.delFile(page.getPath());
        MainActivity reinstalled = AppRun.launch().get();
        assertTrue(page.isFile());
        assertEquals("file://" + AppRun.installed("m1"), shadowOf(reinstalled.appView).getLastLoadedUrl());
    }

    @Test
    public void noNetworkAtStartShowsTheNotification() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setDefaultNetworkActive(false);
        AppRun.launch();

        String message = "No network connection. Please check your network settings.";
        AlertDialog alert = AppRun.dialog(message);
        assertNotNull(alert);
        assertEquals("Notification", String.valueOf(shadowOf(alert).getTitle()));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.runUntil(() -> !alert.isShowing()));
    }

    @Test
    public void parseReadsAVersionFile() {
        MainActivity activity = AppRun.launch().get();
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Version>\n  <ProductVersion>3</ProductVersion>\n"
                + "  <AppId>100</AppId>\n  <Server>http://app.vendor.example/</Server>\n  <CheckingList>\n"
                + "    <File>\n      <key>m/index.html</key>\n      <version>4</version>\n    </File>\n"
                + "    <File><key>m/app.js</key><version>5</version></File>\n  </CheckingList>\n</Version>\n";

        WebVersionVo vo = activity.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals(Integer.valueOf(3), vo.getProductVersion());
        assertEquals(Integer.valueOf(100), vo.getAppId());
        assertEquals("http://app.vendor.example/", vo.getServer());
        assertEquals(2, vo.getCheckingList().size());
        assertEquals("m/index.html", vo.getCheckingList().get(0).getKey());
        assertEquals(Integer.valueOf(4), vo.getCheckingList().get(0).getVersion());
        assertEquals("m/app.js", vo.getCheckingList().get(1).getKey());
        assertEquals(Integer.valueOf(5), vo.getCheckingList().get(1).getVersion());
        assertEquals(3, activity.getSharedPreferences("apponSetting", 0).getInt("PhoneForceUpgrade1", 0));
    }
}
