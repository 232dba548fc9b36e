/*
 * Base screen that other screens extend. It keeps the display on, fills the shared footer with
 * version, device name, uid and a network dot, cycles the stored rotation, shows the popup menu
 * and runs the hotfix download. A receiver added in onResume and removed in onPause refreshes the
 * dot on network changes. When a download-complete broadcast matches mHotfixDownloadId, the
 * receiver passes the downloaded APK to the installer. Subclasses must call setContentView before
 * initSystemInfo, because it looks up footer views by id. mIsHotfixClicked and mHotfixDownloadId
 * are shared by the menu handler, AsyncHotfix and the receiver.
 */
package com.ralnovik.lookrbroadcast;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovik.lookrbroadcast.data.DataManager;
import com.ralnovik.lookrbroadcast.data.MediaManager;
import com.ralnovik.lookrbroadcast.net.InternetDecetor;
import com.ralnovik.lookrbroadcast.net.RestManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class BaseActivity extends Activity implements CheckUpdateCallback {

    private TextView mTextVersion;
    private TextView mDeviceName;
    private TextView mDeviceID;
    private ImageView mWifiStatus;
    private Context mContext;
    private Button mStopDebugMode;
    private DownloadManager mDownloadManager;
    /**
     * Set when a hotfix check starts. It is cleared only when the server reports no hotfix or when
     * the matching download-complete broadcast arrives.
     */
    private boolean mIsHotfixClicked;
    /**
     * Id that DownloadManager returned for the pending hotfix download, or -1 when none is
     * pending. It goes back to -1 only after a successful download.
     */
    private long mHotfixDownloadId = -1L;
    private static final String ABOUT_US = "about_us";

    /**
     * Goes through runOnUiThread so any thread may call it. Before initSystemInfo has found the
     * icon, for example on a layout without a footer, it does nothing. A connected network shows
     * green and anything else shows red.
     */
    private void setWifiIcon(final boolean isConnect) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (mWifiStatus != null) {
                    if (isConnect) {
                        mWifiStatus.setImageResource(R.drawable.circle_green);
                    } else {
                        mWifiStatus.setImageResource(R.drawable.circle_red);
                    }
                    mWifiStatus.postInvalidate();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        RalnovikUtils.setActiveTime();

        // onResume registers the receiver again.
        try {
            unregisterReceiver(mWifiListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        RalnovikUtils.setActiveTime();

        // Applies the stored rotation each time the screen comes back to the front, so a rotation
        // chosen on another screen carries over.
        RalnovikUtils.requestSystemRotate(this, mContext);

        // One receiver serves three actions. The action check inside onReceive singles out
        // download completion, and every other broadcast only refreshes the dot.
        final IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        wifiFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        try {
            registerReceiver(mWifiListener, wifiFilter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // If onPause already removed the receiver, unregisterReceiver throws. The catch prints the
        // trace so that super.onDestroy still runs.
        if (mWifiListener != null) {
            try {
                unregisterReceiver(mWifiListener);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        super.onDestroy();
    }

    private BroadcastReceiver mWifiListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Only the completion of the pending hotfix is handled. Other apps' downloads and a
            // missing id extra, which reads as -1, are ignored.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                if (downloadId != -1L && downloadId == mHotfixDownloadId) {
                    Toast.makeText(mContext, "Download complete", Toast.LENGTH_LONG).show();

                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor c = mDownloadManager.query(query);
                    // An empty cursor means DownloadManager no longer knows the id. Nothing is
                    // installed then, but the flag below is still cleared.
                    if (c.moveToFirst()) {
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        // Only a successful download installs. The id is reset first, so a
                        // repeated broadcast for the same id is ignored.
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            String apkPath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                            mHotfixDownloadId = -1L;
                            installAPK(apkPath);

                        }
                    }
                    c.close();
                    // Lets the hotfix menu item start a new check once this download has ended,
                    // whether or not it succeeded.
                    mIsHotfixClicked = false;
                }
            }

            // Every broadcast ends here, including download completions, so the dot always
            // reflects the current network.
            if (isConnectedViaWifi()) {
                setWifiIcon(true);
            } else {
                setWifiIcon(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        // Kept for the receiver's status query and for AsyncHotfix's enqueue.
        mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        getDeviceResolution();

        // Keeps the display on while any screen built on this class is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Must run after setContentView, because each view is found by id. A uid of "abc" is shown as
     * "abc / ". An empty uid hides its view completely.
     */
    protected void initSystemInfo() {
        mTextVersion = (TextView) findViewById(R.id.version_name);
        mTextVersion.setText(getVersion());

        mDeviceName = (TextView) findViewById(R.id.device_name);

        mDeviceName.setText(getDeviceName() + " / ");
        mDeviceID = (TextView) findViewById(R.id.device_id);

        if (!TextUtils.isEmpty(RalnovikUtils.getUid(this))) {
            mDeviceID.setVisibility(View.VISIBLE);
            String uuid = RalnovikUtils.getUid(this);
            mDeviceID.setText(uuid + " / ");
        } else {
            mDeviceID.setVisibility(View.GONE);
        }

        mWifiStatus = (ImageView) findViewById(R.id.wifi_status_icon);

        if (isConnectedViaWifi()) {
            setWifiIcon(true);
        } else {
            setWifiIcon(false);
        }

        // The stop-debug button appears only in debug mode, and is left alone when the layout has
        // no such view.
        mStopDebugMode = (Button) findViewById(R.id.stop_debug);
        if (RalnovikUtils.DEBUG) {
            if (mStopDebugMode != null) {
                mStopDebugMode.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Blanks the stored user name and password, then drops the cached download paths and media
     * files. It then clears the token, password, idle time, access token, login flag, preferences
     * and application data, and resets the offline cache with an empty key. Each commit writes
     * synchronously before the next step. The screen itself stays open.
     */
    public void signOut() {
        SharedPreferences prefs  = getSharedPreferences("go.ralnovik.cc", Context.MODE_PRIVATE);

        prefs.edit().putString("USER_NAME", "")
                .commit();

        prefs.edit().putString("USER_PW", "")
                .commit();

        // Without this the files of the last synced content would be kept.
        DataManager.sDataCache.mDownloadedPath.clear();
        MediaManager.getInstance().deleteFiles();

        RalnovikUtils.DEVICE_TOKEN = "";
        RalnovikUtils.clearPassword();
        RalnovikUtils.clearIdleTime(this);
        RalnovikUtils.clearAccessToken(mContext);
        RalnovikUtils.setLoginStatus(mContext, false);
        RalnovikUtils.clearSharePreference(this);
        RalnovikUtils.clearApplicationData(mContext);
        DataManager.resetOfflineCache("", this);
    }

    /**
     * Steps the stored orientation one quarter turn per tap: landscape (0) to reverse portrait
     * (90), to reverse landscape (180), to portrait (270), and back to landscape. Any other stored
     * value is left unchanged but still reapplied below.
     */
    public void rotateView(View view) {
        if (RalnovikUtils.getRotation(mContext) == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            RalnovikUtils.setRotation(mContext, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            RalnovikUtils.mCurrentDegree = 90;
        } else if (RalnovikUtils.getRotation(mContext) == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
            RalnovikUtils.setRotation(mContext, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            RalnovikUtils.mCurrentDegree = 180;
        } else if (RalnovikUtils.getRotation(mContext) == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            RalnovikUtils.setRotation(mContext, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            RalnovikUtils.mCurrentDegree = 270;
        } else if (RalnovikUtils.getRotation(mContext) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            RalnovikUtils.setRotation(mContext, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            RalnovikUtils.mCurrentDegree = 0;
        }

        RalnovikUtils.requestSystemRotate(this, mContext);
    }

    public void popupMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);

        // After the About item has been tapped three times in this process, the popupmenu_hide
        // resource is inflated instead.
        if (RalnovikUtils.sAboutUsClick > 2) {
            popupMenu.getMenuInflater().inflate(R.menu.popupmenu_hide, popupMenu.getMenu());
        } else {
            popupMenu.getMenuInflater().inflate(R.menu.popupmenu, popupMenu.getMenu());
        }

        popupMenu.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item != null) {
                            // Sign out, About and a successful Wi-Fi settings launch return true.
                            // The hotfix and uuid items, and a failed settings launch, fall
                            // through to return false.
                            if (item.getItemId() == R.id.signout) {
                                signOut();
                                return true;
                            } else if (item.getItemId() == R.id.about) {
                                RalnovikUtils.sAboutUsClick++;
                                return true;
                            } else if (item.getItemId() == R.id.wifi_setting) {
                                try {
                                    Intent wifiSetting = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                                    startActivity(wifiSetting);
                                    return true;
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else if (item.getItemId() == R.id.hotfix) {
                                downloadHotFix(item);
                            } else if (item.getItemId() == R.id.uuid) {
                                updateUUID();
                            }
                        }
                        return false;
                    }
                });
        popupMenu.show();

    }

    /**
     * Regenerates the uid, then rebuilds the footer only when a previous initSystemInfo call found
     * the uid view. This keeps screens without a footer from failing on missing views.
     */
    private synchronized void updateUUID() {
        if (mContext != null) {
            Toast.makeText(mContext, "Recreate UUI......", Toast.LENGTH_LONG).show();
            RalnovikUtils.reRandomUUID(mContext);
            // The footer, where this screen has one, shows the new uid.
            if (mDeviceID != null) {
                initSystemInfo();
            }
        }
    }

    private synchronized void updateUUID(MenuItem item) {
        if (!InternetDecetor.isConnectingToInternet(mContext)) {
            return;
        }

        // mIsHotfixClicked blocks a second check while one is running. It is cleared when no
        // hotfix is found or when its download has ended.
        if (!mIsHotfixClicked) {
            mIsHotfixClicked = true;
            Toast.makeText(mContext, "Check hotfix......", Toast.LENGTH_LONG).show();
            new AsyncHotfix().execute();
        }
    }

    /**
     * Without an internet connection it returns silently, without a toast. The synchronized flag
     * check means a second tap while a check or download is pending does nothing.
     */
    private synchronized void downloadHotFix(MenuItem item) {
        if (!InternetDecetor.isConnectingToInternet(mContext)) {
            return;
        }

        if (!mIsHotfixClicked) {
            mIsHotfixClicked = true;
            Toast.makeText(mContext, "Check hotfix......", Toast.LENGTH_LONG).show();
            new AsyncHotfix().execute();
        }
    }

    /**
     * Passes a file Uri of the local APK path to whichever app handles the package-archive type.
     * NEW_TASK lets the installer open in its own task.
     */
    private void installAPK(String path) {
        Toast.makeText(mContext, "Install apk", Toast.LENGTH_LONG).show();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(new File(path)),
                "application/vnd.android.package-archive");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseActivity.this.startActivity(i);        
    }

    /**
     * The background step yields the hotfix URL, and an empty result means no hotfix. A non-empty
     * URL is downloaded as RalnovikHotfix.apk into the app's external files directory.
     */
    class AsyncHotfix extends AsyncTask<Void, Void, String> {

        /**
         * Runs off the main thread. The value returned by getDownload becomes onPostExecute's
         * argument.
         */
        @Override
        protected String doInBackground(Void... params) {
            return RestManager.getInstance(mContext).getHotfix().getDownload();
        }

        /**
         * Runs on the main thread. A null or empty URL clears the flag at once, so the menu can
         * check again.
         */
        @Override
        protected void onPostExecute(String result) {
            if (TextUtils.isEmpty(result)) {
                Toast.makeText(BaseActivity.this.mContext, "No hotfix!", Toast.LENGTH_LONG).show();
                mIsHotfixClicked = false;
            } else {
                // Deletes an APK left by an earlier hotfix before the new download targets the
                // same file name.
                File tmp = new File(BaseActivity.this.mContext.getExternalFilesDir("")
                        + File.separator + "RalnovikHotfix.apk");
                if (tmp.exists()) {
                    tmp.delete();
                }
                
                Toast.makeText(BaseActivity.this.mContext, "Downloading, please wait...", Toast.LENGTH_LONG).show();

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(result));
                // Allows both Wi-Fi and mobile networks, so the download is not held back waiting
                // for Wi-Fi.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI |
                        DownloadManager.Request.NETWORK_MOBILE);
                request.setVisibleInDownloadsUi(true);
                request.setDestinationInExternalFilesDir(BaseActivity.this.mContext, null,
                        "RalnovikHotfix.apk");
                // The receiver matches the completion broadcast against this id.
                mHotfixDownloadId = mDownloadManager.enqueue(request);
            }

        }
    }

    /**
     * Shown only in debug mode. Confirming hides the button, turns the debug flag off and restores
     * the non-debug settings. Cancelling leaves everything as it was.
     */
    public void stopDebug(View view) {
        if (RalnovikUtils.DEBUG) {
            new AlertDialog.Builder(this).
                    setTitle("Stop debug?").
                    setMessage("Do you want stop debug mode?").
                    setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mStopDebugMode.setVisibility(View.GONE);
                            RalnovikUtils.DEBUG = false;
                            RalnovikDebug.restoreDebug(mContext);
                            Toast.makeText(mContext, "Stop debug", Toast.LENGTH_LONG).show();
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }

    /**
     * Returns the versionName from the package manifest. If the package lookup fails, it returns
     * an empty string.
     */
    private String getVersion() {
        PackageManager pm = getPackageManager();
        String versionName = "";
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            exception.printStackTrace();
        }
        return versionName;
    }

    @SuppressLint("NewApi")
    private void getDeviceResolution() {
        DisplayMetrics outMetrics = new DisplayMetrics();

        // On API 17 and later getRealMetrics measures the full display, including system bars.
        // Older versions fall back to getMetrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindowManager().getDefaultDisplay().getRealMetrics(
                    outMetrics);
        } else {
            getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        }
    }

    /**
     * Also stores the name in RalnovikUtils.sDeviceName. The name view is shown only when the name
     * has at least two characters.
     */
    private String getDeviceName() {
        // When the key is missing the name is "", so sDeviceName is empty and the view is hidden.
        SharedPreferences preferences = getSharedPreferences("go.ralnovik.cc", Context.MODE_PRIVATE);
        RalnovikUtils.sDeviceName = preferences.getString("DEVICE_NAME", "");

        if (RalnovikUtils.sDeviceName.length() > 1) {
            mDeviceName.setVisibility(View.VISIBLE);
        } else {
            mDeviceName.setVisibility(View.GONE);
        }
        return RalnovikUtils.sDeviceName;
    }

    /**
     * Wi-Fi and Ethernet both count as connected, so a wired box also shows the green dot. A type
     * with no NetworkInfo counts as disconnected.
     */
    private boolean isConnectedViaWifi() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        if (manager == null) {
            return false;
        }

        NetworkInfo netInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo ethInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        boolean isNetInfo = netInfo != null ? netInfo.isConnected() : false;
        boolean isEthInfo = ethInfo != null ? ethInfo.isConnected() : false;
        if (isNetInfo || isEthInfo) {
            return true;
        }
        return false;
    }

    /**
     * Returns an "abi: " line followed by /proc/cpuinfo lines up to, but not including, the first
     * line that contains lowercase "abi". If the file is missing, only the first line is returned.
     * If a read fails, the lines read so far are kept.
     */
    protected String getCPUInfo() {
        StringBuffer info = new StringBuffer();

        info.append("abi: ").append(Build.CPU_ABI).append("\n");

        if (new File("/proc/cpuinfo").exists()) {

            try {
                BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.contains("abi")) {
                        break;
                    }
                    info.append(line + "\n");
                }
                br.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return info.toString();
    }

    @Override
    public void isUpdate(boolean isUpdate) {
        if (!isUpdate) {
            Toast.makeText(this, "It's the latest version", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Ready to update", Toast.LENGTH_LONG)
                    .show();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri
                    .parse("http://www.auto-update-apk.com/download/com.ralnovik.lookrbroadcast"));
            startActivity(intent);
        }

    }
}
