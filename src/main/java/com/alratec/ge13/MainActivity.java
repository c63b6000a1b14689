/*
 * Hosts a Cordova web app whose pages live in versioned folders on storage, unpacking a bundled
 * archive on first run and switching to newer packages fetched from a server. Startup reads the
 * pack key from the asset name, then either unpacks the archive on a worker thread or loads the
 * current folder's index page. After that, an update check runs at most once an hour. Server
 * replies and download results arrive through callback(), and every UI change is routed to the
 * main-thread handler. Preferences keyed by prefrenceKey track the previous, current, latest and
 * failed folders, and the code below both reads and rewrites them. The activity also registers for
 * push messages, follows a plugin-loaded broadcast to hide the splash overlay, and opens web links
 * in an in-app dialog.
 */
package com.alratec.ge13;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.taltevel.activity.AppStatusServices;
import com.taltevel.activity.CommonUtilities;
import com.taltevel.frame.data.SharedPreferenceSetting;
import com.taltevel.frame.data.constant.Constant;
import com.taltevel.frame.data.mo.FileVo;
import com.taltevel.frame.data.mo.PluginVersionVo;
import com.taltevel.frame.data.mo.ProductVersionVo;
import com.taltevel.frame.data.mo.WebVersionVo;
import com.taltevel.frame.net.CallbackListener;
import com.taltevel.frame.net.DataProcessor;
import com.taltevel.frame.util.FileUtil;
import com.taltevel.frame.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.cordova.DroidGap;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MainActivity extends DroidGap implements CallbackListener {
    /**
     * Handler message codes and showDialog ids are two separate numbering spaces. A value of 1
     * therefore means close-loading to the handler but the loading dialog to onCreateDialog. The
     * force and optional upgrade codes are deliberately equal in both spaces.
     */
    private static final int CLOSE_LOADING_HANDLE = 1;        //关闭加载提示框
    private static final int CHANGE_UI_HANDLE = 2;
    private static final int QUIT_SYSTEM_DIALOG = 3;          //退出系统对话框标识
    private static final int INITIALIZE_DIALOG = 4;           //初始化对话框标识
    private static final int FORCE_UPGRADE_DIALOG = 5;        //强制更新对话框
    private static final int CHOOSE_UPGRADE_DIALOG = 6; //	如下更新对话框
    private static final int FORCE_UPGRADE_HANDLE = 5;        //强制更新的标识
    private static final int CHOOSE_UPGRADE_HANDLE = 6;//如下更新 标识
    private static final int DOWNLOAD_PROGRESS_HANDLE = 7;    //下载标识
    private static final int UPDATE_REUNZIP = 8;
    private static final int DOWNLOAD_ERROR_HANDLE = 9;
    private static final int DOWNLOAD_SUCCESS_HANDLE = 10;
    private static final int DOWNLOAD_PROGRESS_INIT = 11;
    private static final int NETWORD_STATUS = 12;
    /**
     * Ids below are consumed only by onCreateDialog, except DOWNLOAD_VERSION_HANDLE and
     * COPY_COMPLETE_HANDLE, which are handler codes that reuse dialog numbers 3 and 4.
     */
    private static final int LOADING_DIALOG = 1;             //加载提示框标识
    private static final int DOWNLOAD_DIALOG = 2;
    private static final int DOWNLOAD_VERSION_HANDLE = 3;    //下载标识
    private static final int COPY_COMPLETE_HANDLE = 4;       //拷贝完毕标识
    private static final int CONFIRMUPDATE = 13;
    private static final int CONFIRMEDRUNBYNOW = 14;
    /**
     * Holds the last progress value reported by the downloader. The progress handler compares each
     * new report against it to decide whether to advance the bar.
     */
    private int incrementProgress = 0;
    protected float ORIG_APP_W = 480;
    protected float ORIG_APP_H = 800;
    private Vector<PluginVersionVo> pluginsUpgrades = new Vector<PluginVersionVo>();  //update应用更新所包含的插件新版本列表
    private AbsoluteLayout startupLayout;
    private LinearLayout webviewLayout;
    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;
    private ProgressDialog increProgress;
    private ProgressDialog myProgressDialog;
    /**
     * Parsed from the bundled archive name in getAppVersion and written to preferences on first
     * unpack. upgradeCheck reads the stored value, not this field.
     */
    private int appId;
    /**
     * Assigned in getAppVersion before anything else in onCreate. Every preference read and write
     * below passes it, so all settings are scoped to the bundled pack number.
     */
    private String prefrenceKey;                //存储偏好设置的key值
    /**
     * Latest product info from the server, set on an "update" reply. The upgrade dialogs, download
     * start and post-download steps read it, so those paths assume an update reply has arrived
     * first.
     */
    private ProductVersionVo pvo;
    /**
     * Holds the folder a download is writing into, set when the download starts. On error, cancel
     * or stop it is saved as the failed folder so the next attempt can clean it up.
     */
    private String failedLastestVersion;        //下载失败的lastestName值
    /**
     * Default asset name, replaced in getAppVersion by any "web/" asset whose name contains
     * "-all.zip". If several match, the last one listed wins.
     */
    String acessfileName = "m.zip";
    /**
     * Held so onDestroy can cancel a server registration still in flight. onPostExecute clears it
     * once the task finishes.
     */
    AsyncTask<Void, Void, Void> mRegisterTask;
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers the splash drawable with the Cordova parent activity. It must be set before
        // any loadUrl call.
        super.setIntegerProperty("splashscreen", R.drawable.bootupappx);
        // Stored in a static field so other push and server helpers can read the device id without
        // a Context.
        CommonUtilities.DeviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        System.out.println("call onCreate..............");
        // Must run first because prefrenceKey, which every preference call below depends on, is
        // set here.
        this.getAppVersion();

        // A missing complete-copy flag means the bundled archive has never been unpacked for this
        // pack key. The archive is then unpacked before anything is shown.
        if (!SharedPreferenceSetting.getPhoneCompleteCopy(this, prefrenceKey)) {
            super.setContentView(R.layout.main);
            initUI();
        } else {
            System.out.println("start onCreate..............");
            SharedPreferences setting = getSharedPreferences("apponSetting", 0);
            SharedPreferenceSetting.getInstance(setting);
            String lastestName = SharedPreferenceSetting.getPhoneLastestVersion(this, prefrenceKey);
            System.out.println("lastestName:" + lastestName + "  currentName:" + SharedPreferenceSetting.getPhoneCurrentVersion(this, prefrenceKey));
            // Promotes the latest downloaded folder to current, so a package fetched during the
            // previous session goes live on this cold start. For example, latest "pkg/m8" and
            // current "pkg/m7" make "pkg/m8" current.
            SharedPreferenceSetting.setPhoneCurrentVersion(this, lastestName, prefrenceKey);
            String fileName = SharedPreferenceSetting.getPhoneCurrentVersion(this, prefrenceKey);
            // External storage is used when mounted, otherwise a fixed internal files directory.
            // The same test picks the path in every load, unzip and reload below.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File loadfile = new File(FileUtil.APP_PATH + "/" + fileName + "/m/index-phonegap.html");
                if (loadfile.exists()) {
                    access();
                } else {
                    super.setContentView(R.layout.main);
                    initUI();
                }
            } else {
                // If the expected index page is missing from the current folder, the code falls
                // back to a full re-unpack of the bundled archive.
                File loadfile = new File("/data/data/com.taltevel.appon.a100/files/" + fileName + "/m/index-phonegap.html");
                if (loadfile.exists()) {
                    access();
                } else {
                    super.setContentView(R.layout.main);
                    initUI();
                }
            }
        }

        System.out.println(getPackageName());
        // The plugin-loaded broadcast is what hides the splash overlay. The receiver is removed in
        // onDestroy.
        IntentFilter intentFilter = new IntentFilter("com.taltevel.plugin.apponplugin.didload");
        registerReceiver(pluginReceiver, intentFilter);

        // This only warns the user; startup continues offline with the local pages.
        if (!this.checkNetWork(this)) {
            handler.sendEmptyMessage(NETWORD_STATUS);
        }
        // The status service lives as long as this activity; onDestroy stops it.
        Intent startService = new Intent(this, AppStatusServices.class);
        this.startService(startService);

        checkPushSetting();
    }

    private void initUI() {
        // Wipes stored preferences so the unpack in initData starts from a clean state. Previous,
        // current and failed folder names are lost with them.
        SharedPreferenceSetting.clearData(this);
        this.showDialog(INITIALIZE_DIALOG);
        // The unpack runs off the main thread so the initialize dialog can be shown. initData
        // reports back through the handler, which then calls access on the main thread.
        new Thread() {
            @Override
            public void run() {
                // 把安装包中的压缩文件拷贝到sd卡
                initData();
            }
        }.start();
    }

    /**
     * Reacts to the plugin-loaded broadcast by hiding the splash layout. It is registered in
     * onCreate and nulled after unregistering in onDestroy.
     */
    BroadcastReceiver pluginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("MainActivity", " ------------------------ broadcastReceiver --------------------------- ");
            // CHANGE_UI_HANDLE uses startupLayout, which is assigned only in access(). This path
            // therefore relies on access having already run.
            handler.sendEmptyMessage(CHANGE_UI_HANDLE);
        }
    };
    // Push web service begin
    private void checkPushSetting() {
        // Make sure the calling Activity set those values

        checkNotNull(ServerUtilities.SERVER_URL, "SERVER_URL");
        checkNotNull("YOUR_GCM_SENDER_ID", "SENDER_ID");
        // Make sure the device has the proper dependencies.
        try {
            // GCMRegistrar.checkDevice throws UnsupportedOperationException when the device cannot
            // receive push. The exception is caught so the activity keeps running and only shows a
            // toast.
            GCMRegistrar.checkDevice(this);
        } catch (UnsupportedOperationException uoe){
            Log.e(TAG, "uoe:" + uoe.getMessage());
            String message = getResources().getString(R.string.check_push_setting_content);
            System.out.println("message:"+message);
            Toast toast = Toast.makeText(this, message,
                    Toast.LENGTH_LONG);
            toast.show();
        }

        // Make sure the manifest was properly set - comment out this line
        // while developing the app, then uncomment it when it's ready.
        GCMRegistrar.checkManifest(this);
        // Registered after the manifest check and unregistered in onDestroy. That call is
        // unconditional there, so this registration must have happened.
        registerReceiver(mHandleMessageReceiver,
                new IntentFilter("com.taltevel.frame.push.DISPLAY_MESSAGE"));

        // An empty id means no push registration is stored on the device yet, so registration is
        // started. Otherwise the id is sent to the app server.
        final String regId = GCMRegistrar.getRegistrationId(this);
        if (regId.equals("")) {
            // Automatically registers application on startup.
            GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
        } else {
            // Device is already registered on GCM, check server.
            if (GCMRegistrar.isRegisteredOnServer(this)) {
                // When the library already reports server registration, the id is still sent again
                // on a plain thread. That thread is not tracked and cannot be cancelled.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ServerUtilities.register(getApplicationContext(), regId);
                    }
                }).start();
            } else {
                // The activity is captured as a Context for use inside the background task.
                final Context activity = this;
                // Try to register again, but not on the UI thread.
                // It's also necessary to cancel the task in onDestroy().
                mRegisterTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Register on our server
                        ServerUtilities.register(activity, regId);
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void result) {
                        // Clearing the field marks the task as finished, so onDestroy skips
                        // cancelling it.
                        mRegisterTask = null;
                    }

                };
                // The three nulls fill the Void varargs; doInBackground ignores them.
                mRegisterTask.execute(null, null, null);
            }
        }
    }
    /**
     * Checks whether the given reference is not null
     */
    private void checkNotNull(Object reference, String name) {
        // Throws with a localized message naming the missing setting, which aborts onCreate for a
        // null configuration value.
        if (reference == null) {
            throw new NullPointerException(getString(R.string.error_config, name));
        }
    }

    /**
     * Loads a folder's index page with the same storage choice as access, without any layout or
     * preference changes.
     */
    private void reloadData(String fileName) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            super.loadUrl("file://" + FileUtil.APP_PATH + "/" + fileName + "/m/index-phonegap.html");
        } else {
            super.loadUrl("file:///data/data/com.taltevel.appon.a100/files/" + fileName + "/m/index-phonegap.html");
        }
    }

    /**
     * Makes the current folder's index page the live UI. It publishes version flags to Constant,
     * ensures the storage root exists, loads the page, moves the Cordova root into this layout,
     * marks the app as launched and starts an update check. It always runs on the main thread:
     * directly from onCreate, from COPY_COMPLETE_HANDLE or from onActivityResult.
     */
    private void access() {
        SharedPreferences setting = getSharedPreferences("apponSetting", 0);
        SharedPreferenceSetting.getInstance(setting);
        String fileName = SharedPreferenceSetting.getPhoneCurrentVersion(this, prefrenceKey);
        // These statics are read by other code, such as plugins, to learn the active folder and
        // whether this is the first launch of a newly unpacked package.
        Constant.currentVersion = fileName;
        // Read before setisFirstTime("No") below, so Constant keeps the value from before this
        // launch. It is "Yes" right after an unpack.
        Constant.isFirstTime = SharedPreferenceSetting.getIsFirstTime(this, prefrenceKey);
        Constant.bolZoomImage = true;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // The .nomedia marker keeps Android's media scanner out of the app folder. Failures
            // are ignored and loading continues.
            try {
                File path = new File(FileUtil.APP_PATH);
                path.mkdirs();
                File nomedia = new File(FileUtil.APP_PATH + "/.nomedia");
                nomedia.createNewFile();
            } catch (Exception e) {

            }
            super.loadUrl("file://" + FileUtil.APP_PATH + "/" + fileName + "/m/index-phonegap.html");
        } else {
            try {
                File path = new File("/data/data/com.taltevel.appon.a100/files");
                path.mkdirs();
                File nomedia = new File("/data/data/com.taltevel.appon.a100/files/.nomedia");
                nomedia.createNewFile();
            } catch (Exception e) {
            }
            super.loadUrl("file:///data/data/com.taltevel.appon.a100/files/" + fileName + "/m/index-phonegap.html");
        }
        // root and appView come from the Cordova parent and are used only after loadUrl above. The
        // root container is placed inside webviewLayout, and the startup overlay stays above it
        // until the plugin broadcast hides it.
        super.setContentView(R.layout.main);
        startupLayout = (AbsoluteLayout) this.findViewById(R.id.startupLayout);
        webviewLayout = (LinearLayout) this.findViewById(R.id.webviewLayout);
        webviewLayout.addView(this.root);
        // Appends a suffix to the web view's user agent so page scripts can tell they run inside
        // this Android shell.
        appView.getSettings().setUserAgentString(appView.getSettings().getUserAgentString() + "-android-phone-appon");
        appView.getSettings().setAppCacheEnabled(false);
        appView.setVerticalScrollBarEnabled(false);
        appView.setHorizontalScrollBarEnabled(false);
        appView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Clears the first-time flag once the page has loaded, so the next launch of the same
        // folder reports "No".
        setisFirstTime("No");
        // The return value is ignored; any server reply arrives later through callback.
        upgradeCheck();
        // Dismisses the initialize dialog shown during unpack; this has no effect on the
        // direct-load path where none exists.
        handler.sendEmptyMessage(CLOSE_LOADING_HANDLE);
    }

    /**
     * 主线程消息处理
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message is handled on the main thread. Worker threads and download callbacks
            // only post codes here instead of touching views.
            switch (msg.what) {
                case CLOSE_LOADING_HANDLE:
                    // progressDialog holds whichever of the loading or initialize dialogs was
                    // created last.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    break;
                case DOWNLOAD_VERSION_HANDLE:
                    // Asks the user whether to download the newer package; the CONFIRMUPDATE
                    // dialog starts the download.
                    showDialog(CONFIRMUPDATE);
                    break;
                case COPY_COMPLETE_HANDLE:
                    // The unpack finished in initData, so the new current folder is loaded.
                    access();
                    break;
                case FORCE_UPGRADE_HANDLE:
                    showDialog(FORCE_UPGRADE_DIALOG);
                    break;
                case CHOOSE_UPGRADE_HANDLE:
                    showDialog(CHOOSE_UPGRADE_DIALOG);
                    break;
                case DOWNLOAD_PROGRESS_HANDLE:
                    // The bar advances by one step each time the reported value changes, whatever
                    // the size of the change. Starting from 0, reports 5, 5, 6 move the bar by
                    // two, and a maximum of 100 is reached only if 100 distinct values are
                    // reported.
                    if (increProgress != null) {
                        if (incrementProgress != msg.arg1) {
                            incrementProgress = msg.arg1;
                            increProgress.incrementProgressBy(1);
                        }
                    }
                    break;
                case UPDATE_REUNZIP:
                    // Resets preferences and re-runs the full unpack. Unlike initUI, initData runs
                    // here on the main thread, so the UI blocks until extraction ends.
                    SharedPreferences setting = getSharedPreferences("apponSetting", 0);
                    SharedPreferenceSetting.getInstance(setting);
                    SharedPreferenceSetting.clearData(MainActivity.this);
                    showDialog(INITIALIZE_DIALOG);
                    System.out.println("can not find the html file3..................");
                    initData();
                    break;
                case DOWNLOAD_ERROR_HANDLE:
                    // Shows the failure alert, then does the failed-folder bookkeeping below as
                    // soon as the alert is on screen, without waiting for the button.
                    String alertMsg = MainActivity.this.getResources().getString(
                            R.string.alert_next_launch);
                    String alertTitle = MainActivity.this.getResources().getString(
                            R.string.alert_failed_title);
                    String onBtn = MainActivity.this.getResources().getString(
                            R.string.btn_ok);
                    AlertDialog.Builder alert = new AlertDialog.Builder(
                            MainActivity.this);
                    alert.setTitle(alertTitle);
                    alert.setMessage(FileUtil.networkError + "\n ." + alertMsg);
                    alert.setPositiveButton(onBtn,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The file name is taken after the first slash of the package
                                    // URL. For "pkg/a.zip" it is "a.zip", but "x/y/a.zip" gives
                                    // "y/a.zip", whereas the download code cuts at the last slash.
                                    int site = pvo.getPackUrl().indexOf("/");
                                    String fileName = pvo.getPackUrl().substring(site + 1);
                                    try {
                                        FileUtil.delFile(FileUtil.APP_PATH + "/" + fileName);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    dialog.dismiss();
                                }
                            });
                    alert.create();
                    alert.show();

                    SharedPreferences setting2 = getSharedPreferences("apponSetting", 0);
                    SharedPreferenceSetting.getInstance(setting2);
                    // Any older failed folder is deleted unless it is the one just attempted. The
                    // attempted folder is then recorded as failed. For example, stored "pkg/m7"
                    // and attempt "pkg/m8" delete m7 and store m8.
                    String failedVersion = SharedPreferenceSetting.getFailedPhoneLastestVersion(MainActivity.this, prefrenceKey);
                    if (failedVersion != null && !"".equals(failedVersion)) {
                        if (!failedVersion.equals(failedLastestVersion)) {
                            try {
                                FileUtil.delFilePath(FileUtil.APP_PATH + "/" + failedVersion);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    SharedPreferenceSetting.setFailedPhoneLastestVersion(MainActivity.this, failedLastestVersion, prefrenceKey);
                    break;
                case DOWNLOAD_SUCCESS_HANDLE:
                    // The dialog can already be gone after onStop, so it is dismissed only when it
                    // is still showing.
                    if (increProgress != null) {
                        if (increProgress.isShowing()) {
                            increProgress.dismiss();
                        }
                    }
                    // unzipNewData has already run inside callback, so the latest folder exists
                    // when it is loaded here.
                    LoadingNewData();
                    long currentTime = System.currentTimeMillis();
                    // The last-check time is stamped only on a successful download. Declined or
                    // failed updates are checked again after an hour.
                    SharedPreferenceSetting.setLastCheck(MainActivity.this, currentTime, prefrenceKey);
                    // Clearing the failed entry means the next failure has no older folder to
                    // delete.
                    SharedPreferenceSetting.setFailedPhoneLastestVersion(MainActivity.this, "", prefrenceKey);
                    break;
                case DOWNLOAD_PROGRESS_INIT:
                    // Unlike the progress handler, this sets the bar to the reported value
                    // directly and rebases the change detector on it.
                    if (increProgress != null) {
                        incrementProgress = msg.arg1;
                        Log.v("incrementProgress", "" + incrementProgress);
                        increProgress.setProgress(incrementProgress);
                    }
                    break;
                case CHANGE_UI_HANDLE:
                    System.out.println("gone the bootup image........");
                    // Hides the splash overlay so the web content below becomes visible.
                    root.invalidate();
                    startupLayout.setVisibility(View.GONE);
                    break;
                case NETWORD_STATUS:
                    // Informational only; dismissing it changes no state.
                    String notiTitle = getResources().getString(R.string.alert_notifiction_title);
                    AlertDialog.Builder netWorkalert = new AlertDialog.Builder(MainActivity.this);
                    netWorkalert.setTitle(notiTitle);
                    netWorkalert.setMessage(R.string.alert_notification_content);
                    netWorkalert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    netWorkalert.create();
                    netWorkalert.show();
                    break;
            }
        }
    };

    /**
     * Returns true as soon as any network reports CONNECTED; a null array or no connected entry
     * gives false.
     */
    private boolean checkNetWork(Activity act) {
        boolean checkInfo = false;
        ConnectivityManager manager = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info = manager.getAllNetworkInfo();
        if (info != null) {
            for (int i = 0; i < info.length; i++) {
                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
            return checkInfo;
        }
        return checkInfo;
    }

    @Override
    public void onBackPressed() {
        // Back never goes straight to the system; the quit dialog decides whether to finish.
        showDialog(QUIT_SYSTEM_DIALOG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a result whose request code and result code are both 1 reloads the current folder.
        // Other results pass straight to Cordova.
        if (requestCode == 1 && resultCode == 1) {
            System.out.println("on activity result...........................");
            access();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean validateEmail(String email) {
        return email.matches("[a-zA-Z0-9_\\-]{1,}@[a-zA-Z0-9_\\-]{1,}\\.[a-zA-Z0-9_\\-.]{1,}");
    }


    /**
     * 覆盖了父类的startActivityForResult方法，
     * 用来处理startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + "")))效果。
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The branches below split intents. A view intent whose data starts with "mailto:" or is a
        // bare email address goes straight to the system. A view intent with an http URL, other
        // than one excluded prefix, opens in an in-app browser dialog. Any other view intent sets
        // Constant.isEBP before being passed on. Because && binds tighter than ||, the email test
        // applies only when the data does not start with "mailto:".
        Log.e(TAG, "startActivityForResult:intent:action:" + intent.getAction() + "  data:" + intent.getDataString() + "   requestCode:" + requestCode);
        // Handle the email intent specially
        if (intent == null || intent.getAction() == null || !intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW)
                || !intent.getDataString().startsWith("mailto:") && !validateEmail(intent.getDataString())) {

            // Handle the url intent specially
            if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW)
                    && intent.getDataString().startsWith("http") && !intent.getDataString().startsWith("http://www.youtube.com")) {
                // The cancelable spinner covers the page load. The browser dialog appears only
                // when the first page finishes, and requestCode is never delivered for this
                // branch.
                myProgressDialog = ProgressDialog.show(MainActivity.this, "", "Loading...", true);
                myProgressDialog.setCancelable(true);
                // The browser is a translucent, title-less dialog built from web_dialog, with its
                // own close and back buttons.
                final Dialog dialog = new Dialog(this.getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
                dialog.setContentView(R.layout.web_dialog);
                ImageView closeButton = (ImageView) dialog.findViewById(R.id.webview_close);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                    }
                });
                final WebView wb = (WebView) dialog.findViewById(R.id.webview);
                // Cancelling the spinner stops the load. Because the spinner is then no longer
                // showing, onPageFinished never shows the dialog.
                myProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        wb.stopLoading();
                    }
                });
                final ImageView backButton = (ImageView) dialog.findViewById(R.id.webview_back);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        wb.goBack();
                    }
                });

                // Scripts, DOM storage and wide viewport with overview mode let desktop-laid-out
                // pages fit the screen, with pinch zoom enabled.
                wb.getSettings().setJavaScriptEnabled(true);
                wb.getSettings().setDomStorageEnabled(true);
                wb.getSettings().setLoadWithOverviewMode(true);
                wb.getSettings().setUseWideViewPort(true);
                wb.getSettings().setSupportZoom(true);
                wb.getSettings().setBuiltInZoomControls(true);
                wb.loadUrl(intent.getDataString());
                wb.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        Toast.makeText(getActivity(), "Oh no! " + description, Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // The dialog is shown only once, on the first finished page while the
                        // spinner is still up. Later page loads only update the back button.
                        if (myProgressDialog != null && myProgressDialog.isShowing()) {
                            myProgressDialog.dismiss();
                            dialog.show();
                        }
                        // The back arrow appears only when the in-dialog history has an entry to
                        // return to.
                        if(wb.canGoBack()){
                            backButton.setVisibility(View.VISIBLE);
                        }else{
                            backButton.setVisibility(View.GONE);
                        }

                    }
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // tel: links open the dialer, mailto: links become a send intent with to,
                        // body, subject and cc copied over, and http or https load in the same
                        // view. Any other scheme is ignored.
                        if (url.startsWith("tel:")) {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            MainActivity.this.startActivity(intent);
                        } else if (url.startsWith("mailto:")) {
                            MailTo mt = MailTo.parse(url);
                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, mt.getBody());
                            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, mt.getSubject());
                            intent.putExtra(android.content.Intent.EXTRA_CC, mt.getCc());
                            intent.setType("message/rfc822");
                            MainActivity.this.startActivity(intent);
                        } else if (url.startsWith("http:") || url.startsWith("https:")) {
                            view.loadUrl(url);
                        }
                        // Returning true for every URL keeps all navigation under this method's
                        // control, so unmatched schemes simply do nothing.
                        return true;
                    }
                });
                dialog.setCancelable(true);
            }
            // All else
            else {
                // Marks that the app is handing a view intent to another app before the default
                // handling starts it.
                if (intent != null && intent.getAction() != null
                        && intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW)) {
                    System.out.println("other app.......");
                    Constant.isEBP = true;

                }
                super.startActivityForResult(intent, requestCode);
            }

        } else {
            // mailto and bare email view intents use the default handling without extra logic.
            super.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Finds the bundled "-all.zip" archive under assets/web and derives the app id and pack key
     * from its name. The key scopes every stored preference.
     */
    private void getAppVersion() {
        try {
            String[] files = this.getAssets().list("web");
            // An empty listing keeps the default name, which the parsing below then receives
            // unchanged.
            if (files.length > 0) {
                for (String name : files) {
                    if (name.indexOf("-all.zip") > -1) {
                        acessfileName = "web/" + name;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The app id is the text between the "web/" prefix and the first dash. With the name
        // "web/123-Android-7-all.zip", appId is 123.
        appId = Integer.parseInt(acessfileName.substring(4, acessfileName.indexOf("-")));
        // The pack key is the text after "Android-" up to the last dash. With
        // "web/123-Android-7-all.zip" it is "7", and initData later parses it as the pack version,
        // so it must be numeric.
        prefrenceKey = acessfileName.substring(acessfileName.indexOf("Android-") + 8, acessfileName.lastIndexOf("-"));
        System.out.println("packVersion:" + prefrenceKey);
    }

    //解压压缩文件
    private void initData() {
        // Unpacks the bundled archive into a folder named after the package and pack key, then
        // records that folder as the previous, current and latest version. It posts
        // COPY_COMPLETE_HANDLE so the main thread loads it, and always posts CLOSE_LOADING_HANDLE
        // at the end.
        SharedPreferences setting = getSharedPreferences("apponSetting", 0);
        SharedPreferenceSetting.getInstance(setting);
        // 如果应用安装时访问了应用，则删除部分文件
        if (SharedPreferenceSetting.getPhoneFirstAccess(this, prefrenceKey)) {
            //删除解压文件夹
            File rootDir = new File(FileUtil.APP_PATH + "/" + this.getPackageName());
            // On a first access the whole package folder under the app path is deleted, including
            // older unpacked versions. The flag is then cleared so this happens once.
            System.out.println("rootDir:" + rootDir.getAbsolutePath());
            if (rootDir.exists()) {
                try {
                    FileUtil.delFilePath(rootDir.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            SharedPreferenceSetting.setPhoneFirstAccess(this, false, prefrenceKey);
        }
        // Skipped when a copy is already recorded; only the loading dialog is closed then.
        if (!SharedPreferenceSetting.getPhoneCompleteCopy(this, prefrenceKey)) {
            // For package "com.x" and key "7", the folder is "com.x/m7" and the page later loads
            // from "com.x/m7/m/index-phonegap.html".
            String filedir = this.getPackageName() + "/m" + prefrenceKey;
            System.out.println("filedir:" + filedir);
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            /* 拷贝包零文件 */
                ZipUtils.assetsUnzip(this, acessfileName, FileUtil.APP_PATH
                        + "/" + filedir + "/");
            } else {
                ZipUtils.assetsUnzip(this, acessfileName, "/data/data/com.taltevel.appon.a100/files/" + filedir + "/");
            }
            // All version slots point at the fresh folder, so later cleanup in unzipNewData and
            // LoadingNewData has a baseline to compare against.
            SharedPreferenceSetting.setAppId(this, appId, prefrenceKey);
            SharedPreferenceSetting.setPhonePrvVersion(this, filedir, prefrenceKey);
			/* 存储持久化数据 */
            SharedPreferenceSetting.setPhoneCurrentVersion(this, filedir, prefrenceKey);
            SharedPreferenceSetting.setPhoneLastestVersion(this, filedir, prefrenceKey);
            SharedPreferenceSetting.setPhoneCompleteCopy(this, true, prefrenceKey);
            SharedPreferenceSetting.setIsFirstTime(this, "Yes", prefrenceKey);
            // The stored pack version comes from the pack key, and callback compares it with the
            // server's package version to decide on a download.
            SharedPreferenceSetting.setPhonePackVersion(this, Integer.parseInt(prefrenceKey), prefrenceKey);	//应用程序版本及对应的包内压缩文件的版本号
			/* 解压缩到SD卡完毕 */
            handler.sendEmptyMessage(COPY_COMPLETE_HANDLE);
        }
        // Sent on both paths so the initialize dialog never stays on screen.
        handler.sendEmptyMessage(CLOSE_LOADING_HANDLE);
    }

    /**
     * Parses a version XML: single ProductVersion, AppId and Server values, then each CheckingList
     * entry whose children hold key and version elements. Any parse or number error becomes a
     * RuntimeException. The product version is also saved as the force-upgrade preference.
     */
    public WebVersionVo parse(InputStream is) {
        WebVersionVo webVersionVo = new WebVersionVo();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        List<FileVo> files = new ArrayList<FileVo>();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document dom = builder.parse(is);
            Element root = dom.getDocumentElement();

            NodeList productVersionNodes = root.getElementsByTagName("ProductVersion");
            // Only the first ProductVersion element is read; its text must be an integer.
            Integer productVersionVersion = Integer.parseInt(productVersionNodes.item(0).getFirstChild().getNodeValue());
            webVersionVo.setProductVersion(productVersionVersion);
            SharedPreferences setting = getSharedPreferences("apponSetting", 0);
            SharedPreferenceSetting.getInstance(setting);
            SharedPreferenceSetting.setPhoneForceUpgrade(this, productVersionVersion, prefrenceKey);

            NodeList appIdNodes = root.getElementsByTagName("AppId");
            Integer appIdVersion = Integer.parseInt(appIdNodes.item(0).getFirstChild().getNodeValue());
            webVersionVo.setAppId(appIdVersion);

            NodeList serverNodes = root.getElementsByTagName("Server");
            String serverAddr = serverNodes.item(0).getFirstChild().getNodeValue();
            webVersionVo.setServer(serverAddr);

            // Each child of a CheckingList is one file entry. Its key and version children are
            // matched by name, ignoring case.
            NodeList checkingListNodes = root.getElementsByTagName("CheckingList");
            for (int i = 0; i < checkingListNodes.getLength(); i++) {
                Node item = checkingListNodes.item(i);
                NodeList fileNodes = item.getChildNodes();
                for (int j = 0; j < fileNodes.getLength(); j++) {
                    Node property = fileNodes.item(j);
                    NodeList keyVersionNodes = property.getChildNodes();
                    FileVo tempFile = new FileVo();
                    for (int k = 0; k < keyVersionNodes.getLength(); k++) {
                        Node cNode = keyVersionNodes.item(k);
                        String name = cNode.getNodeName();
                        if (name.equalsIgnoreCase("key")) {
                            String key = cNode.getFirstChild().getNodeValue();
                            tempFile.setKey(key);
                        }
                        if (name.equalsIgnoreCase("version")) {
                            Integer version = Integer.parseInt(cNode.getFirstChild().getNodeValue());
                            tempFile.setVersion(version);
                        }
                    }
                    // Whitespace text nodes between entries have no children and are skipped. An
                    // element with children but no key or version is still added with empty
                    // fields.
                    if (keyVersionNodes.getLength() > 0) {
                        files.add(tempFile);
                    }
                }

            }
            webVersionVo.setCheckingList(files);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return webVersionVo;
    }

    /**
     * Turns a finished download into the latest folder. It renames the ".tmp" archive, unzips it
     * into "<package>/m<packVersion>", marks that folder latest and first-time, and deletes the
     * failed folder, any stale previous folder and the archive itself. It runs inside callback,
     * before the success message reaches the main thread.
     */
    private void unzipNewData() {
        // The archive name is the part after the last slash of the package URL. For
        // "files/pkg.zip" with pack version 8, the archive is "<package>/m8/pkg.zip".
        int site = pvo.getPackUrl().lastIndexOf("/");
        String dir = this.getPackageName() + "/m" + pvo.getPackVersion();
        String fileName = pvo.getPackUrl().substring(site + 1);
        File file = new File(FileUtil.APP_PATH + "/" + dir + "/" + fileName + ".tmp");
        // A ".tmp" archive is renamed to its final name first. The unzip below always reads the
        // final name.
        if (file.exists()) {
            file.renameTo(new File(FileUtil.APP_PATH + "/" + dir + "/" + fileName));
        }
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            ZipUtils.unzip(FileUtil.APP_PATH + "/" + dir + "/" + fileName, FileUtil.APP_PATH + "/" + dir + "/");
        } else {
            ZipUtils.unzip("/data/data/com.taltevel.appon.a100/files/" + dir + "/" + fileName, "/data/data/com.taltevel.appon.a100/files/" + dir + "/");
        }
        SharedPreferences setting = getSharedPreferences("apponSetting", 0);
        SharedPreferenceSetting.getInstance(setting);
        // Only latest changes here. The current folder keeps serving until LoadingNewData or the
        // next cold start promotes it.
        SharedPreferenceSetting.setPhoneLastestVersion(this, dir, prefrenceKey);
        SharedPreferenceSetting.setIsFirstTime(this, "Yes", prefrenceKey);
        String prvFileName = SharedPreferenceSetting.getPhonePrvVersion(this, prefrenceKey);
        System.out.println("prvFileName:" + prvFileName);
        String currentFileName = SharedPreferenceSetting.getPhoneCurrentVersion(this, prefrenceKey);
        String failedFile = SharedPreferenceSetting.getFailedPhoneLastestVersion(this, prefrenceKey);
        try {
            // A failed folder left by an earlier attempt is deleted unless it is the folder just
            // unpacked. The failed entry is then cleared.
            if (failedFile != null && !"".equals(failedFile) && dir != null && !"".equals(dir)) {
                if (!failedFile.equals(dir)) {
                    FileUtil.delFilePath(FileUtil.APP_PATH + "/" + failedFile);
                    SharedPreferenceSetting.setFailedPhoneLastestVersion(this, "", prefrenceKey);
                }
            }
            // When previous and current differ, previous is now two versions old and is deleted.
            // Previous then moves up to current.
            if (prvFileName != null && !"".equals(prvFileName)) {
                if (currentFileName != null && !"".equals(currentFileName)) {
                    if (!prvFileName.equals(currentFileName)) {
                        FileUtil.delFilePath(FileUtil.APP_PATH + "/" + prvFileName);
                        SharedPreferenceSetting.setPhonePrvVersion(this, currentFileName, prefrenceKey);
                    }
                }
            }
            // The archive is deleted once extracted, leaving only the unpacked files in the
            // folder.
            FileUtil.delFile(FileUtil.APP_PATH + "/" + dir + "/" + fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the running UI to the latest folder. It shows the splash overlay again, loads the
     * new index page, deletes the old current folder and records the latest folder as both current
     * and previous. The splash stays up until the plugin broadcast hides it.
     */
    private void LoadingNewData() {
        startupLayout.setVisibility(View.VISIBLE);
        SharedPreferences setting = getSharedPreferences("apponSetting", 0);
        SharedPreferenceSetting.getInstance(setting);
        String dir = SharedPreferenceSetting.getPhoneLastestVersion(this, prefrenceKey);

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                File path = new File(FileUtil.APP_PATH);
                path.mkdirs();
                File nomedia = new File(FileUtil.APP_PATH + "/.nomedia");
                nomedia.createNewFile();
            } catch (Exception e) {

            }
            super.loadUrl("file://" + FileUtil.APP_PATH + "/" + dir + "/m/index-phonegap.html");
        } else {
            try {
                File path = new File("/data/data/com.taltevel.appon.a100/files");
                path.mkdirs();
                File nomedia = new File("/data/data/com.taltevel.appon.a100/files/.nomedia");
                nomedia.createNewFile();
            } catch (Exception e) {

            }
            super.loadUrl("file:///data/data/com.taltevel.appon.a100/files/" + dir + "/m/index-phonegap.html");
        }
        // The old current folder is read and deleted after the new page has started loading from
        // the latest folder.
        String currentFileName = SharedPreferenceSetting.getPhoneCurrentVersion(this, prefrenceKey);

        try {
            FileUtil.delFilePath(FileUtil.APP_PATH + "/" + currentFileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        SharedPreferenceSetting.setPhoneCurrentVersion(this, dir, prefrenceKey);
        SharedPreferenceSetting.setPhonePrvVersion(this, dir, prefrenceKey);
    }

    /**
     * Returns false for every key, so dialogs using it keep the default handling, including back
     * to cancel.
     */
    final DialogInterface.OnKeyListener dialogListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            }
            return false;
        }
    };

    /**
     * Dialogs created here through showDialog are cached by the activity per id. Each case is
     * therefore built once, and its click handlers read fields such as pvo when clicked, not when
     * built.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case LOADING_DIALOG:
                // Any earlier loading or initialize dialog is dismissed before progressDialog is
                // replaced, so it does not stay on screen unreferenced.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = new ProgressDialog(this);
                String msgLoad = getResources().getString(R.string.loading);
                progressDialog.setMessage(msgLoad);
                progressDialog.setOnKeyListener(dialogListener);
                dialog = progressDialog;
                break;
            case DOWNLOAD_DIALOG:
                // Built fresh on every call because CONFIRMUPDATE calls onCreateDialog directly.
                // increProgress always refers to the newest download dialog.
                increProgress = new ProgressDialog(this);
                increProgress.setIcon(android.R.drawable.ic_menu_more);
                String msgDownload = getResources().getString(R.string.download);
                increProgress.setTitle(msgDownload);
                increProgress.setIndeterminate(false);
                increProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                increProgress.setMax(100);
                String cancelBtn = getResources().getString(R.string.btn_cancel);
                // Cancel detaches the downloader's handler and records the attempted folder as
                // failed, deleting any older failed folder first.
                increProgress.setButton(cancelBtn,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                DataProcessor.clearHandler();
                                SharedPreferences setting = getSharedPreferences("apponSetting", 0);
                                SharedPreferenceSetting.getInstance(setting);
                                String failedVersion = SharedPreferenceSetting.getFailedPhoneLastestVersion(MainActivity.this, prefrenceKey);
                                if (failedVersion != null && !"".equals(failedVersion)) {
                                    if (!failedVersion.equals(failedLastestVersion)) {
                                        try {
                                            FileUtil.delFilePath(FileUtil.APP_PATH + "/" + failedVersion);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }
                                SharedPreferenceSetting.setFailedPhoneLastestVersion(MainActivity.this, failedLastestVersion, prefrenceKey);
                            }
                        });
                // The dialog can only be closed with its button, so a cancel always runs the
                // failure bookkeeping above.
                increProgress.setCancelable(false);
                // The progress tracker is reset for each new download dialog, matching the bar's
                // starting value of 0.
                incrementProgress = 0;
                dialog = increProgress;
                break;
            case QUIT_SYSTEM_DIALOG:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // Confirming finishes the activity; the negative button just closes the dialog.
                alertDialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle(getString(R.string.app_name))
                        .setMessage(R.string.alert_quit_app)
                        .setPositiveButton(R.string.btn_confirm,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface arg0, int arg1) {
                                        finish();
                                    }
                                }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        }).create();
                alertDialog.setOnKeyListener(dialogListener);
                dialog = alertDialog;
                break;
            case INITIALIZE_DIALOG:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The initialize dialog swallows back-key presses so the user cannot dismiss it
                // while the archive is unpacking.
                progressDialog = new ProgressDialog(this);
                String msgInit = getResources().getString(R.string.initialize);
                progressDialog.setMessage(msgInit);
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if ((keyCode == KeyEvent.KEYCODE_BACK)
                                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                            return true;
                        }
                        return false;
                    }
                });
                dialog = progressDialog;
                break;
            case FORCE_UPGRADE_DIALOG:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // A forced upgrade offers only two exits: open the store URL from the last server
                // reply, or close. Both finish the activity.
                alertDialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle(getString(R.string.app_name))
                        .setMessage(R.string.alert_download_message)
                        .setPositiveButton(R.string.btn_upgrade,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface arg0, int arg1) {
                                        Uri uri = Uri.parse(Constant.forceUpgradeUrl);
                                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(it);
                                        finish();
                                    }
                                }).setNegativeButton(R.string.btn_close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                finish();
                            }
                        }).create();
                alertDialog.setOnKeyListener(dialogListener);
                dialog = alertDialog;
                break;
            case CHOOSE_UPGRADE_DIALOG:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The optional binary upgrade either opens the store and finishes the activity, or
                // declines and continues.
                alertDialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle(getString(R.string.app_name))
                        .setMessage(R.string.alert_check_upgrade_content)
                        .setPositiveButton(R.string.btn_upgrade,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface arg0, int arg1) {
                                        Uri uri = Uri.parse(Constant.forceUpgradeUrl);
                                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(it);
                                        finish();
                                    }
                                }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Declining stores the offered binary version. The next update
                                // reply then matches the stored value and skips this dialog, going
                                // on to the package-version check.
                                SharedPreferences setting = getSharedPreferences("apponSetting", 0);
                                SharedPreferenceSetting.getInstance(setting);
                                SharedPreferenceSetting.setPhoneBinaryVersion(MainActivity.this, Constant.binaryVersion, prefrenceKey);
                                if (pvo != null) {
                                    int packVersion = SharedPreferenceSetting.getPhonePackVersion(MainActivity.this, prefrenceKey);
                                    // For example, stored pack 7 and server pack 8 lead to the
                                    // download prompt. Otherwise the server's versions are simply
                                    // saved.
                                    if (packVersion < pvo.getPackVersion()) {
                                        handler.sendEmptyMessage(DOWNLOAD_VERSION_HANDLE);
                                    } else {
                                        saveResponseData(pvo);
                                    }
                                }
                            }
                        }).create();
                alertDialog.setOnKeyListener(dialogListener);
                dialog = alertDialog;
                break;
            case CONFIRMUPDATE:
                // Asks before downloading a package. The download runs only when the package URL
                // is not blank.
                alertDialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle(getString(R.string.app_name))
                        .setMessage(R.string.alert_ask_download)
                        .setPositiveButton(R.string.btn_yes,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface arg0, int arg1) {
                                        alertDialog.dismiss();
                                        if (pvo.getPackUrl() != null && !"".equals(pvo.getPackUrl().trim())) {
                                            int site = pvo.getPackUrl().lastIndexOf("/");
                                            String fileName = pvo.getPackUrl().substring(site + 1);
                                            // The target folder mirrors unzipNewData. Pack version
                                            // 8 gives "<package>/m8", and this folder is
                                            // remembered as the in-flight attempt.
                                            String dir = MainActivity.this.getPackageName() + "/m" + pvo.getPackVersion();
                                            failedLastestVersion = dir;
                                            // The download dialog is created and shown directly,
                                            // bypassing the managed-dialog cache, so each download
                                            // gets a new progress bar.
                                            MainActivity.this.onCreateDialog(DOWNLOAD_DIALOG).show();
                                            // Joins the server base and package URL with exactly
                                            // one slash. The downloader reports progress to
                                            // handler and completion to callback with type
                                            // "download".
                                            if (Constant.SERVER_URL.endsWith("/")) {
                                                DataProcessor.getInstance().reqDownload(MainActivity.this, Constant.SERVER_URL + pvo.getPackUrl(), fileName, "download", 0, false, handler, MainActivity.this, dir);
                                            } else {
                                                DataProcessor.getInstance().reqDownload(MainActivity.this, Constant.SERVER_URL + "/" + pvo.getPackUrl(), fileName, "download", 0, false, handler, MainActivity.this, dir);
                                            }
                                        }
                                    }
                                }).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                alertDialog.dismiss();
                            }
                        }).create();
                // The back key is consumed, so the prompt closes only through its yes or no
                // buttons.
                alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if ((keyCode == KeyEvent.KEYCODE_BACK)
                                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                            return true;
                        }
                        return false;
                    }
                });
                dialog = alertDialog;
                break;
            default:
                // Unknown ids are left to the Cordova parent.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Records the server's binary and package versions as installed. Later update replies then
     * compare against them.
     */
    private void saveResponseData(ProductVersionVo pvo) {
        //save the little version and package Version
        SharedPreferences setting = getSharedPreferences("apponSetting", 0);
        SharedPreferenceSetting.getInstance(setting);
        SharedPreferenceSetting.setPhoneBinaryVersion(this, pvo.getBinaryVersion(), prefrenceKey);
        SharedPreferenceSetting.setPhonePackVersion(this, pvo.getPackVersion(), prefrenceKey);
    }

    /**
     * Receives both the update-check reply and the download result. All UI work is deferred to the
     * handler.
     */
    @Override
    public void callback(String type, int position, Object obj) {
        Log.e("MainActivity", "callback ----  type:" + type + "   position:" + position + "  obj:" + obj);
        // An update reply must be a JSONObject holding a "product" object. Other payloads are
        // ignored, and JSON errors are only logged.
        if ("update".equals(type)) {
            JSONObject json;
            if (obj instanceof JSONObject) {
                try {
                    json = ((JSONObject) obj).getJSONObject("product");
                    pvo = new ProductVersionVo(json);
                    SharedPreferences setting = getSharedPreferences("apponSetting", 0);
                    SharedPreferenceSetting.getInstance(setting);
                    int savedSDKVersion = SharedPreferenceSetting.getPhoneBinaryVersion(MainActivity.this, prefrenceKey);
                    int packVersion = SharedPreferenceSetting.getPhonePackVersion(MainActivity.this, prefrenceKey);
                    System.out.println("packVersion:" + packVersion + " pvo.getPackVersion():" + pvo.getPackVersion() + "savedSDKVersion:" + savedSDKVersion);

                    // The store URL is cached statically before any dialog so both upgrade dialogs
                    // can open it.
                    Constant.forceUpgradeUrl = pvo.getStoreUrl();
                    // Any force value of 1 or more blocks the app behind the forced-upgrade
                    // dialog, whatever the versions are.
                    if (pvo.getForceUpgrade() >= 1) {
                        handler.sendEmptyMessage(FORCE_UPGRADE_HANDLE);

                    } else if (pvo.getForceUpgrade() < 1) {
                        // A binary version that differs from the stored one is offered only when
                        // it is above 1. With stored 2 and server 3 the optional-upgrade dialog
                        // appears; with server 1 the code falls through to the package check.
                        if (savedSDKVersion != pvo.getBinaryVersion()) {
                            if (pvo.getBinaryVersion() > 1) {
                                Constant.binaryVersion = pvo.getBinaryVersion();
                                handler.sendEmptyMessage(CHOOSE_UPGRADE_HANDLE);
                            } else {
                                if (packVersion < pvo.getPackVersion()) {
                                    handler.sendEmptyMessage(DOWNLOAD_VERSION_HANDLE);
                                } else {
                                    saveResponseData(pvo);
                                }
                            }
                        } else {
                            if (packVersion < pvo.getPackVersion()) {
                                handler.sendEmptyMessage(DOWNLOAD_VERSION_HANDLE);
                            } else {
                                saveResponseData(pvo);
                            }
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

            }
        }

        // A download result is a DownloadStatus. Only NET_SUCCESS installs; any other status runs
        // the failure path.
        if ("download".equals(type)) {
            if (obj instanceof DataProcessor.DownloadStatus) {
                DataProcessor.DownloadStatus temp = (DataProcessor.DownloadStatus) obj;
                if (temp == DataProcessor.DownloadStatus.NET_SUCCESS) {
                    // Order matters here. The versions are saved before unpacking, and the main
                    // thread is told only after the new folder exists, so LoadingNewData finds it.
                    saveResponseData(pvo);
                    unzipNewData();
                    handler.sendEmptyMessage(DOWNLOAD_SUCCESS_HANDLE);
                } else {
                    // The progress dialog is dismissed at once so the error alert from the handler
                    // is not shown under it.
                    if (increProgress != null) {
                        if (increProgress.isShowing()) {
                            increProgress.dismiss();
                        }
                    }
                    handler.sendEmptyMessage(DOWNLOAD_ERROR_HANDLE);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Detaches the downloader's handler so no progress or result messages arrive while the
        // activity is stopped.
        DataProcessor.clearHandler();
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
        // A download interrupted by stopping counts as a failure. The same failed-folder
        // bookkeeping as the cancel button runs.
        if (increProgress != null) {
            if (increProgress.isShowing()) {
                increProgress.dismiss();
                SharedPreferences setting = getSharedPreferences("apponSetting", 0);
                SharedPreferenceSetting.getInstance(setting);
                String failedVersion = SharedPreferenceSetting.getFailedPhoneLastestVersion(MainActivity.this, prefrenceKey);
                if (failedVersion != null && !"".equals(failedVersion)) {
                    if (!failedVersion.equals(failedLastestVersion)) {
                        try {
                            FileUtil.delFilePath(FileUtil.APP_PATH + "/" + failedVersion);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }
                SharedPreferenceSetting.setFailedPhoneLastestVersion(MainActivity.this, failedLastestVersion, prefrenceKey);
            }
        }
        System.out.println("call onPause()........");
    }


    /**
     * Coming back to the foreground triggers an update check, still limited to one per hour.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        this.upgradeCheck();
    }

    /**
     * Sends an update request when more than an hour has passed since the stored last-check time,
     * and returns whether it did. The reply arrives in callback with type "update".
     */
    private boolean upgradeCheck() {
        boolean flag = false;
        SharedPreferences setting = getSharedPreferences("apponSetting", 0);
        SharedPreferenceSetting.getInstance(setting);
        // Time check the last check time is more then an hour
        long lastchecktime = SharedPreferenceSetting.getLastCheckTime(this, prefrenceKey);
        System.out.println("lastchecktime:" + lastchecktime);
        long currentTime = System.currentTimeMillis();
        // 3600 * 1000 ms is one hour. With a last check at 1,000,000 and now 4,700,000, the
        // difference of 3,700,000 exceeds it and a request is sent.
        if (currentTime - lastchecktime > 3600 * 1000) {
            flag = true;
            //time check start the upgrade check
            int appid = SharedPreferenceSetting.getAppId(this, prefrenceKey);
            // The stored app id from initData is used, not the field parsed in this session.
            DataProcessor.getInstance().reqGet(Constant.getServerCheckUpdateUrl("" + appid), "update", this);
        }
        return flag;
    }

    @Override
    public void onDestroy() {
        // pluginReceiver is nulled after unregistering so a repeated call does not unregister it
        // twice.
        if (pluginReceiver != null) {
            unregisterReceiver(pluginReceiver);
            pluginReceiver = null;
        }

        // Cancels a pending server registration; the task's doInBackground still runs to
        // completion if it has already started.
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }
        // Matches the registration made in checkPushSetting.
        unregisterReceiver(mHandleMessageReceiver);

        System.out.println("call onDestroy()........");
        // Releases the push library's resources for this application context before the status
        // service is stopped.
        GCMRegistrar.onDestroy(getApplicationContext());
        Intent startservice = new Intent(this, AppStatusServices.class);
        stopService(startservice);
        super.onDestroy();
    }

    /**
     * Writes the first-time flag under this pack's key; access calls it with "No" after loading.
     */
    public void setisFirstTime(String flag) {
        SharedPreferences setting = getSharedPreferences("apponSetting", 0);
        SharedPreferenceSetting.getInstance(setting);
        SharedPreferenceSetting.setIsFirstTime(this, flag, prefrenceKey);
    }

    /**
     * Reads the stored flag directly from preferences, not the value cached in Constant.
     */
    public String getIsFirstTime() {
        SharedPreferences setting = getSharedPreferences("apponSetting", 0);
        SharedPreferenceSetting.getInstance(setting);
        return SharedPreferenceSetting.getIsFirstTime(this, prefrenceKey);
    }

    /*Push receive message*/
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        // Reads the "message" extra from each push display broadcast. getExtras() is dereferenced
        // directly, so every such broadcast must carry extras.
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getExtras().getString("message");
        }
    };
}
