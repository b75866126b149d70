/*
 * Collects a snapshot of device, app, telephony, Wi-Fi, accelerometer, memory and location data
 * and turns it into one nested JSON object, and also builds small event objects that carry the
 * current session and event IDs. getDeviceInfo calls initManagers, which fetches system services
 * from the context held by PCSDK into shared fields and then builds the nested holder classes.
 * Each holder reads all its values in its constructor through the outer class's getters, and its
 * toJson only serializes what it stored. The getters depend on the manager fields, so the holders
 * have to be built after the managers, as initManagers does. LocationTracker stays registered for
 * updates after initManagers until disableLocationUpdates removes it.
 */
package tech.brisavik.sdk.v5;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;

import androidx.core.content.ContextCompat;

import com.scottyab.rootbeer.RootBeer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most getters pass their result through trimOrEmpty and so return an empty string instead of
 * null. The exceptions are getAppName and getScreenDensity, which return null when no context is
 * set.
 */
public final class DeviceInfo {

    /**
     * Each constructor call overwrites this, so getInstance returns the most recently created
     * object, or null before any is created.
     */
    static DeviceInfo instance;
    /**
     * Wall-clock milliseconds of the last successful build in getDeviceInfo. The starting zero,
     * together with a null cachedInfo, forces the first call to build.
     */
    long cacheTime = 0;
    /**
     * getDeviceInfo returns this same object, not a copy, while the cache is valid, so a caller
     * that changes the returned JSON also changes later cached results.
     */
    JSONObject cachedInfo = null;
    /**
     * The mask the cached JSON was built for. A call with any other mask rebuilds, even inside the
     * ten-minute window.
     */
    int cachedMask;
    /**
     * Random UUID string that only generateSessionId replaces; that runs in the constructor and
     * from renewSessionIfExpired.
     */
    String sessionId;
    /**
     * Compared in renewSessionIfExpired and set only through setSessionTimestamp. While it is
     * still zero, any timestamp at least the timeout value renews the session.
     */
    long sessionTimestamp;
    /**
     * Written into every event built by createEvent, so events share one ID until generateEventId
     * runs again.
     */
    String eventId;
    /**
     * initManagers fills these service fields and never resets them. A value fetched by an earlier
     * call therefore survives a later failed permission check or a missing context.
     */
    ActivityManager activityManager;
    LocationManager locationManager;
    WifiManager wifiManager;
    WindowManager windowManager;
    /**
     * Default accelerometer, or null when the device has none. hasSensor and every sensor getter
     * read it.
     */
    Sensor sensor;
    /**
     * Created once per DeviceInfo and reused by every initManagers call, so its best location
     * survives rebuilds.
     */
    LocationTracker locationTracker = new LocationTracker();
    /**
     * The holders below are replaced with new objects on every initManagers call.
     */
    DeviceDetails deviceDetails;
    AppInfo appInfo;
    SimInfo simInfo;
    /**
     * Taken from wifiManager only when ACCESS_WIFI_STATE is granted. The SSID, local IP and, below
     * Android 6, MAC getters read it.
     */
    WifiInfo wifiInfo;
    WifiDetails wifiDetails;
    MemoryInfo memoryInfo;
    SensorInfo sensorInfo;
    TelephonyManager telephonyManager;

    /**
     * Sets up fresh session and event IDs but fetches no services, so initManagers has to run
     * before the manager-based getters return anything.
     */
    public DeviceInfo() {
        instance = this;
        generateSessionId();
        generateEventId();
    }

    @SuppressLint("HardwareIds")
    String getAndroidId() {
        String value = null;
        try {
            if (PCSDK.getInstance().getContext() != null) {
                value = Settings.Secure.getString(PCSDK.getInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        } catch (Exception e) {
        }
        return trimOrEmpty(value);
    }

    protected void renewSessionIfExpired(long timestamp) {
        // A session whose recorded start is at least TimeSyncHelper.SYNC_TIMEOUT_MILLIS older than the
        // given time gets a new random ID. The start time itself is changed only through
        // setSessionTimestamp.
        if (timestamp - sessionTimestamp >= TimeSyncHelper.SYNC_TIMEOUT_MILLIS) generateSessionId();
    }

    /**
     * Reports the total size, not the free space, of primary external storage. When
     * isExternalStorageMounted says no, the result is zero, which matches hasExternalSdCard being
     * false in MemoryInfo.
     */
    long getExternalStorageSize() {
        if (isExternalStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            return getStorageSize(path);
        } else return 0;
    }

    /**
     * Returns name of the current application.
     *
     * @return name of the current application.
     */
    String getAppName() {
        // Unlike most getters, a missing context or package manager returns null here rather than
        // an empty string.
        if (PCSDK.getInstance().getContext() == null) return null;
        PackageManager packageManager = PCSDK.getInstance().getContext().getPackageManager();
        if (packageManager == null) {
            return null;
        }
        ApplicationInfo applicationInfo = null;
        try {
            // Looks up the app's own package. A NameNotFoundException leaves applicationInfo null,
            // and the label then becomes an empty string.
            applicationInfo = packageManager.getApplicationInfo(PCSDK.getInstance().getContext().getApplicationInfo().packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
        }
        final String appName = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "");
        return trimOrEmpty(appName);
    }

    /**
     * Total size of the data partition, computed by getStorageSize.
     */
    long getInternalStorageSize() {
        File path = Environment.getDataDirectory();
        return getStorageSize(path);
    }

    /**
     * Method that returns total device RAM
     * Returns device memory in bytes. On some Android systems, this value may be less due to reserved memory for a GPU.
     * When the system reports nothing, the first figure of /proc/meminfo (in kB) is returned instead,
     * in bytes.
     *
     * @return device memory
     */
    long getTotalRam() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        long totalMem = 0;
        // The system figure is tried first. A zero result, whether from a null activityManager or
        // from the system, leads to the /proc/meminfo fallback.
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
            totalMem = memoryInfo.totalMem;
        }
        if (totalMem == 0) {
            try {
                RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
                // Every non-digit is stripped from the first line. For example, "MemTotal:
                // 3951234 kB" becomes 3951234 kB, that is 4046063616 bytes. A number too large for
                // an int throws NumberFormatException, which this catch does not handle.
                totalMem = Integer.parseInt(reader.readLine().replaceAll("\\D+", "")) * 1024L;
                reader.close();
            } catch (IOException e) {
            }
        }
        return totalMem;
    }

    /**
     * Joins the WebView default user agent and the http.agent property with a double underscore. A
     * null property shows up as the text null after the separator. WebSettings is called outside
     * any try, so a failure there propagates up through WifiDetails and initManagers, and
     * getDeviceInfo then returns null.
     */
    String getUserAgent() {
        String value = null;
        if (PCSDK.getInstance().getContext() != null) {
            String defaultUserAgent = WebSettings.getDefaultUserAgent(PCSDK.getInstance().getContext());
            String systemUserAgent = System.getProperty("http.agent");
            value = defaultUserAgent + "__" + systemUserAgent;
        }
        return trimOrEmpty(value);
    }

    /**
     * Returns the cached JSON, a newly built one, or null when any step throws. A failed build
     * leaves the previous cache untouched, because the cache fields are assigned only after every
     * section is in place.
     */
    public JSONObject getDeviceInfo(int mask) {
        JSONObject deviceDict = null;
        try {
            long timestamp = new Date().getTime();
            // A stored result younger than ten minutes (10 * 60 * 1000 = 600000 ms) is returned as
            // built, when it was built for the same mask, so "sim" and "location" appear as asked.
            if (timestamp - cacheTime <= 10 * 60 * 1000L && cachedInfo != null && cachedMask == mask) {
                PCSDKLogger.debug("DeviceInfo", "device info taken from cache: " + cachedInfo.toString());
                return cachedInfo;
            }
            // Every rebuild refetches the services, re-reads every value through new holder
            // objects and registers the location listener again.
            initManagers();
            deviceDict = new JSONObject();
            // A holder whose toJson fails returns null, and JSONObject.put with a null value
            // removes the key. That section is then missing rather than null.
            deviceDict.put("device", deviceDetails.toJson());
            deviceDict.put("app", appInfo.toJson());
            // The sim section is written only when BitFlags.hasFlag8 accepts the mask. The SIM
            // holder has already been built in initManagers either way.
            if (BitFlags.hasFlag8(mask)) {
                deviceDict.put("sim", simInfo.toJson());
            }
            deviceDict.put("wifi", wifiDetails.toJson());
            // Without an accelerometer an empty object is written instead of zeros and empty
            // strings.
            deviceDict.put("sensor", sensorInfo.present ? sensorInfo.toJson() : new JSONObject());
            deviceDict.put("memory", memoryInfo.toJson());
            // Written only when BitFlags.hasFlag16 accepts the mask. It reports the tracker's
            // stored best fix, which may come from an earlier update, or zeros if no fix has ever
            // been stored.
            if (BitFlags.hasFlag16(mask)) {
                deviceDict.put("location", locationTracker.toJson());
            }
            PCSDKLogger.debug("DeviceInfo", "device info updated: " + deviceDict.toString());
            cachedInfo = deviceDict;
            cachedMask = mask;
            cacheTime = timestamp;
        } catch (Exception e) {
            return null;
        }
        return deviceDict;
    }

    /**
     * Any exception, including a null context, gives a version code of zero.
     */
    int getAppVersionCode() {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = PCSDK.getInstance().getContext().getPackageManager().getPackageInfo(PCSDK.getInstance().getContext().getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
        }
        return versionCode;
    }

    /**
     * An eventType of 3 selects the keys device_event_id and session_id; any other value uses
     * eventID and sessionID. The values are the current fields, with device_time taken from the
     * clock at call time.
     */
    public JSONObject createEvent(int eventType) {
        JSONObject event = null;
        try {
            event = new JSONObject();
            event.put(eventType == 3 ? "device_event_id" : "eventID", eventId);
            event.put("device_time", System.currentTimeMillis());
            event.put(eventType == 3 ? "session_id" : "sessionID", sessionId);
            PCSDKLogger.debug("DeviceInfo", "   event: " + event.toString());
        } catch (Exception e) {
            return null;
        }
        return event;
    }

    /**
     * A null versionName becomes an empty string through trimOrEmpty. A failed lookup is logged
     * and also gives an empty string.
     */
    String getAppVersionName() {
        String versionName = "";
        try {
            PackageInfo packageInfo = PCSDK.getInstance().getContext().getPackageManager().getPackageInfo(PCSDK.getInstance().getContext().getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("DeviceInfo", "Caught exception while trying to get app version", e);
        }
        return trimOrEmpty(versionName);
    }

    @SuppressLint("MissingPermission")
    protected void initManagers() {
        if (PCSDK.getInstance().getContext() != null) {
            PermissionChecker permissionChecker = new PermissionChecker(PCSDK.getInstance().getContext());
            wifiManager = (WifiManager) PCSDK.getInstance().getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // wifiManager is kept even without ACCESS_WIFI_STATE. wifiInfo is refreshed only when
            // that permission is granted.
            if (wifiManager != null && permissionChecker.hasPermission(Manifest.permission.ACCESS_WIFI_STATE))
                wifiInfo = wifiManager.getConnectionInfo();
            if (permissionChecker.hasPermission(Manifest.permission.READ_PHONE_STATE))
                telephonyManager = (TelephonyManager) PCSDK.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Either location permission is enough. Without both, locationManager keeps its old
            // value, and on a first call startLocationUpdates only logs an error.
            if (permissionChecker.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) || permissionChecker.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION))
                locationManager = (LocationManager) PCSDK.getInstance().getContext().getSystemService(Context.LOCATION_SERVICE);
            activityManager = (ActivityManager) PCSDK.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
            windowManager = (WindowManager) PCSDK.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
            SensorManager sensorManager = (SensorManager) PCSDK.getInstance().getContext().getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null)
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        // Built only after the services above, because each constructor reads them through the
        // getters.
        sensorInfo = new SensorInfo(this);
        simInfo = new SimInfo(this);
        wifiDetails = new WifiDetails(this);
        deviceDetails = new DeviceDetails(this);
        appInfo = new AppInfo(this);
        memoryInfo = new MemoryInfo(this);
        // Registers the tracker again on every call, with whatever locationManager currently
        // holds.
        locationTracker.startLocationUpdates(locationManager);
    }

    /**
     * Splits each /proc/cpuinfo line at a colon followed by whitespace. For example, "processor\t:
     * 7" gives the key processor (trimmed) and the value 7. A repeated key, such as the per-core
     * processor lines, keeps only its last value. A line with nothing after the colon gives one
     * part and is skipped. Only the second part is kept, so a value that itself contains a colon
     * and space is cut there.
     */
    HashMap<String, String> getCpuInfo() {
        HashMap<String, String> cpuData = new HashMap<>();
        try {
            FileReader fstream = new FileReader("/proc/cpuinfo");
            BufferedReader in = new BufferedReader(fstream, 8192);
            String line;
            while ((line = in.readLine()) != null) {
                String[] data = line.split(":\\s+");
                if (data.length > 1) {
                    cpuData.put(data[0].trim(), data[1]);
                }
            }
            in.close();
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("DeviceInfo", "Cannot get CPU info", e);
        }
        return cpuData;
    }

    void generateSessionId() {
        sessionId = UUID.randomUUID().toString();
    }

    protected void generateEventId() {
        eventId = UUID.randomUUID().toString();
    }

    /**
     * Returns name of default browser, if specified, or empty string.
     *
     * @return name of default browser, if specified, or empty string.
     */
    String getDefaultBrowser() {
        // Resolves a view intent for a bare http URL with MATCH_DEFAULT_ONLY. When several
        // browsers are installed and none is the default, the platform can resolve to its chooser
        // activity, and that package is what gets reported.
        String defaultBrowser = null;
        if (PCSDK.getInstance().getContext() != null) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
            ResolveInfo resolveInfo = PCSDK.getInstance().getContext().getPackageManager().resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null) {
                final ActivityInfo activity = resolveInfo.activityInfo;
                defaultBrowser = activity.packageName;
            }
        }
        return trimOrEmpty(defaultBrowser);
    }

    String getBluetoothName() {
        String bluetoothDeviceName = null;
        try {
            // From Android 12 (S) on, reading the adapter name needs BLUETOOTH_CONNECT, and
            // without it the method only warns. Older versions skip the check. A device without an
            // adapter makes getAdapter return null, and the resulting exception is logged and
            // gives an empty string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(PCSDK.getInstance().getContext(), Manifest.permission.BLUETOOTH_CONNECT)) {
                PCSDKLogger.warn("DeviceInfo", "No permission granted to read bluetooth name");
            } else {
                final BluetoothManager bluetoothManager = (BluetoothManager) PCSDK.getInstance().getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothDeviceName = bluetoothManager.getAdapter().getName();
            }
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("DeviceInfo", "Caught exception wile trying to get device name from bluetooth", e);
        }
        return bluetoothDeviceName == null ? "" : bluetoothDeviceName;
    }

    String getNetworkCountryIso() {
        String networkCountryIso = null;
        // Like the other telephony getters, this gives an empty string when telephonyManager is
        // null, which happens without READ_PHONE_STATE.
        if (telephonyManager != null) {
            networkCountryIso = telephonyManager.getNetworkCountryIso();
        }
        return trimOrEmpty(networkCountryIso);
    }

    /**
     * Returns default sms app fully qualified package name if exists and empty string otherwise
     */
    String getDefaultSmsApp() {
        String defaultSmsApp = null;
        if (PCSDK.getInstance().getContext() != null) {
            // When a default SMS package exists, the plain-text send intent is pinned to it, so
            // the reported name is that package's handling activity. Without one, the unpinned
            // intent may resolve to any share target or the chooser.
            String defaultApplication = Telephony.Sms.getDefaultSmsPackage(PCSDK.getInstance().getContext());
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "content");
            if (defaultApplication != null) {
                sendIntent.setPackage(defaultApplication);
            }
            ResolveInfo resolveInfo = PCSDK.getInstance().getContext().getPackageManager().resolveActivity(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null) {
                final ActivityInfo activityInfo = resolveInfo.activityInfo;
                defaultSmsApp = activityInfo.packageName;
            }
        }
        return trimOrEmpty(defaultSmsApp);
    }

    String getNetworkOperatorName() {
        String networkOperatorName = null;
        if (telephonyManager != null) {
            networkOperatorName = telephonyManager.getNetworkOperatorName();
        }
        return trimOrEmpty(networkOperatorName);
    }

    boolean isRooted() {
        // Delegates to the RootBeer library's checks, and returns false without a context.
        return PCSDK.getInstance().getContext() != null ? new RootBeer(PCSDK.getInstance().getContext()).isRooted() : false;
    }

    String formatIpAddress(int ipAddress) {
        // The lowest byte becomes the first octet. For example, 0x0101A8C0 gives 192.168.1.1. The
        // & 0xFF after each shift keeps sign extension of the top byte from producing negative
        // octets.
        return ((ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF) + "." + (ipAddress >> 24 & 0xFF));
    }

    String trimOrEmpty(String target) {
        // The shared null guard: null becomes an empty string, and anything else loses leading and
        // trailing whitespace.
        if (target == null) return "";
        else return target.trim();
    }

    protected void setSessionTimestamp(long timestamp) {
        // Sets the start time that renewSessionIfExpired measures against. It does not itself
        // create a new session ID.
        sessionTimestamp = timestamp;
    }

    String getBoard() {
        return trimOrEmpty(Build.BOARD);
    }

    String getBootloader() {
        return trimOrEmpty(Build.BOOTLOADER);
    }

    String getBrand() {
        return trimOrEmpty(Build.BRAND);
    }

    /**
     * Zero before Android 6 (M) or without telephonyManager. Android 11 (R) and later use
     * getActiveModemCount; versions from M up to R use getPhoneCount.
     */
    int getSimCount() {
        int value = 0;
        if (telephonyManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                value = telephonyManager.getActiveModemCount();
            } else {
                value = telephonyManager.getPhoneCount();
            }
        }
        return value;
    }

    String getPhoneType() {
        String phoneType = null;
        if (telephonyManager != null) {
            // Any type other than GSM or CDMA, such as none or SIP, is reported as Unknown. An
            // empty string appears only when telephonyManager is null.
            switch (telephonyManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_GSM:
                    phoneType = "GSM";
                    break;
                case TelephonyManager.PHONE_TYPE_CDMA:
                    phoneType = "CDMA";
                    break;
                default:
                    phoneType = "Unknown";
                    break;
            }
        }
        return trimOrEmpty(phoneType);
    }

    String getHost() {
        return trimOrEmpty(Build.HOST);
    }

    long getBuildTime() {
        return Build.TIME;
    }

    boolean isEmulator() {
        // A single matching heuristic is enough. For example, a FINGERPRINT starting with generic,
        // or a PRODUCT, DEVICE or HARDWARE containing vbox86, makes this true.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown") || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for x86") || Build.MANUFACTURER.contains("Genymotion") || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) || "google_sdk".equals(Build.PRODUCT) || Build.PRODUCT.contains("vbox86p") || Build.DEVICE.contains("vbox86p") || Build.HARDWARE.contains("vbox86");
    }

    boolean isExternalStorageMounted() {
        String state = android.os.Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as not mounted, and
        // its size is then reported as zero.
        return state.equals(android.os.Environment.MEDIA_MOUNTED);
    }

    String getBuildUser() {
        return trimOrEmpty(Build.USER);
    }

    String getCodename() {
        return trimOrEmpty(Build.VERSION.CODENAME);
    }

    protected void disableLocationUpdates() {
        // Removes the tracker from whichever locationManager the last initManagers call kept. The
        // next rebuild in getDeviceInfo registers it again.
        if (locationManager != null && locationTracker != null) locationManager.removeUpdates(locationTracker);
    }

    boolean hasSensor() {
        return sensor != null;
    }

    boolean isConnectedToRoaming() {
        return telephonyManager != null && telephonyManager.isNetworkRoaming();
    }

    String getModel() {
        return trimOrEmpty(Build.MODEL);
    }

    /**
     * Display.getSize follows the current rotation and excludes some system decoration, so height
     * and width swap between portrait and landscape and can be smaller than the panel. Without
     * windowManager the result is zero.
     */
    int getScreenHeight() {
        int screenHeight = 0;
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            screenHeight = point.y;
        }
        return screenHeight;
    }

    int getScreenWidth() {
        int screenWidth = 0;
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            screenWidth = point.x;
        }
        return screenWidth;
    }

    String getOsVersion() {
        return trimOrEmpty(Build.VERSION.RELEASE);
    }

    String getDevice() {
        return trimOrEmpty(Build.DEVICE);
    }

    @SuppressLint("HardwareIds")
    String getWifiMacAddress() {
        String wifiMac = null;
        // Needs both wifiManager and wifiInfo from the last initManagers. getMacAddress uses this
        // only below Android 6.
        if (wifiManager != null && wifiInfo != null)
            wifiMac = wifiInfo.getMacAddress();
        return trimOrEmpty(wifiMac);
    }

    String getPackageName() {
        // There is no context check here, so a missing context throws. Through the AppInfo
        // constructor, getDeviceInfo then returns null.
        return trimOrEmpty(PCSDK.getInstance().getContext().getPackageName());
    }

    String getDisplayVersion() {
        return trimOrEmpty(Build.DISPLAY);
    }

    String getProduct() {
        return trimOrEmpty(Build.PRODUCT);
    }

    String getFingerprint() {
        return trimOrEmpty(Build.FINGERPRINT);
    }

    String getRadioVersion() {
        return trimOrEmpty(Build.getRadioVersion());
    }

    String getReleaseVersion() {
        return trimOrEmpty(Build.VERSION.RELEASE);
    }

    String getHardware() {
        return trimOrEmpty(Build.HARDWARE);
    }

    int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    String getManufacturer() {
        return trimOrEmpty(Build.MANUFACTURER);
    }

    String getLocale() {
        // Only the language of the configuration's primary locale is returned, for example en for
        // en_US, with no country.
        return trimOrEmpty(PCSDK.getInstance().getContext() != null ? PCSDK.getInstance().getContext().getResources().getConfiguration().locale.getLanguage() : null);
    }

    String getMmsUserAgent() {
        String mmsUserAgent = null;
        if (telephonyManager != null)
            mmsUserAgent = telephonyManager.getMmsUserAgent();
        return trimOrEmpty(mmsUserAgent);
    }

    String getMmsUrl() {
        String mmsUrl = null;
        if (telephonyManager != null)
            mmsUrl = telephonyManager.getMmsUAProfUrl();
        return trimOrEmpty(mmsUrl);
    }

    float getSensorMaxRange() {
        // Every sensor getter falls back to zero or an empty string when there is no
        // accelerometer, matching the present flag in SensorInfo.
        return sensor != null ? sensor.getMaximumRange() : 0;
    }

    String getSimCountryIso() {
        String simCountryIso = null;
        if (telephonyManager != null) {
            simCountryIso = telephonyManager.getSimCountryIso();
        }
        return trimOrEmpty(simCountryIso);
    }

    String getSimOperatorName() {
        String simOperatorName = null;
        if (telephonyManager != null) {
            simOperatorName = telephonyManager.getSimOperatorName();
        }
        return trimOrEmpty(simOperatorName);
    }

    float getSensorMinDelay() {
        // getMinDelay is an int in microseconds widened to float. Zero from the sensor itself
        // means it reports only when its value changes.
        return sensor != null ? sensor.getMinDelay() : 0;
    }

    float getSensorResolution() {
        return sensor != null ? sensor.getResolution() : 0;
    }

    String getSensorVendor() {
        return trimOrEmpty(sensor != null ? sensor.getVendor() : null);
    }

    int getSensorVersion() {
        return sensor != null ? sensor.getVersion() : 0;
    }

    int getSensorType() {
        return sensor != null ? sensor.getType() : 0;
    }

    String getSensorName() {
        return trimOrEmpty(sensor != null ? sensor.getName() : null);
    }

    String getTimeZone() {
        // The default time zone's ID, an area/location name such as America/New_York.
        return trimOrEmpty(TimeZone.getDefault().getID());
    }

    String getMacAddress() {
        // Below Android 6 (M) the address comes from WifiInfo; from M on, the network interfaces
        // are enumerated instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return getWifiMacAddress();
        else return getInterfaceMacAddress();
    }

    private long getStorageSize(File path) {
        // Total bytes as block count times block size. For example, 1,000,000 blocks of 4096 bytes
        // give 4,096,000,000. Free space is not considered.
        StatFs statFs = new StatFs(path.getPath());
        long blockSize = statFs.getBlockSizeLong();
        long blockCount = statFs.getBlockCountLong();
        return blockCount * blockSize;
    }

    String getInterfaceMacAddress() {
        // Formats every interface's hardware address but keeps only the one named wlan0, so with
        // no wlan0, or on any exception, the result is empty.
        String macAddress = null;
        try {
            Enumeration<NetworkInterface> nifEnum = NetworkInterface.getNetworkInterfaces();
            while (nifEnum.hasMoreElements()) {
                NetworkInterface nif = nifEnum.nextElement();
                byte[] mac = nif.getHardwareAddress();
                if (mac == null || mac.length == 0) continue;
                StringBuilder result = new StringBuilder();
                for (byte b : mac)
                    result.append(String.format("%02X:", b));
                if (result.length() > 0) result.deleteCharAt(result.length() - 1);
                String nifValue = result.toString();
                if (nif.getName().equals("wlan0")) macAddress = nifValue;
            }
        } catch (Exception e) {
        }
        return trimOrEmpty(macAddress);
    }

    protected static DeviceInfo getInstance() {
        // Returns the most recently constructed object, or null before any constructor has run.
        return instance;
    }

    JSONArray getCertificates() {
        JSONArray jsonArray = new JSONArray();
        JSONObject installedCerts = null;
        try {
            // The AndroidCAStore keystore needs no stream or password to load, which is why both
            // arguments are null.
            KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
            if (keyStore != null) {
                keyStore.load(null, null);
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    String cert = aliases.nextElement();
                    X509Certificate x509Certificate = (X509Certificate) keyStore.getCertificate(cert);
                    // Only aliases containing user are kept, which is the form this keystore gives
                    // user-added CAs, so system CAs are skipped. An exception stops the scan, but
                    // entries already added stay in the array.
                    if (cert.contains("user")) {
                        installedCerts = new JSONObject();
                        installedCerts.put("issuerDn", x509Certificate.getIssuerDN().getName());
                        installedCerts.put("subjectDn", x509Certificate.getSubjectDN().getName());
                        jsonArray.put(installedCerts);
                    }
                }
            }
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("DeviceInfo", "Cannot get installed certificates", e);
        }
        return jsonArray;
    }

    String getScreenDensity() {
        // Null without a context. Otherwise the exact densityDpi bucket is mapped to a label, and
        // any unlisted value, such as 400 dpi, gives other.
        if (PCSDK.getInstance().getContext() == null) return null;
        String densityGroup = "other";
        DisplayMetrics metrics = PCSDK.getInstance().getContext().getResources().getDisplayMetrics();
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                densityGroup = "ldpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                densityGroup = "mdpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                densityGroup = "hdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                densityGroup = "xhdpi";
                break;
            case DisplayMetrics.DENSITY_420:
                densityGroup = "420";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                densityGroup = "xxhdpi";
                break;
            case DisplayMetrics.DENSITY_560:
                densityGroup = "560";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                densityGroup = "xxxhdpi";
                break;
        }
        return trimOrEmpty(densityGroup);
    }

    String getSsid() {
        String ssid = null;
        if (wifiManager != null && wifiInfo != null)
            ssid = wifiInfo.getSSID();
        // WifiInfo wraps a UTF-8 SSID in double quotes. Every quote character is removed, so
        // "Home" becomes Home.
        return trimOrEmpty(ssid).replaceAll("\"", "");
    }

    String getLocalIp() {
        String localIp = null;
        if (wifiManager != null && wifiInfo != null)
            localIp = formatIpAddress(wifiInfo.getIpAddress());
        return trimOrEmpty(localIp);
    }

    /**
     * Snapshot of build, display, locale and default-app data, all read once in the constructor.
     * The constructor has to run after initManagers has set windowManager, or the screen sizes
     * come out as zero.
     */
    protected static class DeviceDetails {

        String timeZone;
        String locale;
        String defaultBrowser;
        String defaultSms;
        String manufacturer;
        String model;
        String releaseBuildVersion;
        String buildVersionCodeName;
        int sdkVersion;
        int screenHeight;
        int screenWidth;
        String screenDensity;
        String product;
        String fingerprint;
        String buildBrand;
        String hardware;
        String bootloader;
        String board;
        String osVersion;
        String radioVersion;
        String device;
        String displayVersion;
        long buildTime;
        boolean simulator;
        String buildUser;
        String buildHost;
        JSONArray certificates;
        String cpu;
        String name;
        boolean root;
        String deviceId;

        DeviceDetails(DeviceInfo context) {
            manufacturer = context.getManufacturer();
            model = context.getModel();
            releaseBuildVersion = context.getReleaseVersion();
            buildVersionCodeName = context.getCodename();
            sdkVersion = context.getSdkVersion();
            screenHeight = context.getScreenHeight();
            screenWidth = context.getScreenWidth();
            screenDensity = context.getScreenDensity();
            product = context.getProduct();
            deviceId = context.getAndroidId();
            fingerprint = context.getFingerprint();
            buildBrand = context.getBrand();
            hardware = context.getHardware();
            bootloader = context.getBootloader();
            board = context.getBoard();
            osVersion = context.getOsVersion();
            radioVersion = context.getRadioVersion();
            device = context.getDevice();
            displayVersion = context.getDisplayVersion();
            buildTime = context.getBuildTime();
            simulator = context.isEmulator();
            buildUser = context.getBuildUser();
            certificates = context.getCertificates();
            buildHost = context.getHost();
            root = context.isRooted();
            HashMap<String, String> info = context.getCpuInfo();
            StringBuilder result = new StringBuilder();
            int i = 0;
            // Joins the CPU map as key=value pairs separated by semicolons. The counter puts a
            // separator after every pair except the last, so two entries give
            // processor=7;Hardware=X. HashMap iteration order is unspecified, so the pair order
            // can vary between runs.
            for (String key : info.keySet()) {
                result.append(key).append("=").append(info.get(key));
                if (++i < info.size()) result.append(";");
            }
            cpu = result.toString();
            name = context.getBluetoothName();
            locale = context.getLocale();
            timeZone = context.getTimeZone();
            defaultBrowser = context.getDefaultBrowser();
            defaultSms = context.getDefaultSmsApp();
        }

        /**
         * Any exception returns null, which makes getDeviceInfo drop the device key.
         */
        JSONObject toJson() {
            JSONObject deviceDict = null;
            try {
                deviceDict = new JSONObject();
                deviceDict.put("releaseBuildVersion", releaseBuildVersion);
                deviceDict.put("buildVersionCodeName", buildVersionCodeName);
                deviceDict.put("manufacturer", manufacturer);
                deviceDict.put("model", model);
                deviceDict.put("name", name);
                deviceDict.put("product", product);
                deviceDict.put("fingerprint", fingerprint);
                deviceDict.put("hardware", hardware);
                deviceDict.put("radioVersion", radioVersion);
                deviceDict.put("device", device);
                deviceDict.put("deviceID", deviceId);
                deviceDict.put("board", board);
                deviceDict.put("displayVersion", displayVersion);
                deviceDict.put("buildBrand", buildBrand);
                deviceDict.put("buildHost", buildHost);
                deviceDict.put("buildTime", buildTime);
                deviceDict.put("buildUser", buildUser);
                // The serial field is always written as an empty string; no value is ever read for
                // it.
                deviceDict.put("serial", "");
                deviceDict.put("osVersion", osVersion);
                deviceDict.put("sdkVersion", sdkVersion);
                deviceDict.put("bootloader", bootloader);
                deviceDict.put("screenDensity", screenDensity);
                deviceDict.put("screenHeight", screenHeight);
                deviceDict.put("screenWidth", screenWidth);
                // Booleans are written as 1 or 0, as are root and, elsewhere, roaming and
                // hasExternalSDCard.
                deviceDict.put("simulator", simulator ? 1 : 0);
                deviceDict.put("timeZone", timeZone);
                deviceDict.put("locale", locale);
                deviceDict.put("defaultBrowser", defaultBrowser);
                deviceDict.put("defaultSms", defaultSms);
                deviceDict.put("cpu", cpu);
                deviceDict.put("root", root ? 1 : 0);
                deviceDict.put("certificates", certificates);
            } catch (Exception e) {
                PCSDKLogger.errorWithThrowable("DeviceInfo", "Caught exception while constructing JSON for object Device", e);
                deviceDict = null;
            }
            return deviceDict;
        }
    }

    /**
     * Built on every initManagers call. Its constructor has no try, so an exception from
     * getUserAgent propagates out of it.
     */
    static class WifiDetails {
        String userAgent;
        String localIp;
        String ssid;
        String macAddress;

        WifiDetails(DeviceInfo context) {
            localIp = context.getLocalIp();
            ssid = context.getSsid();
            userAgent = context.getUserAgent();
            macAddress = context.getMacAddress();
        }

        JSONObject toJson() {
            JSONObject wifi = null;
            try {
                wifi = new JSONObject();
                wifi.put("macAddress", macAddress);
                wifi.put("localIp", localIp);
                wifi.put("SSID", ssid);
                wifi.put("userAgent", userAgent);
            } catch (Exception e) {
                PCSDKLogger.errorWithThrowable("DeviceInfo", "Caught exception while composing JSON for object of class Wifi", e);
                wifi = null;
            }
            return wifi;
        }
    }

    /**
     * present decides whether getDeviceInfo writes these fields at all, and present itself is
     * never serialized.
     */
    static class SensorInfo {
        int type;
        String vendor;
        String name;
        boolean present;
        int version;
        float minDelay;
        float resolution;
        float maxRange;

        SensorInfo(DeviceInfo context) {
            present = context.hasSensor();
            name = context.getSensorName();
            vendor = context.getSensorVendor();
            version = context.getSensorVersion();
            type = context.getSensorType();
            resolution = context.getSensorResolution();
            minDelay = context.getSensorMinDelay();
            maxRange = context.getSensorMaxRange();
        }

        JSONObject toJson() {
            JSONObject sensor = null;
            try {
                sensor = new JSONObject();
                sensor.put("name", name);
                sensor.put("vendor", vendor);
                sensor.put("version", version);
                sensor.put("type", type);
                sensor.put("maxRange", maxRange);
                sensor.put("minDelay", minDelay);
                sensor.put("resolution", resolution);
            } catch (Exception e) {
                PCSDKLogger.errorWithThrowable("DeviceInfo", "Caught exception while creating JSON for object of class Sensor", e);
                sensor = null;
            }
            return sensor;
        }
    }

    /**
     * toJson reads through the accessor methods rather than the fields directly, so it writes
     * exactly what those accessors return.
     */
    protected static class AppInfo {
        String appVersionName;
        Integer appVersionCode;
        String packageName;
        String appName;

        AppInfo(DeviceInfo context) {
            appVersionName = context.getAppVersionName();
            // The int result is boxed, so this field never holds null when set from the
            // constructor.
            appVersionCode = context.getAppVersionCode();
            packageName = context.getPackageName();
            appName = context.getAppName();
        }

        JSONObject toJson() {
            JSONObject appInfo = null;
            try {
                appInfo = new JSONObject();
                appInfo.put("appVersionName", getAppVersionName());
                appInfo.put("appVersionCode", getAppVersionCode());
                appInfo.put("packageName", getPackageName());
                appInfo.put("appName", getAppName());
            } catch (Exception e) {
                PCSDKLogger.errorWithThrowable("DeviceInfo", "Cannot convert app data to JSON", e);
                appInfo = null;
            }
            return appInfo;
        }

        protected String getAppVersionName() {
            return appVersionName;
        }

        String getAppName() {
            return appName;
        }

        Integer getAppVersionCode() {
            return appVersionCode;
        }

        protected String getPackageName() {
            return packageName;
        }
    }

    /**
     * Keeps the best fix seen so far, from both the last-known lookup in startLocationUpdates and
     * the updates sent to onLocationChanged. Accuracy, latitude and longitude start at zero until
     * a fix is stored.
     */
    static class LocationTracker implements LocationListener {
        double accuracy = 0;
        double latitude = 0;
        double longitude = 0;
        Location lastLocation;

        LocationTracker() {
            lastLocation = null;
        }

        @SuppressLint("DefaultLocale")
        JSONObject toJson() {
            JSONObject locationDict = null;
            try {
                locationDict = new JSONObject();
                // Accuracy is written with two decimals and coordinates with seven, all as
                // strings, so an accuracy of 12.5 becomes 12.50. String.format uses the default
                // locale, so some locales write a comma as the decimal separator.
                locationDict.put("accuracy", String.format("%.2f", accuracy));
                locationDict.put("latitude", String.format("%.7f", latitude));
                locationDict.put("longitude", String.format("%.7f", longitude));
            } catch (Exception e) {
                PCSDKLogger.errorWithThrowable("DeviceInfo", "Cannot convert location to JSON", e);
                locationDict = null;
            }
            return locationDict;
        }

        void startLocationUpdates(LocationManager locationManager) {
            // Called on every rebuild. A null manager, which follows from missing location
            // permissions, only logs an error and leaves the stored values as they are.
            if (locationManager == null) {
                PCSDKLogger.error("DeviceInfo", "Location manager is null, most likely that neither COARSE nor FINE location permitted");
                return;
            }
            Double[] locationDetails = {0.0, 0.0, 0.0};
            try {
                Criteria criteria = new Criteria();
                // Asks for the best low-accuracy provider that is enabled. A null answer falls
                // back to the passive provider, which only receives fixes requested by other apps.
                criteria.setAccuracy(Criteria.ACCURACY_LOW);
                String bestProvider = locationManager.getBestProvider(criteria, true);
                if (bestProvider == null) bestProvider = LocationManager.PASSIVE_PROVIDER;
                PCSDKLogger.debug("DeviceInfo", "Best provider defined: " + bestProvider);
                Location currentLocation = locationManager.getLastKnownLocation(bestProvider);
                final String finalBestProvider = bestProvider;
                if (currentLocation == null) {
                    PCSDKLogger.debug("DeviceInfo", "Immediate location from " + finalBestProvider + " is null");
                    // fall back one step: gps -> network -> passive
                    if (finalBestProvider.equals(LocationManager.GPS_PROVIDER))
                        bestProvider = LocationManager.NETWORK_PROVIDER;
                    else if (finalBestProvider.equals(LocationManager.NETWORK_PROVIDER))
                        bestProvider = LocationManager.PASSIVE_PROVIDER;
                    currentLocation = locationManager.getLastKnownLocation(bestProvider);
                }
                // A null last-known location fails isBetterLocation, so the stored fix is kept,
                // although the log then calls the new one worse.
                if (isBetterLocation(currentLocation, lastLocation)) {
                    lastLocation = currentLocation;
                    locationDetails[0] = Double.valueOf(currentLocation.getAccuracy());
                    locationDetails[1] = currentLocation.getLatitude();
                    locationDetails[2] = currentLocation.getLongitude();
                    PCSDKLogger.debug("DeviceInfo", "Last known location from " + bestProvider + " is saved: " + locationDetails[0] + ";" + locationDetails[1] + ";" + locationDetails[2]);
                } else
                    PCSDKLogger.debug("DeviceInfo", "Last known location from " + bestProvider + " is worse than existing");
                PCSDKLogger.debug("DeviceInfo", bestProvider + " will be used to receive location updates");
                // Updates come at intervals of at least 300,000 ms (five minutes) and a movement
                // of 100 m, and they are delivered on the main looper whatever thread calls this.
                locationManager.requestLocationUpdates(bestProvider, 1000 * 60 * 5, 100, this, Looper.getMainLooper());
            } catch (Exception e) {
                PCSDKLogger.errorWithThrowable("DeviceInfo", "Cannot get location data", e);
            } finally {
                // A zero slot means that no new value was read, so the field keeps its old value.
                // A coordinate of exactly 0.0 therefore cannot be stored through this path,
                // although onLocationChanged can store one.
                accuracy = locationDetails[0] != 0 ? locationDetails[0] : accuracy;
                latitude = locationDetails[1] != 0 ? locationDetails[1] : latitude;
                longitude = locationDetails[2] != 0 ? locationDetails[2] : longitude;
            }
        }

        /**
         * Example: a fix that is 30 s newer, with accuracy 50 m against a stored 20 m, has a time
         * delta of 30,000 and an accuracy delta of 30, so it is less accurate but not
         * significantly. It is accepted only if it comes from the same provider.
         */
        boolean isBetterLocation(Location location, Location currentBestLocation) {
            final int TWO_MINUTES = 1000 * 60 * 2;
            // A first fix is always accepted, and a null fix never is, even when both are null.
            if (currentBestLocation == null && location != null)
                return true;
            if (location == null)
                return false;
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;
            if (isSignificantlyNewer)
                return true;
            else if (isSignificantlyOlder)
                return false;
            // The difference is truncated toward zero, so differences under one meter count as
            // equal. For example, 20.7 against 20.2 gives 0, and a fix that is newer at all is
            // then accepted.
            int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
            boolean isLessAccurate = accuracyDelta > 0;
            boolean isMoreAccurate = accuracyDelta < 0;
            boolean isSignificantlyLessAccurate = accuracyDelta > 200;
            boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
            if (isMoreAccurate)
                return true;
            else if (isNewer && !isLessAccurate)
                return true;
            else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
                return true;
            return false;
        }

        @Override
        public void onLocationChanged(Location location) {
            // Applies the same test as the initial lookup, so accuracy, latitude and longitude
            // change only together with lastLocation.
            if (isBetterLocation(location, lastLocation)) {
                lastLocation = location;
                accuracy = location.getAccuracy();
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                PCSDKLogger.debug("DeviceInfo", "Location from " + location.getProvider() + " updated: " + accuracy + ";" + latitude + ";" + longitude);
            } else
                PCSDKLogger.debug("DeviceInfo", "Location from " + location.getProvider() + " is not better than existing one");
        }

        boolean isSameProvider(String provider1, String provider2) {
            // Null-tolerant comparison: two null providers count as the same, and one null against
            // a name counts as different.
            if (provider1 == null) {
                return provider2 == null;
            }
            return provider1.equals(provider2);
        }

        @Override
        public void onProviderDisabled(String s) {
            PCSDKLogger.debug("DeviceInfo", s + " is now not available for location updates");
        }

        @Override
        public void onProviderEnabled(String s) {
            PCSDKLogger.debug("DeviceInfo", s + " is now available for location updates");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Every value comes from telephonyManager, so without READ_PHONE_STATE the strings are empty,
     * simCount is zero and roaming is false.
     */
    static class SimInfo {
        String networkOperatorName;
        int simCount;
        String mmsUserAgent;
        String mmsUrl;
        boolean roaming;
        String simOperatorName;
        String simCountryIso;
        String networkCountryIso;
        String phoneType;

        SimInfo(DeviceInfo context) {
            phoneType = context.getPhoneType();
            networkOperatorName = context.getNetworkOperatorName();
            simOperatorName = context.getSimOperatorName();
            roaming = context.isConnectedToRoaming();
            networkCountryIso = context.getNetworkCountryIso();
            simCountryIso = context.getSimCountryIso();
            simCount = context.getSimCount();
            mmsUserAgent = context.getMmsUserAgent();
            mmsUrl = context.getMmsUrl();
        }

        JSONObject toJson() {
            JSONObject sim;
            try {
                sim = new JSONObject();
                // IMSI, simSerial and imei are always written as empty strings; nothing is read
                // for them.
                sim.put("IMSI", "");
                sim.put("phoneType", phoneType);
                sim.put("networkOperatorName", networkOperatorName);
                sim.put("simOperatorName", simOperatorName);
                sim.put("simCountryIso", simCountryIso);
                sim.put("networkCountryIso", networkCountryIso);
                sim.put("simCount", simCount);
                sim.put("simSerial", "");
                sim.put("roaming", roaming ? 1 : 0);
                sim.put("mmsAgent", mmsUserAgent);
                sim.put("mmsUrl", mmsUrl);
                sim.put("imei", "");
            } catch (Exception e) {
                PCSDKLogger.errorWithThrowable("DeviceInfo", "Cannot convert SIM info to JSON", e);
                sim = null;
            }
            return sim;
        }
    }

    /**
     * Reads mount state, RAM and both storage totals once, when initManagers builds it.
     */
    static class MemoryInfo {
        long totalRam;
        boolean hasExternalSdCard;
        long totalInternalMemory;
        long totalExternalMemory;

        MemoryInfo(DeviceInfo context) {
            hasExternalSdCard = context.isExternalStorageMounted();
            totalRam = context.getTotalRam();
            this.totalInternalMemory = context.getInternalStorageSize();
            this.totalExternalMemory = context.getExternalStorageSize();
        }

        JSONObject toJson() {
            JSONObject memory = null;
            try {
                memory = new JSONObject();
                memory.put("hasExternalSDCard", hasExternalSdCard ? 1 : 0);
                // Sizes are written as decimal strings. For example, 4046063616 bytes is written
                // as the string 4046063616 rather than as a JSON number.
                memory.put("totalRAM", String.valueOf(totalRam));
                memory.put("totalInternalMemorySize", String.valueOf(totalInternalMemory));
                memory.put("totalExternalMemorySize", String.valueOf(totalExternalMemory));
            } catch (Exception e) {
                PCSDKLogger.errorWithThrowable("DeviceInfo", "Caught exception while creating JSON for object of class Memory", e);
                memory = null;
            }
            return memory;
        }
    }
}
