/*
 * Holds the SDK's single process-wide instance and its lifecycle. init stores the context, builds
 * the supporting singletons, starts server time sync and registers for app foreground and
 * background events. It then scans the device for root and for high-risk apps and reports both to
 * the server per user. Foreground and background events drive resumeApp and pauseApp, which handle
 * cached keys and the session timestamp. removeAllUsers and resetState undo init by clearing the
 * static instance fields, after which runOnMainThread runs tasks inline.
 */
package tech.brisavik.sdk.v5;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.scottyab.rootbeer.RootBeer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AppLifecycleObserver;
import unnamed.ConfirmCallback;
import unnamed.PCNetError;
import unnamed.PcError;

public class PCSDK implements AppLifecycleObserver {
    /**
     * Set by init and cleared by resetState; getInstance and runOnMainThread read it.
     */
    private static PCSDK instance;
    
    private boolean initialized;
    private boolean paused = false;
    /**
     * Cleared to false by each init, so setApiVersionFixed only sticks when called after init.
     */
    boolean apiVersionFixed;
    private Context appContext;
    /**
     * Set to true only by resetState.
     */
    protected boolean wiped;
    Map<String, String> highRiskApps;

    /**
     * Runs the task inline when the SDK is not set up (no instance, no context or init not
     * finished) or when already on the main thread, and otherwise posts it to the main looper, so
     * callers cannot rely on it being asynchronous.
     */
    protected static void runOnMainThread(Runnable task) {
        if (instance == null || instance.appContext == null || !instance.isInitialized()) {
            task.run();
            return;
        }

        Looper looper = instance.appContext.getMainLooper();
        if (looper == null || looper.getThread() == null || looper.getThread().equals(Thread.currentThread())) {
            task.run();
        } else {
            PCSDKLogger.debug("PCSDK-SDK", "Posting callback execution to a main thread");

            Handler handler = new Handler(instance.appContext.getMainLooper());
            handler.post(task);
        }
    }

    /**
     * Called by the process lifecycle once registerLifecycleObserver has added this object.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void startApp() {
        PCSDKLogger.info("Lifecycle", "App in foreground");
        resumeApp();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void stopApp() {
        PCSDKLogger.info("Lifecycle", "App in background");
        pauseApp();
    }

    /**
     * Any Error thrown by the root check is logged and reported as not rooted, so a failed check
     * returns false.
     */
    public boolean checkRoot() {
        PCSDKLogger.info("PCSDK-SDK", "   --- checkRoot started");
        RootBeer rootChecker = new RootBeer(appContext);
        rootChecker.setLogging(PCSDKLogger.enabled);

        try {
            return rootChecker.isRooted();
        } catch (Error ex) {
            PCSDKLogger.errorWithThrowable("PCSDK-SDK", "Caught exception while checking root", ex);
        }

        return false;
    }

    public void clearCacheTempFiles(){

        // Deletes only top-level cache files whose names end in .tbd; File.list returns null when
        // the directory cannot be read, and a failed delete is only logged.
        String[] list = appContext.getCacheDir().list();

        if (list == null) {
            PCSDKLogger.info("PCSDK-SDK", "No files in cache dir");
        } else {

            for (String path : list) {
                PCSDKLogger.info("PCSDK-SDK", "File in cache: " + path);

                if (path.endsWith(".tbd")) {

                    boolean deleted = (new File(appContext.getCacheDir(), path)).delete();
                    PCSDKLogger.info("PCSDK-SDK", "Deleted: " + deleted);
                }
            }
        }
    }

    public enum Flow{
        PCUser,
        PCTransaction,
        PCRestoreRequisites,
        PCLogin,
        PCeKYC,
        None
    }

    /**
     * One timestamp is taken so the saved keys and the session stamp record the same moment;
     * location updates stop while paused.
     */
    void pauseApp() {
        PCSDKLogger.info("PCSDK-SDK", "pause...");
        paused = true;

        long currentTimestamp = System.currentTimeMillis();

        KeyCache.saveKeys(currentTimestamp);
        DeviceInfo.getInstance().disableLocationUpdates();
        DeviceInfo.getInstance().setSessionTimestamp(currentTimestamp);
    }

    /**
     * Uses one timestamp for both the key-cache expiry and the session renewal check.
     */
    void resumeApp() {
        PCSDKLogger.info("PCSDK-SDK", "   --- resuming...");
        paused = false;

        long currentTimestamp = System.currentTimeMillis();

        KeyCache.removeExpired(currentTimestamp);
        DeviceInfo.getInstance().renewSessionIfExpired(currentTimestamp);
    }


    /**
     * Exempts these packages only from the permission-pair rule in getSpyAppsList; it has no
     * effect on the remote-access check.
     */
    private final List<String> trustedPackages = new ArrayList<String>() {{
        add("com.sec.android.easyMover");
        add("com.google.android.apps.nbu.files");
        add("com.kaspersky.kes");
        add("com.kms.free");
        add("com.huawei.appmarket");
        add("com.huawei.hwid");
    }};

    /**
     * Reported by getSpyAppsList whenever installed, regardless of their permissions or the system
     * flag.
     */
    private final List<String> remoteAccessPackages = new ArrayList<String>() {{
        add("com.teamviewer.quicksupport.market");
        add("com.teamviewer.host.market");
        add("com.teamviewer.pilot");
    }};

    /**
     * Maps package name to label for each installed package that is in remoteAccessPackages, or
     * that requests both PACKAGE_USAGE_STATS and SYSTEM_ALERT_WINDOW while being neither this app,
     * a trusted package nor a system app. Keying by package name lists a package caught by both
     * rules once, and an empty map means nothing matched.
     */
    public HashMap<String, String> getSpyAppsList() {
        PCSDKLogger.info("PCSDK-SDK", "   --- getSpyAppsList started");
        HashMap<String, String> spyApps = new HashMap<>();
        PackageManager manager = appContext.getPackageManager();

        for (PackageInfo packageInfo : manager.getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS)) {
            if (packageInfo == null) {
                continue;
            }

            // Packages requesting no permissions skip only the permission rule and can still match
            // the remote-access list below.
            if (packageInfo.requestedPermissions != null) {
                if (packageInfo.packageName.equals(appContext.getPackageName())) { // skip current app
                    continue;
                }

                List<String> permissions = Arrays.asList(packageInfo.requestedPermissions);
                if (permissions.contains(Manifest.permission.PACKAGE_USAGE_STATS)
                        && permissions.contains(Manifest.permission.SYSTEM_ALERT_WINDOW)) {

                    boolean trusted = trustedPackages.contains(packageInfo.packageName); //add exceptions here
                    if (!trusted && !isSystemApp(packageInfo)) {
                        String applicationName = manager.getApplicationLabel(packageInfo.applicationInfo).toString();
                        spyApps.put(packageInfo.packageName, applicationName);
                        PCSDKLogger.info("PCSDK-SDK", "getSpyAppsList():" +
                                "package = " + packageInfo.packageName + ", applicationName = " + applicationName);
                    }
                }
            }

            if (remoteAccessPackages.contains(packageInfo.packageName)) {
                String applicationName = manager.getApplicationLabel(packageInfo.applicationInfo).toString();
                spyApps.put(packageInfo.packageName, applicationName);
                PCSDKLogger.info("PCSDK-SDK", "getSpyAppsList():" +
                        "package = " + packageInfo.packageName + ", applicationName = " + applicationName);
            }
        }
        PCSDKLogger.info("PCSDK-SDK", "   --- getSpyAppsList finished");
        return spyApps;
    }

    /**
     * Runs synchronously on the caller's thread, including the root check and the package scan;
     * the server events it starts have callbacks that only log.
     */
    public void init(Context context) {
        PCSDKLogger.info("PCSDK-SDK", "   --- init started");

        appContext = context;
        // On a first init, initialized is still false here, so runOnMainThread runs any task
        // inline while the objects below are being built.
        instance = this;

        // These are built only for their side effects; resetState later nulls the static instance
        // fields of the first four.
        new PCInteractionManager(context);
        new RecordStorage(context);
        new DeviceInfo();
        new AutoSigner();
        CryptoFacade.initStore(context);

        // The corrector becomes the shared time source before the controller starts syncing with
        // it.
        ServerTimeCorrector serverTimeCorrector = new ServerTimeCorrector(context);
        TimeSyncHelper.timeSource = serverTimeCorrector;

        TimeSyncController timeSyncController = new TimeSyncController(serverTimeCorrector);
        timeSyncController.start(TimeSyncHelper.syncListener);

        initialized = true;
        apiVersionFixed = false;
        highRiskApps = null;

        // Registration is posted to the main looper because androidx lifecycles accept addObserver
        // only on the main thread; when init runs there, this happens after init returns.
        new Handler(context.getMainLooper()).post(this::registerLifecycleObserver);

        PCSDKLogger.info("PCSDK-SDK", "Checking root access on the device");
        if (checkRoot()) {
            PCSDKLogger.warn("PCSDK-SDK", "Root access is detected");

            // Each matching user gets a separate RootDetected event and callback; a failure is
            // logged using whichever of the two errors is non-null, and nothing is retried.
            final List<PcUser> users = PCUsersManager.getAllUsers();
            if (users.size() > 0) {
                PCSDKLogger.info("PCSDK-SDK", "Storage is not empty, trying to send event RootDetected for each key");

                for (final PcUser user: users) {
                    // Events are sent only for users whose collect-events flag is set.
                    if (user.isFlagCollectEvents()) {
                        SecurityEvent rootDetected = new SecurityEvent(SecurityEvent.EventType.RootDetected);
                        PCInteractionManager.getInstance().sendEvent(user, rootDetected,
                                new ConfirmCallback() {
                                    @Override
                                    public void onSuccess() {
                                        PCSDKLogger.info("PCSDK-SDK",
                                                "Event about the root access for user " + user.userId + " was registered");
                                    }

                                    @Override
                                    public void onError(PcError pcError, PCNetError pcNetError) {
                                        PCSDKLogger.warn("PCSDK-SDK",
                                                "Could not send event about the root access for user " + user.userId +
                                                        ": " + (pcError == null ? pcNetError : pcError).getDescription());
                                    }
                                });
                    }
                }
            }
        }

        PCSDKLogger.info("PCSDK-SDK", "Checking high risk apps on the device");
        final HashMap<String, String> spyAppsMap = this.getSpyAppsList();
        if (!spyAppsMap.isEmpty()) {
            PCSDKLogger.warn("PCSDK-SDK", "High risk apps were found on the device");

            final List<PcUser> users = PCUsersManager.getAllUsers();
            if (users.size() > 0) {
                PCSDKLogger.info("PCSDK-SDK", "Storage is not empty, trying to send event HighRiskAppsDetected for each key");

                for (final PcUser user: users) {
                    if (user.isFlagCollectEvents()) {
                        // Every event shares the same spyAppsMap instance built above.
                        SecurityEvent spyEvent = new SecurityEvent(SecurityEvent.EventType.HighRiskAppsDetected, spyAppsMap);
                        PCInteractionManager.getInstance().sendEvent(user, spyEvent,
                                new ConfirmCallback() {
                                    @Override
                                    public void onSuccess() {
                                        PCSDKLogger.info("PCSDK-SDK", "Event about detection of high risk apps for user " + user.userId
                                                + " was registered");
                                    }

                                    @Override
                                    public void onError(PcError pcError, PCNetError pcNetError) {
                                        PCSDKLogger.warn("PCSDK-SDK", "Could not send event about high risk apps for user " + user.userId
                                                + ": " + (pcError == null ? pcNetError : pcError).getDescription());
                                    }
                                });
                    }
                }
            }
        }

        PCSDKLogger.info("PCSDK-SDK", "   --- init finished");
    }

    private void registerLifecycleObserver() {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public void removeAllUsers() {
        PCSDKLogger.info("PCSDK-SDK", "Removing all users");

        // Users are freed and reset before the crypto store is cleared, and resetState runs last
        // because it drops the context that clearStore still receives.
        for (PcUser user : PCUsersManager.getAllUsers()) {
            user.resetFree();

            PCSDKLogger.info("PCSDK-SDK", "Deleted user " + user.getUserId() + ": " + PCUsersManager.resetUser(user));
        }

        boolean keyRemovalResult = CryptoFacade.clearStore(appContext);
        PCSDKLogger.info("PCSDK-SDK", "Deleted encryption key: " + keyRemovalResult);

        resetState();
    }

    public void resetState() {
        PCSDKLogger.info("PCSDK-SDK", "   --- resetting state...");

        PCUsersManager.releaseKeyHandles();

        wiped = true;
        // Posted like the registration in init, so it runs after it: a reset SDK gets no more
        // lifecycle events, and an init after this registers again.
        new Handler(Looper.getMainLooper()).post(() -> ProcessLifecycleOwner.get().getLifecycle().removeObserver(this));
        // PCSDK.instance must be non-null here, so resetState needs a prior init and cannot run
        // twice without an init in between.
        PCSDK.instance.appContext = null;

        // Nulls the singletons init created, so the next init builds fresh ones.
        PCInteractionManager.instance = null;
        RecordStorage.instance = null;
        DeviceInfo.instance = null;
        AutoSigner.instance = null;

        // From here runOnMainThread and getInstance see no SDK until init runs again.
        PCSDK.instance = null;
    }

    public void setApiVersionFixed(boolean value) {
        PCSDKLogger.info("PCSDK-SDK", "API version is fixed: " + value);
        apiVersionFixed = value;
    }

    private boolean isSystemApp(PackageInfo packageInfo) {
        return (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public static Flow resolveFlow(String requestOrResponse){
        return TimeSyncHelper.detectRequestType(requestOrResponse);
    }

    protected static PCSDK getInstance() {
        return instance;
    }

    public static String getVersion() {
        return "6.0.355";
    }

    /**
     * True from ON_STOP until the next ON_START, through pauseApp and resumeApp.
     */
    protected boolean isPaused() {
        return paused;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Null before init and after resetState.
     */
    public Context getContext() {
        return appContext;
    }

    public void setLogLevel(int level) {
        PCSDKLogger.setLevel(level);
    }
}
