/*
 * Drives the sign-in screen's popup menu and the status views around it. Three About clicks unlock
 * two hidden items, uuid makes a new device id, signout clears stored login data and cached files,
 * the rotate button steps through four orientations, the Wi-Fi icon follows connectivity
 * broadcasts, and hotfix runs from the server check through DownloadManager to an install intent.
 * Each test gets a fresh app, a zeroed About counter and a new SignInActivity. openMenu must run
 * before click, since click acts on the latest popup Robolectric recorded.
 */
package com.ralnovik.lookrbroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ralnovik.lookrbroadcast.data.DataManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private Application mApp;
    private SignInActivity mScreen;

    @Before
    public void setUp() throws Exception {
        TestSupport.newApp();
        mApp = RuntimeEnvironment.getApplication();
        // sAboutUsClick is static, so it is zeroed here; otherwise clicks from an earlier test
        // would carry over and change the menu's size.
        RalnovikUtils.sAboutUsClick = 0;
        mScreen = Robolectric.buildActivity(SignInActivity.class).setup().get();
    }

    /**
     * Taps the menu button and returns the menu of the popup it opened, as tracked by
     * ShadowPopupMenu.
     */
    private Menu openMenu() {
        mScreen.findViewById(R.id.menu_btn).performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    /**
     * Calls the latest popup's item-click listener directly with the item of the given id and
     * returns the listener's result, so the item must exist in that menu.
     */
    private boolean click(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        return shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    @Test
    public void threeAboutClicksShowTheHiddenMenuFromTheFourthOpening() {
        // Each of the first three openings shows three items. The counter reaches 3 after the
        // third About click, so the fourth opening shows five, adding hotfix and uuid.
        for (int i = 0; i < 3; i++) {
            assertEquals(3, openMenu().size());
            assertTrue(click(R.id.about));
        }
        Menu hidden = openMenu();
        assertEquals(5, hidden.size());
        assertTrue(hidden.findItem(R.id.hotfix) != null && hidden.findItem(R.id.uuid) != null);
    }

    @Test
    public void uuidMakesANewUidThatTheFooterShowsAndRequestsCarry() throws Exception {
        String old = RalnovikUtils.getUid(mApp);
        // Setting the counter to 3 stands for three About clicks, so the hidden uuid item is in
        // the menu.
        RalnovikUtils.sAboutUsClick = 3;
        openMenu();
        click(R.id.uuid);

        String uid = RalnovikUtils.getUid(mApp);
        assertNotEquals(old, uid);
        // The footer shows the new uid followed by " / ".
        assertEquals(uid + " / ", ((TextView) mScreen.findViewById(R.id.device_id)).getText().toString());
        // Marks the server log's current length, so only the sign-in's requests are searched for
        // the new uid.
        long logStart = TestSupport.serverLogSize();
        TestSupport.signIn("shop@example.com", "secret123");
        assertTrue(TestSupport.serverLogSince(logStart).contains("\"uid\":\"" + uid + "\""));
    }

    @Test
    public void wifiSettingsOpensTheSystemScreen() {
        openMenu();
        assertTrue(click(R.id.wifi_setting));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(mScreen).getNextStartedActivity().getAction());
    }

    @Test
    public void signOutClearsLoginCredentialsFilesAndCache() {
        Intent main = TestSupport.signIn("shop@example.com", "secret123");
        OnlineModeActivity screen = Robolectric.buildActivity(OnlineModeActivity.class, main).setup().get();
        // The test waits for the service start, and by then it expects 1.mp3 to be downloaded.
        TestSupport.waitFor(() -> shadowOf(screen).getNextStartedService());
        File song = new File(RalnovikUtils.getDataPath() + "1.mp3");
        assertTrue(song.exists());

        screen.findViewById(R.id.menu_btn).performClick();
        click(R.id.signout);

        // Files are removed after the click returns, so the test polls before checking the stored
        // values.
        TestSupport.waitFor(() -> !song.exists());
        // Signout blanks the user name, password and JSON cache to empty strings; it does not
        // remove them, since the null default would otherwise come back.
        SharedPreferences prefs = mApp.getSharedPreferences("go.ralnovik.cc", 0);
        assertFalse(RalnovikUtils.isLogin(mApp));
        assertEquals("", RalnovikUtils.getAccessToken(mApp));
        assertEquals("", prefs.getString("USER_NAME", null));
        assertEquals("", prefs.getString("USER_PW", null));
        assertEquals("", prefs.getString("JSON_CACHE", null));
        assertEquals(null, DataManager.getOfflineCache(mApp));
    }

    @Test
    public void rotateCyclesTheOrientationAndItIsKeptAcrossScreens() {
        // Starting from landscape, each click moves one step: reverse portrait, reverse landscape,
        // portrait, then back to landscape.
        int[] expected = {ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE};
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mScreen.getRequestedOrientation());
        for (int orientation : expected) {
            mScreen.findViewById(R.id.rotate_btn).performClick();
            assertEquals(orientation, mScreen.getRequestedOrientation());
        }
        // A fifth click wraps back to reverse portrait; a newly built ActivateGuildActivity then
        // requests the same orientation, which shows the choice outlives the screen that made it.
        mScreen.findViewById(R.id.rotate_btn).performClick();

        ActivateGuildActivity next = Robolectric.buildActivity(ActivateGuildActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, next.getRequestedOrientation());
    }

    /**
     * Returns the resource id that the Wi-Fi status icon's drawable was created from, so its
     * colour can be compared as an R.drawable id.
     */
    private int wifiIcon() {
        ImageView icon = (ImageView) mScreen.findViewById(R.id.wifi_status_icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /**
     * Marks a network of the given type as connected or disconnected in the shadow
     * ConnectivityManager, sends CONNECTIVITY_ACTION and then steps, so the screen can react
     * before the icon is read.
     */
    private void network(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.step();
    }

    @Test
    public void wifiIconIsGreenWithWifiOrEthernetAndFollowsBroadcasts() {
        // Both types are set down first, so red is the baseline; a connected Ethernet or Wi-Fi
        // network alone then turns the icon green.
        network(ConnectivityManager.TYPE_WIFI, false);
        network(ConnectivityManager.TYPE_ETHERNET, false);
        assertEquals(R.drawable.circle_red, wifiIcon());
        network(ConnectivityManager.TYPE_ETHERNET, true);
        assertEquals(R.drawable.circle_green, wifiIcon());
        network(ConnectivityManager.TYPE_ETHERNET, false);
        network(ConnectivityManager.TYPE_WIFI, true);
        assertEquals(R.drawable.circle_green, wifiIcon());
    }

    @Test
    public void hotfixIsFetchedDownloadedAndInstalled() throws Exception {
        RalnovikUtils.sAboutUsClick = 3;
        openMenu();
        click(R.id.hotfix);

        DownloadManager dm = (DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE);
        // The fetch and enqueue may finish after the click returns, so the test polls until
        // exactly one request is queued.
        TestSupport.waitFor(() -> shadowOf(dm).getRequestCount() == 1);
        // Reads the queued download's id from the first cursor row; the shadow request for that id
        // carries the APK's URI.
        Cursor queued = dm.query(new DownloadManager.Query());
        queued.moveToFirst();
        long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertEquals("http://localhost/hotfix/lookr-1.1.apk", shadowOf(request).getUri().toString());

        // The system downloads it and says so.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast carries the download id, and in response the app starts an
        // ACTION_VIEW intent with the package-archive type.
        mApp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        TestSupport.step();

        Intent install = shadowOf(mScreen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void noNewerHotfixSaysSo() throws Exception {
        // serverData swaps in a hotfix.json whose version is 1.0, the same app_version the app
        // reports, and try-with-resources closes it when the block ends, even if the wait fails.
        try (AutoCloseable data = TestSupport.serverData("hotfix.json",
                "{\"platform\":\"android\",\"version\":\"1.0\",\"description\":\"\",\"file\":\"lookr-1.1.apk\"}")) {
            RalnovikUtils.sAboutUsClick = 3;
            openMenu();
            click(R.id.hotfix);
            TestSupport.waitFor(() -> "No hotfix!".equals(ShadowToast.getTextOfLatestToast()));
        }
    }
}
