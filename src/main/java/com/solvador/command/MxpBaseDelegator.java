/*
 * Drives the hybrid app's activity: it sets up the window and WebView, decides at startup whether
 * the bundled web resources must be unpacked again, runs the optional server patch behind a
 * storage permission flow, and picks the first page from push, local notification or intent
 * extras. The unpack path hands off to ResourceUnzipThread, whose helper tasks share the progress
 * field and call back into setResourceUpdateAppVersion and runMainPage. Patch state lives in
 * PrefManager keys. Push reactions wait in dynamicScripts until executeDynamicJavaScript runs
 * them. The static isDestroy flag stops dialogs from showing after onAppDestroy.
 */
package com.solvador.command;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.wellevel.mxp.module.comm.engine.operation.AppIntentLauncher;
import com.wellevel.mxp.module.pushnotification.MPushNotificationFeedback;
import com.wellevel.mxp.module.pushnotification.MPushNotificationFeedbackDMS;
import com.wellevel.mxp.module.pushnotification.MPushUtil;
import com.solvador.MXPApplication;
import com.solvador.api.PluginResult;
import com.solvador.command.device.DeviceUtil;
import com.solvador.command.file.FileUtils;
import com.solvador.command.layout.WindowStyleHelper;
import com.solvador.command.resourceUpdate.ResourceUpdateIF;
import com.solvador.layout.manager.HybridLayoutManager;
import com.solvador.log.LogUtil;
import com.solvador.permission.PermissionChecker;
import com.solvador.permission.PluginPermission;
import com.solvador.r2client.engine.R2DeviceEngineStatus;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.DialogManager;
import com.solvador.util.MessageResources;
import com.solvador.util.PrefManager;
import com.solvador.util.ResourceUpdateUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MxpBaseDelegator {
    private static final String PROJECT_NAME = "MxpBaseDelegator";
    /**
     * Shared by every delegator and by the dialog tasks in this package; once onAppDestroy sets
     * it, those tasks build dialogs but skip showing them.
     */
    static boolean isDestroy;
    protected MXPWebView appView;
    protected LinearLayout root;
    /**
     * Binding flag, read and written only through the synchronized setBounds and isBounds.
     */
    private boolean bound = false;
    private RelativeLayout headerLayout = null;
    private RelativeLayout footerLayout = null;
    /**
     * When false, initUpdatePatch and removeSplashImage return at once, addSpalshImage only sets
     * the content view, and loadMXPPage loads the page and stacks the header, WebView and footer
     * itself.
     */
    private boolean isUseSplashImage = true;
    private boolean mainActivity = true;
    protected MXPBaseActivity mxp = null;
    /**
     * Both this and updateUtil are created in onCreate, so createDialog, ignoreConfirm and
     * clearUpdatePatch need onCreate to have run first.
     */
    DialogManager userInterface = null;
    ResourceUpdateUtil updateUtil = null;
    /**
     * Progress dialog shared with the unzip thread and its tasks, which show, update, dismiss and
     * clear it; null means none is active.
     */
    ProgressDialog progress = null;

    /**
     * Lets removeSplashImage act only on its first call.
     */
    private boolean isFirstShow = true;

    /**
     * Callbacks queued by loadPage during a first load, then run and cleared by
     * executeDynamicJavaScript; entries may be null.
     */
    private ArrayList<MxpDyamicJavaScriptIF> dynamicScripts = new ArrayList<MxpDyamicJavaScriptIF>();

    public MxpBaseDelegator(MXPBaseActivity mxp) {
        this.mxp = mxp;
    }

    /**
     * Only called with true, from onAppDestroy.
     */
    private static synchronized void setIsDestroy(boolean isDestroy) {
        MxpBaseDelegator.isDestroy = isDestroy;
    }

    /**
     * WebView를 반환함.
     */
    public WebView getAppView() {
        return appView;
    }

    public RelativeLayout getHeaderLayout() {
        return headerLayout;
    }

    public void setHeaderLayout(RelativeLayout nexaheader) {
        this.headerLayout = nexaheader;
    }

    public RelativeLayout getFooterLayout() {
        return footerLayout;
    }

    public void setFooterLayout(RelativeLayout nexafooter) {
        this.footerLayout = nexafooter;
    }

    public void setUseSplashImage(boolean ySplash) {
        this.isUseSplashImage = ySplash;
    }

    public boolean getUseSplashImage() {
        return this.isUseSplashImage;
    }

    public boolean isMainActivty() {
        return mainActivity;
    }

    public void setMainActivity(boolean mainActivity) {
        this.mainActivity = mainActivity;
    }

    public MXPBaseActivity getMxpActivity() {
        return mxp;
    }

    public void onReceivedError(int errorCode, String description, String failingUrl) {
        // The error arguments are ignored: a fixed localized not-found alert is shown on the UI
        // thread, and its button does not finish the activity.
        mxp.runOnUiThread(new Runnable() {
            public final void run() {
                String title = MessageResources.getInstance().getString("mxp_errorpage_alertTitle_error");
                String message = MessageResources.getInstance().getString("mxp_errorpage_alertMsg_notfound");
                String buttonText = MessageResources.getInstance().getString("mxp_errorpage_alertBtn_ok");
                mxp.displayError(title, message, buttonText, false);
            }
        });
    }

    public void displayError(String title, String message, String button, boolean exit) {
        // The dialog work is posted to the UI thread, so this can be called from any thread; exit
        // decides whether the button finishes the activity.
        mxp.runOnUiThread(new ErrorDialogTask(this, message, title, button, exit));
    }

    public void onCreate(Bundle savedInstanceState) {
        // updateUtil and userInterface are created here, so the patch and dialog methods depend on
        // onCreate running first.
        updateUtil = new ResourceUpdateUtil(this, "file");

        // Push registration needs pushUse and the main activity; report sending needs only the
        // main activity.
        if (MxpBaseProperties.pushUse && isMainActivty()) {
            initPushService();
        }

        if (isMainActivty()) {
            MXPReportHandler.getInstance().sendReportable(mxp);
        }

        userInterface = new DialogManager(this);

        LogUtil.log("MxpBaseDelegator", "Engine : pushService register finish");

        // Window flags are applied only in splash mode, and the static full-screen and status-bar
        // options are set before applyWindowFlags is called.
        if (isUseSplashImage == true) {
            WindowStyleHelper windowStyleHelper = new WindowStyleHelper(mxp);
            WindowStyleHelper.setFullScreen(MxpBaseProperties.fullScreen);
            WindowStyleHelper.setStatusBarHidden(MxpBaseProperties.statusBarHidden);

            windowStyleHelper.applyWindowFlags();
        }
    }

    /**
     * Saves the app open feedback and sends it. (feedback related function)
     *
     * @param pushResume whether the app was opened by a push
     * @param newIntent  whether the intent was delivered to the running app
     */
    private void setFeedbackData(boolean pushResume, boolean newIntent) {
        MPushNotificationFeedback pushFeedback = new MPushNotificationFeedback(mxp);

        try {
            JSONObject app = new JSONObject();

            // The open time is always recorded, but the JSON is saved and sent only if one of the
            // two branches below applies; in any other case it is dropped.
            app.put(MPushNotificationFeedback.pushFeedbackKey.appOpenDateTime.name(),
                    MPushUtil.getCurTime());

            if (pushResume && MxpBaseProperties.usePushFeedback) {
                // Stored push data is looked up by the pushNotificationId extra, or 0 when that
                // extra is missing; the tracking id is copied only when the data has a 't' entry.
                JSONObject passedData = pushFeedback.getReceivedPushData(String.valueOf(mxp.getIntent()
                        .getIntExtra("pushNotificationId", 0)));

                if (passedData != null && passedData.has("t")) {
                    String pushTrackingId = passedData.getString("t");
                    app.put(MPushNotificationFeedback.pushFeedbackKey.trackingId.name(), pushTrackingId);
                }

                int remainingNotificationCount = pushFeedback.getRemainingNotificationCount();

                app.put(MPushNotificationFeedback.pushFeedbackKey.remainingNotificationCount.name(),
                        remainingNotificationCount);

                // Open type 2 marks a push delivered to the running app through onNewIntent, and 1
                // a push without that flag; the plain app-open branch below uses 0.
                if (newIntent) {
                    app.put(MPushNotificationFeedback.pushFeedbackKey.appOpenType.name(), 2);
                } else {
                    app.put(MPushNotificationFeedback.pushFeedbackKey.appOpenType.name(), 1);
                }
                final MPushNotificationFeedback pushFeedbackSender = pushFeedback;

                // Feedback request
                String key = String.valueOf((int) (System.currentTimeMillis()));
                pushFeedbackSender.makeFeedbackDataSaveToFile(key, app);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        pushFeedbackSender.sendPushFeedbackData();
                    }
                }).start();
                return;
            } else if (!pushResume && MxpBaseProperties.useAppOpenFeedback) {
                // Feedback request
                app.put(MPushNotificationFeedback.pushFeedbackKey.appOpenType.name(), 0);

                final MPushNotificationFeedback pushFeedbackSender = pushFeedback;
                // Feedback request
                String key = String.valueOf((int) (System.currentTimeMillis()));
                pushFeedback.makeFeedbackDataSaveToFile(key, app);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        pushFeedbackSender.sendPushFeedbackData();
                    }
                }).start();
            }
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log("MxpBaseDelegator", e);
        }
    }

    /**
     * Saves the app open feedback for the DMS push console and sends it. (feedback related function)
     *
     * @param pushResume whether the app was opened by a push
     * @param newIntent  whether the intent was delivered to the running app
     */
    private void setFeedbackDataDMS(boolean pushResume, boolean newIntent) {
        MPushNotificationFeedbackDMS pushFeedback = new MPushNotificationFeedbackDMS(mxp);

        try {
            JSONObject app = new JSONObject();

            // Same flow as setFeedbackData but with the DMS keys and a 24-hour timestamp; the
            // request id comes from 'pushReqId', and the feedback type is 2 for a new intent, 3
            // for another push open and 5 for a plain open.
            app.put(MPushNotificationFeedbackDMS.pushFeedbackKey.actionDateTime.name(),
                    MPushUtil.getCurTime24Hour());

            if (pushResume && MxpBaseProperties.usePushFeedback) {
                JSONObject passedData = pushFeedback.getReceivedPushData(String.valueOf(mxp.getIntent()
                        .getIntExtra("pushNotificationId", 0)));

                if (passedData != null && passedData.has("pushReqId")) {
                    String pushTrackingId = passedData.getString("pushReqId");
                    app.put(MPushNotificationFeedbackDMS.pushFeedbackKey.actionInfo.name(), pushTrackingId);
                }

                if (newIntent) {
                    app.put(MPushNotificationFeedbackDMS.pushFeedbackKey.feedbackType.name(), 2);
                } else {
                    app.put(MPushNotificationFeedbackDMS.pushFeedbackKey.feedbackType.name(), 3);
                }

                final MPushNotificationFeedbackDMS pushFeedbackSender = pushFeedback;

                // Feedback request
                String key = String.valueOf((int) (System.currentTimeMillis()));
                pushFeedbackSender.makeFeedbackDataSaveToFile(key, app);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        pushFeedbackSender.sendPushFeedbackData();
                    }
                }).start();
                return;
            } else if (!pushResume && MxpBaseProperties.useAppOpenFeedback) {
                // Feedback request
                app.put(MPushNotificationFeedbackDMS.pushFeedbackKey.feedbackType.name(), 5);

                final MPushNotificationFeedbackDMS pushFeedbackSender = pushFeedback;
                // Feedback request
                String key = String.valueOf((int) (System.currentTimeMillis()));
                pushFeedback.makeFeedbackDataSaveToFile(key, app);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        pushFeedbackSender.sendPushFeedbackData();
                    }
                }).start();
            }
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log("MxpBaseDelegator", e);
        }
    }

    /**
     * 리소스 autoPatchMode 관련 초기화 동작
     */
    private void clearUpdatePatch() {
        // Resets the updater, creates any missing patch, resource and base patch folders (mkdir
        // makes only the last level), sets both stored versions to "0" and clears the WebView
        // cache so pages from before the change are not served.
        updateUtil.reset();

        File patch = new File(ResourceUpdateUtil.rootDir, ResourceUpdateUtil.patchDirName);
        File www = new File(ResourceUpdateUtil.rootDir, ResourceUpdateUtil.resourceDirName);
        File patchBase = new File(ResourceUpdateUtil.baseDir, ResourceUpdateUtil.patchDirName);

        if (!patch.exists()) {
            patch.mkdir();
        }
        if (!www.exists()) {
            www.mkdir();
        }
        if (!patchBase.exists()) {
            patchBase.mkdir();
        }

        // After this the stored appVersion is "0", so isClearUpdatePatch keeps returning true
        // until setResourceUpdateAppVersion writes the installed version.
        clearAppVersion();
        clearCurrentPatchVersion();
        initAppVersion();
        initCurrentPatchVersion();

        if (appView != null) {
            appView.clearCache(true);
        }
    }

    private void initAppVersion() {
        Context ctx = MXPApplication.getContext();
        PrefManager pref = PrefManager.getInstance(ctx);

        String appVersion = pref.getString(PrefManager.PatchKey.appVersion.name());

        // Only fills a missing value, so an existing version is kept.
        if (appVersion == null) {
            pref.putString(PrefManager.PatchKey.appVersion.name(), "0");
        }
    }

    private void initCurrentPatchVersion() {
        Context ctx = MXPApplication.getContext();
        PrefManager pref = PrefManager.getInstance(ctx);

        String currentVersion = pref.getString(PrefManager.PatchKey.currentPatchVersion.name());

        if (currentVersion == null) {
            pref.putString(PrefManager.PatchKey.currentPatchVersion.name(), "0");
        }
    }

    private void clearAppVersion() {
        Context ctx = MXPApplication.getContext();
        PrefManager pref = PrefManager.getInstance(ctx);

        pref.putString(PrefManager.PatchKey.appVersion.name(), "0");
    }

    private void clearCurrentPatchVersion() {
        Context ctx = MXPApplication.getContext();
        PrefManager pref = PrefManager.getInstance(ctx);

        pref.putString(PrefManager.PatchKey.currentPatchVersion.name(), "0");
    }

    private String getCurrentAppVerion() {
        Context ctx = MXPApplication.getContext();
        PackageManager packageManager = ctx.getPackageManager();

        String appVersion = "";
        try {
            appVersion = packageManager.getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log("MxpBaseDelegator", e);
            // Falls back to "1" when the package lookup fails, so callers still get a string to
            // compare.
            appVersion = "1";
        }

        return appVersion;
    }

    private boolean isClearUpdatePatch() {
        String bApp = getCurrentAppVerion();

        Context ctx = MXPApplication.getContext();
        PrefManager pref = PrefManager.getInstance(ctx);

        String cApp = pref.getString(PrefManager.PatchKey.appVersion.name());

        // True when the installed versionName differs from the stored appVersion: for example
        // "2.1" installed against a stored "2.0", or against the "0" that clearUpdatePatch leaves.
        return !bApp.equals(cApp);
    }

    private boolean isChangedBuildTime() {
        Context ctx = MXPApplication.getContext();
        PrefManager pref = PrefManager.getInstance(ctx);

        // Both time strings are parsed as longs, so getUpdateTime must not be null; the release
        // branch of initUpdatePatch checks that before calling. Example: update time 100 and build
        // time 200 returns true.
        if (Long.parseLong(R2DeviceEngineStatus.getUpdateTime(this.mxp)) < Long.parseLong(R2DeviceEngineStatus.getAppBuildTime(this.mxp))) {
            return true;
        }

        // Also true when the stored appBuildtime, for example 150, is older than build time 200;
        // equal or newer values fall through to false.
        if (Long.parseLong(pref.getString(PrefManager.PatchKey.appBuildtime.name())) < Long.parseLong(R2DeviceEngineStatus.getAppBuildTime(this.mxp))) {
            return true;
        }

        return false;
    }

    public void initUpdatePatch() { // 리소스 패치 관련 분기 처리 부분

        // Acts only in splash mode, where either the unpack or the main page follows the splash.
        if (this.isUseSplashImage == false) {
            return;
        }

        Context ctx = MXPApplication.getContext();
        PrefManager pref = PrefManager.getInstance(ctx);

        boolean isDebug = false;
        // FLAG_DEBUGGABLE chooses between the debug and release branches below.
        if ((this.mxp.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) isDebug = true;

        // Debug build with patching: a version change, a missing update time, or an update time or
        // stored build time older than the build time all unpack the bundled resources again; the
        // main page starts directly only when none of these holds.
        if (MxpBaseProperties.useResourcePatch == true && isDebug == true) {
            initCurrentPatchVersion();
            initAppVersion();
            // On a version change everything is cleared and the installed version waits in
            // tempAppVersion until the unpack ends and setResourceUpdateAppVersion promotes it.
            if (isClearUpdatePatch()) {
                clearUpdatePatch();
                pref.putString(PrefManager.PatchKey.tempAppVersion.name(), getCurrentAppVerion());
                setHybridResource();
                return;
            }

            // With no update time recorded, the patch version is reset and the build time stored,
            // but the patch folders are not cleared before the unpack.
            if (R2DeviceEngineStatus.getUpdateTime(this.mxp) == null) {
                clearCurrentPatchVersion();
                pref.putString(PrefManager.PatchKey.appBuildtime.name(), R2DeviceEngineStatus.getAppBuildTime(this.mxp));
                setHybridResource();
                return;
            }
            if (Long.parseLong(R2DeviceEngineStatus.getUpdateTime(this.mxp)) < Long.parseLong(R2DeviceEngineStatus.getAppBuildTime(this.mxp)) || (Long.parseLong(pref.getString(PrefManager.PatchKey.appBuildtime.name())) < Long.parseLong(R2DeviceEngineStatus.getAppBuildTime(this.mxp)))) {
                clearCurrentPatchVersion();
                pref.putString(PrefManager.PatchKey.appBuildtime.name(), R2DeviceEngineStatus.getAppBuildTime(this.mxp));
                clearUpdatePatch();
                pref.putString(PrefManager.PatchKey.tempAppVersion.name(), getCurrentAppVerion());
                setHybridResource();
                return;
            }
            runMainPage();

        } else if (MxpBaseProperties.useResourcePatch == true && isDebug == false) {//Release Build
            // Release build with patching: only a version change, or a newer build time together
            // with a stored build time that differs from it, leads to an unpack.
            initCurrentPatchVersion();
            initAppVersion();
            if (isClearUpdatePatch()) {
                clearUpdatePatch();
                pref.putString(PrefManager.PatchKey.tempAppVersion.name(), getCurrentAppVerion());
                setHybridResource();
                return;
            }

            if (R2DeviceEngineStatus.getUpdateTime(this.mxp) == null) {
                runMainPage();
                return;
            }
            if (!isChangedBuildTime()) {
                runMainPage();
                return;
            }
            // Example: update time 100, build time 200 and stored build time 200 skip the unpack;
            // a stored 150 instead resets the patch state, stores 200 and unpacks.
            if (Long.parseLong(pref.getString(PrefManager.PatchKey.appBuildtime.name())) == Long.parseLong(R2DeviceEngineStatus.getAppBuildTime(this.mxp))) {
                runMainPage();
                return;
            } else {
                clearCurrentPatchVersion();
                pref.putString(PrefManager.PatchKey.appBuildtime.name(), R2DeviceEngineStatus.getAppBuildTime(this.mxp));
                clearUpdatePatch();
                pref.putString(PrefManager.PatchKey.tempAppVersion.name(), getCurrentAppVerion());
                setHybridResource();
                return;
            }
        } else if (MxpBaseProperties.useResourcePatch == false && isDebug == true) { // 자동패치 미사용 동작
            // Debug without patching: a missing update time unpacks without touching stored state,
            // and a newer build time resets the patch state and unpacks.
            initCurrentPatchVersion();
            initAppVersion();
            if (isClearUpdatePatch()) {
                clearUpdatePatch();
                pref.putString(PrefManager.PatchKey.tempAppVersion.name(), getCurrentAppVerion());
                setHybridResource();
                return;
            }

            if (R2DeviceEngineStatus.getUpdateTime(this.mxp) == null) {
                setHybridResource();
                return;
            }
            if (isChangedBuildTime()) {
                pref.putString(PrefManager.PatchKey.currentPatchVersion.name(), "0");
                pref.putString(PrefManager.PatchKey.appBuildtime.name(), R2DeviceEngineStatus.getAppBuildTime(this.mxp));
                clearUpdatePatch();
                pref.putString(PrefManager.PatchKey.tempAppVersion.name(), getCurrentAppVerion());
                setHybridResource();
                return;
            }
            runMainPage();
        } else if (MxpBaseProperties.useResourcePatch == false && isDebug == false) {
            // Release without patching only records the installed version; nothing is unpacked or
            // started here, and loadMXPPage loads the page directly in this case.
            pref.putString(PrefManager.PatchKey.appVersion.name(), getCurrentAppVerion());
        }

    }

    final void setResourceUpdateAppVersion() {
        Context ctx = MXPApplication.getContext();
        PrefManager pref = PrefManager.getInstance(ctx);

        String tempVersion = pref.getString(PrefManager.PatchKey.tempAppVersion.name());

        // Promotes tempAppVersion to appVersion after an unpack. The temp key is removed only when
        // the write succeeded, so a failed write is tried again on the next call; with no temp
        // value nothing changes.
        if (tempVersion != null) {
            boolean isPutApp = pref.putString(PrefManager.PatchKey.appVersion.name(), tempVersion);
            if (isPutApp) {
                pref.remove(PrefManager.PatchKey.tempAppVersion.name());
            }
        }
    }


    private void runResourceAutoPatchMode() {
        try {
            // 이 시점에 리소스 업데이트가 실행 중임을 플래그를 통해 명시적으로 설정
            R2DeviceEngineStatus.isExecutingUpdateResource = true;
            // The executing-update flag stays set until reRunR2Client clears it.
            updateUtil.updateFromServer(MxpBaseProperties.patchServerUrl, null);
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log("MxpBaseDelegator", e);
        }
    }

    final PluginResult requestUserPermission(PluginPermission permission) {

        // Runtime permission requests exist only from API 23; on older versions nothing is
        // requested here.
        if (Build.VERSION.SDK_INT >= 23) {
            this.mxp.requestPermissions(
                    permission.getPermissions(),
                    119915
            );
        }

        // Returns NO_RESULT with keepCallback set instead of a final status, because the user's
        // answer only arrives later in onRequestPermissionsResult.
        PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
        r.setKeepCallback(true);

        return r;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only answers to the storage request are handled. Each entry in grantResults starts the
        // auto patch if granted or goes to the main page if denied; an empty array does nothing.
        if (requestCode == 119915) {
            for (int i : grantResults) {
                if (i == PackageManager.PERMISSION_GRANTED) {
                    this.runResourceAutoPatchMode();
                } else {
                    ResourceUpdateUtil.proceedToMainPage();
                }
            }
        }
    }

    private void runRequestPermissionDescription() {
        this.mxp.runOnUiThread(new RequestPermissionTask(this));
    }

    final void runMainPage() {
        // Without autoPatchMode, or with storage disabled, the main page starts without any patch.
        if (MxpBaseProperties.autoPatchMode) {
            // Devices without runtime permissions get the server patch at once.
            if (PermissionChecker.getInstance().isRuntimePermissionSupported(mxp) == false) {
                this.runResourceAutoPatchMode();
                return;
            }

            if (MxpBaseProperties.storageEnable == true) {

                // storageRequestUserPermission decides: with the permission held, any value but
                // "always" patches at once; without it, "none" skips the patch. Every other case,
                // including a held permission with "always", shows the explanation dialog, and its
                // button requests the permission.
                if (PermissionChecker.getInstance().hasPermissions(mxp, PluginPermission.STORAGE) == true) {
                    if (MxpBaseProperties.storageRequestUserPermission.equals("always") == false) {
                        this.runResourceAutoPatchMode();
                        return;
                    }
                } else {
                    if (MxpBaseProperties.storageRequestUserPermission.equals("none")) {
                        ResourceUpdateUtil.proceedToMainPage();
                        return;
                    }
                }

                this.runRequestPermissionDescription();

            } else {
                ResourceUpdateUtil.proceedToMainPage();
            }
        } else {
            ResourceUpdateUtil.proceedToMainPage();
        }
    }

    public ProgressDialog getProgressDialog() {
        return this.progress;
    }

    public void setProgressDialog(ProgressDialog progress) {
        this.progress = progress;
    }
    
    private void setHybridResource() {
    	// Shows a non-cancelable horizontal progress dialog, or leaves progress null after
    	// onAppDestroy. It then starts the unzip on a daemon thread, so that thread does not keep
    	// the process alive; the thread's tasks update and dismiss this same dialog.
    	progress = new ProgressDialog(mxp);
        progress.setMessage(MessageResources.getInstance().getString(
                "mxp_resourceupdate_msg_initializing"));

        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);

        if (isDestroy == false)
            progress.show();
        else
            progress = null;

        // Unzip 스레드 수행
        ResourceUnzipThread t = new ResourceUnzipThread(this);
        t.setDaemon(true);
        t.start();    	
    }
    
    public synchronized void createDialog(int what, JSONArray jsonArr, int updateVer,
                                          ResourceUpdateIF callback) {
        // Synchronized so that dialog requests, including those from the unzip thread, reach
        // DialogManager one at a time.
        userInterface.showDialog(what, jsonArr, updateVer, callback);
    }

    public synchronized void ignoreConfirm(JSONArray jsonArr, int updateVer,
                                           ResourceUpdateIF callback) {
        userInterface.showConfirm(jsonArr, 0, updateVer, callback);
    }

    /**
     * Handle the dynamic JavaScript for a received push.
     */
    private MxpDyamicJavaScriptIF processPushIntent() {
        // Returns null unless the current intent carries isPush, so callers must allow for null.
        if (this.mxp.getIntent().getBooleanExtra("isPush", false)) {
            return new MxpDyamicJavaScriptIF() {

                @Override
                public void execute(MxpBaseDelegator owner) {
                    Intent intent = mxp.getIntent();

                    // Reads the intent when execute runs, removes the IconTitle, Badge and isPush
                    // extras, and passes the rest to the native plugin handler; after that,
                    // loadPage and onAppForeground no longer see isPush on this intent.
                    for (String key : intent.getExtras().keySet()) {
                        String tag = "MxpBaseDelegator";
                        String owLogMsg = " !!! Engine : [" + key + " ] ";
                        LogUtil.log(tag, owLogMsg);

                        if (key.equals("IconTitle") ||
                                key.equals("Badge") ||
                                key.equals("isPush")) {
                            intent.removeExtra(key);
                            String msg = " !!! Engine : delete from intent [ " + key + " ] ";
                            LogUtil.log(tag, msg);
                        }
                    }

                    MXPApplication.getNativePluginHandler(mxp).onPushMessageNotify(mxp, intent);
                }

            };
        }
        return null;
    }

    /**
     * Intercept the local notification received.
     * when the notify is run, if isLocalNotification setting, call event function
     */
    private MxpDyamicJavaScriptIF processLocalNotificationIntent() {
        if (this.mxp.getIntent().getBooleanExtra("isLocalNotification", false)) {
            return new MxpDyamicJavaScriptIF() {

                @Override
                public void execute(MxpBaseDelegator owner) {
                    Intent intent = mxp.getIntent();

                    // Same pattern for local notifications: localNotificationId, image and sound
                    // are removed while isLocalNotification stays, and then the handler is
                    // notified.
                    for (String key : intent.getExtras().keySet()) {
                        String tag = "MxpBaseDelegator";
                        String owLogMsg = " !!! Engine : [" + key + " ] ";
                        LogUtil.log(tag, owLogMsg);

                        if (key.equals("localNotificationId") ||
                                key.equals("image") ||
                                key.equals("sound")) {
                            intent.removeExtra(key);
                            String msg = " !!! Engine : delete from intent [ " + key + " ] ";
                            LogUtil.log(tag, msg);
                        }
                    }

                    MXPApplication.getNativePluginHandler(mxp).onLocalNotificationNotify(mxp, intent);
                }

            };
        }
        return null;
    }

    /**
     * Engine가 로딩됨에 따라 최초에 설정될 화면구성에 대해 설정함.
     */
    protected void addSpalshImage() {
        this.mxp.setContentView(root);

        if (isUseSplashImage == true) {
            // WebView 바인딩 및 설정 등 초기화 절차가 화면에 드러남이 없이 진행
            root.setVisibility(View.INVISIBLE);

            // clearWebCache wipes cached pages before the first load.
            if (MxpBaseProperties.clearWebCache) {
                this.appView.clearCache(true);
            }

            // With UI configuration the WebView is not added here; otherwise it goes straight into
            // root.
            if (this.mxp.isUseUIConfiguration() == false) {
                root.addView(this.appView);
            }

            File data = new File(this.mxp.getFilesDir(), "");
            File wwwLayoutFile = new File(data + "/www/" + "hybridlayout.xml");
            File layoutFile = new File(data + "/" + "hybridlayout.xml");
            // The alert appears only for a debuggable engine that has not shown it yet, when
            // hybridlayout.xml exists under www but not at the files root, UI configuration is off
            // and an update time exists. The activity flag then limits it to one showing.
            if ((R2DeviceEngineStatus.isDebuggable == true && this.mxp.isAlreadyShowHybridLayoutAlert == false) &&
                    (!layoutFile.exists() && wwwLayoutFile.exists()) && this.mxp.isUseUIConfiguration() == false && R2DeviceEngineStatus.getUpdateTime(this.mxp) != null) {
                this.mxp.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mxp);

                        builder.setTitle("R2 Error")
                                .setMessage(
                                        "This application contains hybridlayout.xml, but can't be applied. To apply hybridlayout, you should rebuild this application.")
                                .setCancelable(false).setNegativeButton("Close",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();

                    }
                });
                this.mxp.isAlreadyShowHybridLayoutAlert = true;
            }
        }
    }

    /**
     * Page loading if be registed URL, or loading start page.
     */
    protected void loadMXPPage() {
        if (isUseSplashImage == true) {
            // In splash mode the page is loaded here only for a release build without patching;
            // every other case is left to initUpdatePatch and runMainPage.
            boolean isDebug = false;
            if ((this.mxp.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                isDebug = true;

            if (MxpBaseProperties.useResourcePatch == false && isDebug == false) {
                loadPage(true, true);
            }
        } else {
            // Without splash, the page load is posted first, then header, WebView and footer are
            // stacked in root in that order, and root becomes the content view.
            loadPage(true, true);

            if (getHeaderLayout() != null) root.addView(getHeaderLayout());
            else root.removeView(getHeaderLayout());

            root.addView(appView);

            if (getFooterLayout() != null) root.addView(getFooterLayout());
            else root.removeView(getFooterLayout());

            this.mxp.setContentView(root);
        }
    }

    public void removeSplashImage() {

        if (isFirstShow == false) {
            return;
        }

        if (this.isUseSplashImage == true) {

            this.mxp.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // The 10 ms sleep runs on the UI thread, before the background is set and
                        // root becomes visible.
                        Thread.sleep(10);

                    } catch (InterruptedException e) {
                    }

                    mxp.getWindow().setBackgroundDrawableResource(android.R.color.background_dark);

                    root.setVisibility(View.VISIBLE);
                }
            });
        }

        // Cleared even when splash is unused, so every later call returns at once.
        isFirstShow = false;
    }

    /**
     * Basic initialization of the WebView.
     * Sets up the scrollbars, the download listener and the web settings.
     */
    public void init() {
        if (MxpBaseProperties.showWebViewScrollbar == true) {
            appView.setVerticalScrollBarEnabled(true);
            appView.setHorizontalScrollBarEnabled(true);

            // Overlay scrollbars are set only below API 23.
            if (Build.VERSION.SDK_INT < 23) {
                appView.setVerticalScrollbarOverlay(true);
                appView.setHorizontalScrollbarOverlay(true);
            }
        } else {
            appView.setVerticalScrollBarEnabled(false);
            appView.setHorizontalScrollBarEnabled(false);
        }


        appView.requestFocusFromTouch();

        // Downloads are not handled inside the WebView: the URL goes to an ACTION_VIEW intent, and
        // a toast appears when no app can open it.
        appView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                LogUtil.log(PROJECT_NAME, "url = " + url);
                LogUtil.log(PROJECT_NAME, "userAgent = " + userAgent);
                LogUtil.log(PROJECT_NAME, "contentDisposition = " + contentDisposition);
                LogUtil.log(PROJECT_NAME, "mimetype = " + mimetype);
                LogUtil.log(PROJECT_NAME, "contentLength = " + Long.toString(contentLength));

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                try {
                    mxp.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    MXPReportHandler.getInstance().reportException(e);
                    LogUtil.log(PROJECT_NAME, e);
                    Toast.makeText(mxp, "No Activity found to handle", Toast.LENGTH_SHORT).show();
                }
            }
        });

        WebSettings settings = appView.getSettings();

        // " MXP" is appended to the default user agent, and the result is also stored in
        // MxpBaseProperties.
        String ua = settings.getUserAgentString() + " MXP";
        settings.setUserAgentString(ua);

        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Chrome Remote Web Inspector 사용 여부 설정
            if (0 != (this.mxp.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                appView.setWebContentsDebuggingEnabled(true);
            }
        }
        
        MxpBaseProperties.setUserAgent(ua);
    }

    /**
     * Load the start page. if user-registed url, redirect to user-registed url.
     * if push arrived and push is using, we need to push handler page.
     *
     * @param init             initialization
     * @param firstPageLoading start page loading
     */
    public void loadPage(boolean init, boolean firstPageLoading) {
        // Push 수신 시 진입 페이지 처리 옵션에 따른 루트 페이지 지정

        if (mxp.getIntent().getBooleanExtra("isPush", false)) { // Push 페이지 들어올떄
            // The handler page is first normalized by checkPageExist and becomes "" when it cannot
            // be found.
            MxpBaseProperties.setPushHandlerPage(checkPageExist(MxpBaseProperties.pushHandlerPage));
            // Without forced switching, a first load opens the start page and queues the push
            // callback; a later intent runs the callback at once and keeps the current page.
            if (!MxpBaseProperties.pushForceSwitchForeground) {
                if (init) {
                    String innerUrl = MxpBaseProperties.startPage;

                    addDynamicJavaScript(processPushIntent());

                    loadUrl(innerUrl);
                } else {
                    MxpDyamicJavaScriptIF pushIntent = processPushIntent();
                    if (pushIntent != null) {
                        pushIntent.execute(this);
                    }
                }
                return;
            }
            // Push Intent 수신 시 지정된 특정 페이지로 이동
            else {
                // With the DMS console the targetSvc extra chooses the page, and a missing or
                // empty value falls back to the start page.
                if (MxpBaseProperties.useDMSPushConsole) {
                    addDynamicJavaScript(processPushIntent());

                    String url = null;
                    url = this.mxp.getIntent().getStringExtra("targetSvc");

                    // Intent에서 url을 확인할 수 없는 경우.
                    if (url == null || "".equals(url)) {
                        url = MxpBaseProperties.startPage;
                        loadUrl(url);
                    } else {
                        MxpBaseProperties.setPushHandlerPage(checkPageExist(url));
                        loadUrl(MxpBaseProperties.pushHandlerPage);
                    }
                    return;
                } else {
                    // Otherwise a non-empty handler page is loaded with the callback queued. With
                    // no handler page, a later intent runs the callback now, while a first load
                    // queues it and falls through to the start page.
                    if (MxpBaseProperties.pushHandlerPage != null
                            && MxpBaseProperties.pushHandlerPage.length() > 0) {
                        addDynamicJavaScript(processPushIntent());

                        loadUrl(MxpBaseProperties.pushHandlerPage);
                        return;
                    } else {
                        if (init == false) {
                            MxpDyamicJavaScriptIF pushIntent = processPushIntent();
                            if (pushIntent != null) {
                                pushIntent.execute(this);
                            }
                            return;
                        } else {
                            addDynamicJavaScript(processPushIntent());
                        }
                    }
                }
            }
        } else if (mxp.getIntent().getBooleanExtra("isLocalNotification", false)) {//로컬 푸시 시 발생하는 부분
            // Local notifications follow the same rule: on a later intent the callback runs now,
            // and on a first load it is queued and the start page opens.
            if (init == false) {
                MxpDyamicJavaScriptIF localNotificationIntent = processLocalNotificationIntent();
                if (localNotificationIntent != null) {
                    localNotificationIntent.execute(this);
                }
                return;
            } else {
                addDynamicJavaScript(processLocalNotificationIntent());
            }
        } else {
            // A url extra is used only together with isInvoke; a url without it is logged, and the
            // start page loads instead.
            String url = this.getStringProperty("url", null);

            if (url != null) {
                if (mxp.getIntent().getBooleanExtra("isInvoke", false) == true) {
                    // if there is an url set in the intent extras, then
                    // load that page.
                    loadUrl(url);
                    return;
                } else {
                    LogUtil.log(PROJECT_NAME, "ERROR : Does not match extra data of Intent");
                }
            } else if (firstPageLoading == false) {
                return;
            } else if (this.mxp.isUseUIConfiguration() == true) {
                HybridLayoutManager.getInstance().load();
                return;
            }
        }

        // Load the start page.
        loadUrl(MxpBaseProperties.startPage);
    }

    /**
     * appView Load the url on the UI thread.
     * UI Thread, runOnUiThread 조심해서 사용해야함.
     *
     * @param url page url
     */
    public void loadUrl(final String url) {
        // Posts the load to the UI thread so worker threads can call this; the page loads after
        // this method returns.
        mxp.runOnUiThread(new Runnable() {
            public void run() {
                mxp.loadUrl(url);
            }
        });
    }

    /**
     * appView Load the url on the UI thread. The delay is not used.
     *
     * @param url   page url
     * @param delay not used
     */
    public void loadUrl(final String url, int delay) {
        mxp.runOnUiThread(new Runnable() {
            public void run() {
                mxp.loadUrl(url);
            }
        });
    }

    /**
     * Clear the history so the user can't navigate into the page.
     */
    public void clearHistory() {
        this.mxp.getAppView().clearHistory();
    }

    /**
     * Returns a String property value of the intent extras or a default value if not found.
     */
    public String getStringProperty(String name, String defaultValue) {
        Bundle b = this.mxp.getIntent().getExtras();
        // Gives the default both when the intent has no extras at all and when the key is missing;
        // the default itself may be null.
        if (b == null) {
            return defaultValue;
        }
        String p = b.getString(name);
        if (p == null) {
            return defaultValue;
        }
        return p;
    }

    /**
     * As SingleTop, Send intent data by onNewIntent() When app is running.
     *
     * @param intent the new intent
     */
    public void onNewIntent(Intent intent) {

        // The flag is set before the pending-intent check; onAppForeground reads it later and
        // reports the open as a new intent.
        intent.putExtra("isNewIntent", true);

        // When AppIntentLauncher takes the intent, it is not stored and no page is loaded.
        if (AppIntentLauncher.handlePendingIntent(mxp, appView)) {
            return;
        }

        mxp.setIntent(intent);
        // init false makes push and local notification callbacks run immediately instead of
        // waiting in the queue; firstPageLoading false keeps a plain intent from reloading the
        // start page.
        loadPage(false, false);
    }

    public void onAppForeground() {
        boolean pushEnable = this.mxp.getIntent().getBooleanExtra("isPush", false);
        boolean newIntent = this.mxp.getIntent().getBooleanExtra("isNewIntent", false);

        // useDMSPushConsole selects the DMS feedback format; both formats take the isPush and
        // isNewIntent extras.
        if (MxpBaseProperties.useDMSPushConsole) {
            setFeedbackDataDMS(pushEnable, newIntent);
        } else {
            setFeedbackData(pushEnable, newIntent);
        }

        // remove the new intent flag
        this.mxp.getIntent().removeExtra("isNewIntent");
    }

    public void onAppDestroy() {
        // AlertBuilder와 ProgressDialog 해제
        setIsDestroy(true);
        // The static flag is set first so that dialog tasks still waiting on the UI thread skip
        // showing. After that the dialog manager is released and any progress dialog is dismissed
        // and cleared.
        if (userInterface != null) {
            userInterface.release();
        }

        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    public void sendJavascript(String js) {
        this.mxp.sendJavascript(js);
    }

    protected void initPushService() {
        LogUtil.log(PROJECT_NAME, "initPushService() call");
        recvFcmToken(this.mxp.getApplicationContext());
    }

    public static void recvFcmToken(Context context) {
        /*
         * Firebase토큰 등록
         */

        try {
            // The token arrives asynchronously and FcmTokenListener handles it.
            // IllegalStateException covers an uninitialized Firebase and NoClassDefFoundError a
            // build without the Firebase library; both are only logged.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new FcmTokenListener(context));
        } catch (IllegalStateException e) {
            LogUtil.log(PROJECT_NAME, "MXPBaseDelegator" + " recvFcmToken failed : Firebase not initialized.");
        } catch (NoClassDefFoundError e) {
            LogUtil.log(PROJECT_NAME, "MXPBaseDelegator" + " recvFcmToken failed : no push use");
        }
    }

    public static void onNewToken(Context context, String firebaseToken) {
        LogUtil.log(PROJECT_NAME, "MXPBaseDelegator" + " onNewToken call");

        LogUtil.log(PROJECT_NAME, "Firebase" + " getToken() = " + (firebaseToken != null ? "****" : null));

        // Null or empty tokens are ignored. Otherwise the token is stored, ':' and '-' are
        // stripped from the device id ("AB:CD-12" becomes "ABCD12"), and both go to the native
        // plugin handler with the push URL and app id.
        if (firebaseToken != null && !"".equals(firebaseToken)) {

            MxpBaseProperties.setDeviceToken(firebaseToken);
            String pushURL = MxpBaseProperties.pushServerURL;

            String deviceId = DeviceUtil.getUniqueId(context);
            if (deviceId != null) {
                deviceId = deviceId.replaceAll(":", "");
                deviceId = deviceId.replaceAll("-", "");
            }

            MXPApplication.getNativePluginHandler(context).onDeviceTokenReceive(pushURL, firebaseToken, deviceId, MxpBaseProperties.appId);
        }
    }

    /**
     * Add the dynamic JavaScript.
     *
     * @param script the script to add
     */
    public synchronized void addDynamicJavaScript(MxpDyamicJavaScriptIF script) {
        // Null is accepted here; executeDynamicJavaScript skips it.
        dynamicScripts.add(script);
    }


    /**
     * Remove the dynamic JavaScript.
     *
     * @param script the script to remove
     */
    public synchronized void removeDynamicJavaScript(MxpDyamicJavaScriptIF script) {
        dynamicScripts.remove(script);
    }

    /**
     * 고유한 동적 js를 실행해 줌.
     */
    public void executeDynamicJavaScript() {
        // Each queued script runs once, in insertion order, and then the list is emptied, so a
        // second call does nothing until more scripts are added.
        for (MxpDyamicJavaScriptIF script : dynamicScripts) {
            if (script != null) {
                script.execute(this);
            }
        }
        dynamicScripts.clear();
    }

    /**
     * 바인딩 여부 플래그를 설정.
     *
     * @param isBounds bound state
     */
    public synchronized void setBounds(boolean isBounds) {
        this.bound = isBounds;
    }

    /**
     * setBounds()에서 설정한 플래그의 상태를 반환.
     */
    public synchronized boolean isBounds() {
        return bound;
    }

    public String checkPageExist(String pageUrl) {
        // Absolute http, https and file URLs are returned unchanged.
        if (pageUrl.startsWith("http://")
                || pageUrl.startsWith("https://")
                || pageUrl.startsWith("file://")) {
            return pageUrl;
        } else {
            boolean isDebug = false;
            if ((this.mxp.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                isDebug = true;

            // A release build without patching looks for the page under www in the APK assets: a
            // missing asset gives "", and a found one gives its changePagePath form.
            if (MxpBaseProperties.useResourcePatch == false && isDebug == false) {
                try {
                    this.mxp.getResources().getAssets().open("www" + File.separator + pageUrl);
                    return MxpBaseProperties.changePagePath(pageUrl);
                } catch (IOException ex) {

                    return "";
                }
            } else {
                //공백 현재 url 그대로 사용.  res에 push 기본셋이 없는 경우.
                if ("".equals(pageUrl)) {
                    return pageUrl;
                } else {
                    // Otherwise a non-empty page is mapped by changePagePath and checked with
                    // FileUtils.resolveFilePath, while "" comes back unchanged. Example:
                    // "push.html" returns its changed path if that resolves, and "" if not.
                    pageUrl = MxpBaseProperties.changePagePath(pageUrl);

                    try {
                        FileUtils.resolveFilePath(pageUrl);
                    } catch (FileNotFoundException ex) {
                        return "";
                    } catch (IOException ex) {
                        return "";
                    }

                }
            }

            return pageUrl;
        }
    }

    // 자원 업데이트 후 R2 클라이언트 재실행
    public void reRunR2Client() {
        // Restarts the client first, then clears the update flag that runResourceAutoPatchMode
        // set.
        if (this.mxp instanceof MXPBaseActivity) {
            this.mxp.runR2Client();
        }

        // 리소스 업데이트 실행 플래그 해제
        R2DeviceEngineStatus.setIsExecutingUpdateResource(false);
    }

    /**
     * Completion callback for recvFcmToken. Failed tasks are ignored, and a successful token goes
     * through the same steps as onNewToken; any exception along the way is only logged. The stored
     * context serves the device id and the handler lookup.
     */
    static final class FcmTokenListener implements OnCompleteListener<InstanceIdResult> {
        private Context context;

        public FcmTokenListener(Context context) {
            this.context = context;
        }

        @Override
        public void onComplete(Task<InstanceIdResult> task) {
            if (!task.isSuccessful()) return;

            InstanceIdResult result    = task.getResult();
            String           fcmToken  = result.getToken();

            try {
                LogUtil.log(PROJECT_NAME, "MXPBaseDelegator" + " recvFcmToken call");
                LogUtil.log(PROJECT_NAME, "Firebase" + " getToken() = " + (fcmToken != null ? "****" : null));

                if (fcmToken != null && !"".equals(fcmToken)) {

                    MxpBaseProperties.setDeviceToken(fcmToken);
                    String pushURL = MxpBaseProperties.pushServerURL;

                    String deviceId = DeviceUtil.getUniqueId(context);
                    if (deviceId != null) {
                        deviceId = deviceId.replaceAll(":", "");
                        deviceId = deviceId.replaceAll("-", "");
                    }

                    MXPApplication.getNativePluginHandler(this.context).onDeviceTokenReceive(pushURL, fcmToken, deviceId, MxpBaseProperties.appId);
                }
            } catch (Exception ex) {
                LogUtil.log(PROJECT_NAME, ex);
            }
        }
    }
}
