/*
 * Tests DateTimeUtils period and announcement rules and DataParser.parsePlayList against the wall
 * clock, building each time from minutes relative to now. They also check which list parsing puts
 * last in the shared DataManager.sDataCache and how many alarms it sets in RalnovikUtils.ALARM.
 * Both of those are static, so setUp resets them before each test.
 */
package com.ralnovik.lookrbroadcast.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralnovik.lookrbroadcast.RalnovikUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The play periods and the schedule parsing that playback rests on, against the wall clock. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleRulesTest {

    private Context mApp;

    @Before
    public void setUp() throws InterruptedException {
        mApp = RuntimeEnvironment.getApplication();
        DataManager.sDataCache = new DataHolder();
        // ALARM is cleared so the count of three in the broadcasting test counts only the alarms
        // set by that test.
        RalnovikUtils.ALARM.clear();
        // From second 50 on, the test waits (61 - second) s, for example 6 s at second 55. That
        // lands about a second into the next minute, so the minutes computed by at() and stamp()
        // do not roll over during the test.
        int second = java.util.Calendar.getInstance().get(java.util.Calendar.SECOND);
        if (second >= 50) {
            Thread.sleep((61 - second) * 1000L);
        }
    }

    /**
     * Formats the wall-clock time minutesFromNow away as HH:mm; negative values give past times.
     */
    private static String at(int minutesFromNow) {
        return new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + minutesFromNow * 60000L));
    }

    private static String stamp(int minutesFromNow) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis() + minutesFromNow * 60000L));
    }

    @Test
    public void playPeriods() {
        // These cases check the minute-of-day window: a window from an hour ago to an hour ahead
        // contains now, and a window one to two hours ahead does not.
        assertTrue(DateTimeUtils.isInPlayPeriod(at(-60), at(60), ""));
        assertFalse(DateTimeUtils.isInPlayPeriod(at(60), at(120), ""));
        // a start after the end wraps past midnight
        assertTrue(DateTimeUtils.isInPlayPeriod(at(120), at(60), ""));
        // equal start and end: all day, or only that minute for "once"
        assertTrue(DateTimeUtils.isInPlayPeriod(at(30), at(30), ""));
        // With "once", start and end equal to the current minute count as in the period, while the
        // same minute half an hour ahead does not.
        assertTrue(DateTimeUtils.isInPlayPeriod(at(0), at(0), "once"));
        assertFalse(DateTimeUtils.isInPlayPeriod(at(30), at(30), "once"));
    }

    @Test
    public void announcementIsValidEachWholePeriodInsideItsWindow() throws InterruptedException {
        // the window does not wrap past midnight, so it ends the same day: keep these times in it
        while (at(-4).compareTo(at(2)) > 0) {
            // HH:mm strings compare in clock order only within one day. Near midnight at(-4) sorts
            // after at(2), for example 23:56 against 00:02, so the test sleeps until both fall on
            // the same day.
            Thread.sleep(1000);
        }
        // With a period of 120, a start four minutes back is valid and a start three minutes back
        // is not. The test name reads this as four minutes being a whole number of periods and
        // three not.
        assertTrue(DateTimeUtils.isAnnouncementValid(120, at(-4), "23:59", "uid"));
        assertFalse(DateTimeUtils.isAnnouncementValid(120, at(-3), "23:59", "uid"));
        assertFalse(DateTimeUtils.isAnnouncementValid(120, at(2), "23:59", "uid"));
        assertFalse(DateTimeUtils.isAnnouncementValid(0, at(-4), "23:59", "uid"));
    }

    private static String slot(String value) {
        // One slot from 00:00 to 00:00, which the play-period rules treat as all day, holding a
        // single text item, so the playing list's first value names the slot.
        return "[{\"start\":\"00:00\",\"end\":\"00:00\",\"audios\":[{\"type\":\"text\",\"value\":\"" + value + "\"}]}]";
    }

    private String firstText() {
        // Reads the last list in the cache, so that a second parse within one test is the one
        // checked.
        AudioDataList list = DataManager.sDataCache.mAudios.get(DataManager.sDataCache.mAudios.size() - 1);
        return list.getAudioDataList().get(0).getValue();
    }

    @Test
    public void dayModeTakesTheFirstDayAndWeekModeToday() throws Exception {
        DataParser.parsePlayList(mApp, new JSONObject("{\"playlist\":{\"mode\":\"day\",\"days\":["
                + slot("every day") + "," + slot("second") + "]}}"));
        assertEquals("every day", firstText());

        StringBuilder week = new StringBuilder();
        for (int day = 0; day < 7; day++) {
            // Only the slot at index getDay() - 1 says "today", so the assertion shows week mode
            // indexing days by that value.
            week.append(day == 0 ? "" : ",").append(slot(day == DateTimeUtils.getDay() - 1 ? "today" : "day " + day));
        }
        DataParser.parsePlayList(mApp, new JSONObject("{\"playlist\":{\"mode\":\"week\",\"days\":[" + week + "]}}"));
        assertEquals("today", firstText());
    }

    @Test
    public void broadcastingOnNowIsPlayedAndALaterOneGetsItsAlarms() throws Exception {
        String later = "{\"start_at\":\"" + stamp(60) + "\",\"end_at\":\"" + stamp(120) + "\","
                + "\"playlist\":{\"mode\":\"day\",\"days\":[" + slot("later") + "]}}";
        String now = "{\"start_at\":\"" + stamp(-60) + "\",\"end_at\":\"" + stamp(90) + "\","
                + "\"playlist\":{\"mode\":\"day\",\"days\":[" + slot("now") + "]}}";
        String past = "{\"start_at\":\"" + stamp(-120) + "\",\"end_at\":\"" + stamp(-60) + "\","
                + "\"playlist\":{\"mode\":\"day\",\"days\":[" + slot("past") + "]}}";

        String always = "{\"playlist\":{\"mode\":\"day\",\"days\":[" + slot("always") + "]}}";

        DataParser.parsePlayList(mApp, new JSONObject("{\"broadcastings\":[" + always + "," + later + "," + now + "," + past + "]}"));

        assertEquals("now", firstText());
        // mPlayEndTime is compared with currentTimeMillis, so it is in milliseconds. The
        // broadcasting playing now ends 90 minutes ahead.
        assertTrue(DataManager.sDataCache.mPlayEndTime > System.currentTimeMillis());
        // the later broadcasting's start and end, and the current one's end
        assertEquals(3, RalnovikUtils.ALARM.size());

        // Once only the expired broadcasting and the untimed one remain, parsing is expected to
        // fall back to the untimed one.
        DataParser.parsePlayList(mApp, new JSONObject("{\"broadcastings\":[" + always + "," + past + "]}"));
        assertEquals("one without times plays when none is on now", "always", firstText());
    }
}
