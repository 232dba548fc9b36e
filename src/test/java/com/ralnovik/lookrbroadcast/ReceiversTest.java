/*
 * Tests the broadcast receivers and the alarm path. Boot-type broadcasts start AudioService in NET
 * mode only for a logged-in user. A due playlist alarm sends action_refresh only while
 * AudioService is listed as running and no sync is marked. The service registers its action_pause
 * receiver once and drops it on destroy, and unrelated intents to RalnovikAlarmService leave the
 * alarm times and broadcasts unchanged. fireDueAlarm builds the due alarm from a parsed one-day
 * playlist, fires it and reports whether a refresh was broadcast.
 */
package com.ralnovik.lookrbroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ralnovik.lookrbroadcast.data.DataParser;
import com.ralnovik.lookrbroadcast.data.DateTimeUtils;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        TestSupport.newApp();
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void bootStartsTheServiceInNetModeForALoggedInUserOnly() {
        // Each action is tried twice: logged out, no service starts; logged in, AudioService
        // starts and CURRENT_MODE becomes NET.
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED, "android.intent.action.REBOOT"}) {
            // CURRENT_MODE is reset to null each round, so the NET assertion proves that this
            // round's broadcast set it.
            RalnovikUtils.CURRENT_MODE = null;
            RalnovikUtils.setLoginStatus(mApp, false);
            mApp.sendBroadcast(new Intent(action));
            TestSupport.step();
            assertNull(action, shadowOf(mApp).getNextStartedService());

            RalnovikUtils.setLoginStatus(mApp, true);
            mApp.sendBroadcast(new Intent(action));
            TestSupport.step();
            assertEquals(action, AudioService.class.getName(),
                    shadowOf(mApp).getNextStartedService().getComponent().getClassName());
            assertEquals(RalnovikUtils.MODE.NET, RalnovikUtils.CURRENT_MODE);
        }
    }

    /**
     * Parses a day whose last slot (equal start and end: all day) is playing now, so its end, this
     * minute, is the due alarm time; a later slot registers the playlist alarm. Then the alarm
     * fires, as the system would fire it.
     */
    private boolean fireDueAlarm() throws Exception {
        TestSupport.awayFromMinuteEnd();
        String now = TestSupport.hhmm(0);
        // If the current minute is 10:00, the first slot runs from 10:05 to 10:10 and the second
        // starts and ends at 10:00.
        DataParser.parsePlayList(mApp, new JSONObject("{\"playlist\":{\"mode\":\"day\",\"days\":[["
                + "{\"start\":\"" + TestSupport.hhmm(5) + "\",\"end\":\"" + TestSupport.hhmm(10) + "\",\"audios\":[]},"
                + "{\"start\":\"" + now + "\",\"end\":\"" + now + "\",\"audios\":[]}]]}}"));
        AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        assertEquals("each boundary of the later slot has its alarm", 2, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // Broadcasts recorded so far are cleared, so the scan below sees only those caused by this
        // alarm.
        shadowOf(mApp).clearBroadcastIntents();
        alarm.operation.send();
        // Handling the alarm removes the current minute, as getCurrentTimeInt gives it, from
        // sAlarmTimeArray, and the wait watches for that removal.
        TestSupport.waitFor(() -> !DateTimeUtils.sAlarmTimeArray.contains(
                String.valueOf(DateTimeUtils.getCurrentTimeInt())));
        assertEquals("the other boundary's alarm stays", 1, shadowOf(alarms).getScheduledAlarms().size());
        // The short sleep and the step leave time for a refresh broadcast to be sent before the
        // recorded broadcasts are scanned.
        Thread.sleep(200);
        TestSupport.step();
        for (Intent sent : shadowOf(mApp).getBroadcastIntents()) {
            if ("action_refresh".equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void dueAlarmRefreshesTheRunningServiceUnlessASyncIsGoingOn() throws Exception {
        // A RunningServiceInfo for AudioService, placed in the shadow ActivityManager, makes the
        // app see the service as running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(mApp, AudioService.class);
        ActivityManager am = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);

        shadowOf(am).setServices(Collections.singletonList(running));
        assertTrue(fireDueAlarm());

        // With a sync marked as in progress, the same alarm sends no refresh; the flag is reset so
        // the last case tests only the missing service.
        RalnovikUtils.setSyncData(true);
        assertFalse(fireDueAlarm());
        RalnovikUtils.setSyncData(false);

        shadowOf(am).setServices(Collections.emptyList());
        assertFalse(fireDueAlarm());
    }

    /** However often the service is started, it listens once, and no longer once destroyed. */
    @Test
    public void serviceRegistersItsReceiverOnceAndDropsItWhenDestroyed() {
        // Two start commands with different start ids still leave one receiver for action_pause.
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create()
                .startCommand(0, 1).startCommand(0, 2);
        assertEquals(1, shadowOf(mApp).getReceiversForIntent(new Intent("action_pause")).size());
        service.destroy();
        assertEquals(0, shadowOf(mApp).getReceiversForIntent(new Intent("action_pause")).size());
    }

    @Test
    public void otherIntentsChangeNothing() throws Exception {
        String now = TestSupport.hhmm(0);
        // Adds the current minute as an alarm time, so the test can see whether either intent
        // consumes it.
        DateTimeUtils.sAlarmTimeArray.add(String.valueOf(DateTimeUtils.getCurrentTimeInt()));
        Intent other = new Intent(mApp, RalnovikAlarmService.class).putExtra("msg", "something else");

        mApp.sendBroadcast(other);
        // The second intent has no msg extra at all.
        mApp.sendBroadcast(new Intent(mApp, RalnovikAlarmService.class));
        Thread.sleep(200);
        TestSupport.step();

        // The entry must survive, unless the minute changed during the test, in which case the
        // hhmm(0) comparison lets the check pass.
        assertTrue(DateTimeUtils.sAlarmTimeArray.contains(String.valueOf(DateTimeUtils.getCurrentTimeInt()))
                || !now.equals(TestSupport.hhmm(0)));
        for (Intent sent : shadowOf(mApp).getBroadcastIntents()) {
            assertFalse("action_refresh".equals(sent.getAction()));
        }
    }
}
