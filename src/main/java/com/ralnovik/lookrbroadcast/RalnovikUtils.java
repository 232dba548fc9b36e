/*
 * Holds process-wide app state in static fields and reads and writes persistent settings in one
 * private preferences file. Every preference accessor goes through prefs, which also captures the
 * application context, so getContext and clearPassword only have a context after some caller has
 * passed one in. The device id is created lazily by getUid and replaced only by reRandomUUID. The
 * folder helpers build paths under external storage and create each folder when it is asked for.
 * Host, secret and sku come from JVM system properties, with fallbacks when a property is unset.
 */
package com.ralnovik.lookrbroadcast;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.util.SparseArray;

import com.ralnovik.lookrbroadcast.data.AlarmData;

import java.io.File;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * App-wide state and settings. Persistent values live in the "go.ralnovik.cc" preferences; the
 * server address and API secret come from the system properties ralnovik.host and
 * ralnovik.secret, and the sku from ralnovik.sku.
 */
public class RalnovikUtils {

    /**
     * The only mode is NET; CURRENT_MODE stays null until some caller assigns it.
     */
    public enum MODE {
        NET
    }

    /**
     * The tests open this file by the same literal name, so renaming it means changing them too.
     */
    private static final String PREFS = "go.ralnovik.cc";
    private static final String ACCESS_TOKEN = "ACCESS_TOKEN";
    private static final String IS_LOGIN = "IS_LOGIN";
    private static final String UID = "UUID";
    private static final String ROTATION = "ROTATION";

    /**
     * These globals are read and written from activities, services and tests without locking;
     * tests that flip DEBUG set it back themselves because statics outlive a single test.
     */
    public static boolean DEBUG = false;
    public static boolean MIBOX_VERSION = false;
    public static boolean mIsFirstEnter = false;
    public static String USER_ID = "";
    public static String DEVICE_TOKEN = "";
    public static String mTimeStamp = "";
    public static boolean sNeedCheckActivie = true;
    public static OnlineModeActivity sOnlineModeActivity = null;
    public static MODE CURRENT_MODE = null;
    public static int mCurrentDegree = 0;
    public static String sDeviceName = "";
    public static int sAboutUsClick = 0;
    /** Playlist alarm times by id, matched on each minute tick. */
    public static SparseArray<AlarmData> ALARM = new SparseArray<AlarmData>();
    /**
     * A shared monitor for callers to synchronize on; nothing in this class locks on it.
     */
    public static final Object ASYNC_OBJECT = new Object();

    /**
     * Only the application context is kept, never the caller's own context, so holding it
     * statically does not keep an activity alive.
     */
    private static Context sContext;
    private static long sActiveTime = 0;
    /**
     * Marked volatile so a sync flag set on one thread is seen by readers on other threads; the
     * other statics here have no such guarantee.
     */
    private static volatile boolean sSyncData = false;
    private static boolean sLookRunning = false;

    /** Every caller's context passes through here, so getContext() has one once any is used. */
    private static SharedPreferences prefs(Context context) {
        sContext = context.getApplicationContext();
        return sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static Context getContext() {
        return sContext;
    }

    public static String getAccessToken(Context context) {
        return prefs(context).getString(ACCESS_TOKEN, "");
    }

    public static void setAccessToken(Context context, String token) {
        // commit writes synchronously and returns after the write, so a read straight afterwards
        // sees the new value; on the main thread the caller waits on disk.
        prefs(context).edit().putString(ACCESS_TOKEN, token).commit();
    }

    public static void clearAccessToken(Context context) {
        prefs(context).edit().remove(ACCESS_TOKEN).commit();
    }

    public static boolean isLogin(Context context) {
        return prefs(context).getBoolean(IS_LOGIN, false);
    }

    public static void setLoginStatus(Context context, boolean isLogin) {
        prefs(context).edit().putBoolean(IS_LOGIN, isLogin).commit();
    }

    public static void setActiveTime() {
        sActiveTime = System.currentTimeMillis();
    }

    /**
     * Resetting idle time just stamps the current time; the context argument is not used.
     */
    public static void clearIdleTime(Context context) {
        setActiveTime();
    }

    public static boolean isSyncData() {
        return sSyncData;
    }

    public static void setSyncData(boolean syncData) {
        sSyncData = syncData;
    }

    /** This device's id, made once and kept until reRandomUUID. */
    public static String getUid(Context context) {
        // An empty string means no id has been made yet, so the first call generates and stores
        // one, and later calls return the stored value.
        String uid = prefs(context).getString(UID, "");
        if (uid.length() == 0) {
            uid = reRandomUUID(context);
        }
        return uid;
    }

    public static String getSignatureUid(Context context) {
        return getUid(context);
    }

    public static String reRandomUUID(Context context) {
        // A random UUID is committed before it is returned, so a getUid call straight afterwards
        // returns the same id.
        String uid = UUID.randomUUID().toString();
        prefs(context).edit().putString(UID, uid).commit();
        return uid;
    }

    /** Lower-case hex SHA-1 of the UTF-8 text. */
    public static String sha1Hash(String text) {
        try {
            // getInstance and getBytes both throw checked exceptions, hence the catch; any failure
            // yields an empty string instead of an exception.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x prints a byte as unsigned, so (byte) -1 becomes "ff" and 10 becomes "0a";
                // the 20 SHA-1 bytes give 40 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getLocale(Context context) {
        // For example, a US English configuration gives "en_US".
        return context.getResources().getConfiguration().locale.toString();
    }

    public static boolean isAudioServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; services are matched on their full
        // class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void requestSystemRotate(Activity activity, Context context) {
        activity.setRequestedOrientation(getRotation(context));
    }

    public static int getRotation(Context context) {
        // Landscape is used until setRotation has stored a value.
        return prefs(context).getInt(ROTATION, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public static void setRotation(Context context, int rotation) {
        prefs(context).edit().putInt(ROTATION, rotation).commit();
    }

    public static void clearPassword() {
        // Does nothing until an earlier prefs call has captured a context; the password key is set
        // to an empty string, not removed.
        if (sContext != null) {
            prefs(sContext).edit().putString("USER_PW", "").commit();
        }
    }

    /** Drops what the last sync stored beside the offline cache. */
    public static void clearSharePreference(Context context) {
        prefs(context).edit().remove("VERION").remove("DEVICE_NAME").commit();
    }

    /** Empties the app's cache folder. */
    public static void clearApplicationData(Context context) {
        // listFiles returns null when the folder cannot be read. Only direct children are deleted,
        // and File.delete does not remove a folder that still has content.
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public static void setLookRunning(boolean running) {
        sLookRunning = running;
    }

    public static boolean isCNSku() {
        // Any sku other than "cn" (case-insensitive), including the unset default, counts as not
        // CN; GuideScreensTest sets it to cn to get the other texts.
        return "cn".equalsIgnoreCase(System.getProperty("ralnovik.sku", "io"));
    }

    /** The app's folder on external storage, with a trailing separator. */
    public static String getExternalDataPath() {
        return Environment.getExternalStorageDirectory() + "/ralnovik/";
    }

    /** Downloaded audio, named by resource id; made when missing. */
    public static String getDataPath() {
        return folder("data/");
    }

    public static String getLocalDataPath() {
        return folder("local/");
    }

    public static String getAudioPath() {
        return folder("audio/");
    }

    private static String folder(String name) {
        // mkdirs creates missing parents and returns false when the folder already exists; the
        // path is returned either way.
        String path = getExternalDataPath() + name;
        new File(path).mkdirs();
        return path;
    }

    public static String getSecretKey() {
        // Falls back to a fixed development value when ralnovik.secret is unset.
        return System.getProperty("ralnovik.secret", "lookr-dev-secret");
    }

    /** Scheme and host, no port and no trailing slash. */
    public static String getHost() {
        // FayePushTest appends ":9292/faye" to this value, which is why it must have no port and
        // no trailing slash.
        return System.getProperty("ralnovik.host", "http://localhost");
    }
}
