/*
 * Turns the device configuration JSON into the shared cache in DataManager.sDataCache. Along the
 * way it picks the broadcasting and playlist that apply now, schedules AlarmManager wake-ups at
 * slot boundaries and starts audio downloads through MediaManager. parseData is the main entry: it
 * clears the cache, reads the device name, version and TTS key, then either takes a "setting"
 * object directly or calls parsePlayList, and finally parseResources. parsePlayList leaves the
 * chosen broadcasting index in sPlayIndex, which parseResources then reads to choose that
 * broadcasting's resources and to predownload the others. Smaller entry points parse change logs,
 * hotfix data and single announcements, and check a stored signed playlist offline; the get*
 * helpers return a default instead of throwing.
 */
package com.ralnovik.lookrbroadcast.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.ralnovik.lookrbroadcast.DownloadProgressManager;
import com.ralnovik.lookrbroadcast.RalnovikAlarmService;
import com.ralnovik.lookrbroadcast.RalnovikDebug;
import com.ralnovik.lookrbroadcast.RalnovikTTS;
import com.ralnovik.lookrbroadcast.RalnovikUtils;
import com.ralnovik.lookrbroadcast.PlayComponentCallback;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so sPlayIndex, mMediaManager and the caches in DataManager and
 * RalnovikUtils are shared by all callers; only parsePlayList takes the class lock.
 */
public class DataParser {

    private static final String LOG_TAG = "RalnovikDataParser";

    /**
     * Keys of a broadcasting's absolute active window; isPlayTimeValid reads them first as epoch
     * milliseconds and, when both come back 0, as "yyyy/MM/dd HH:mm:ss" text.
     */
    private static final String START_AT = "start_at";
    private static final String END_AT = "end_at";

    // signature
    private static final String EXPIRE_AT = "expire_at";
    /**
     * offlineVerify rejects a playlist unless all of these, EXPIRE_AT and DEVICES are present.
     */
    private static final String CONTENT_SIGNATURE = "content_signature";
    private static final String NONCE = "nonce";
    private static final String SIGNATURE = "signature";

    /**
     * Sections of the device JSON; a "setting" object, when present, replaces broadcasting and
     * day-plan selection in parseData.
     */
    private static final String SETTING = "setting";
    private static final String BROADCASTINGS = "broadcastings";
    private static final String PLAY_LIST = "playlist";
    private static final String DAYS = "days";
    private static final String ANNOUNCEMENTS = "announcements";

    // data
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String DAY = "day";
    private static final String PLAY_MODE = "play_mode";
    private static final String START = "start";
    private static final String END = "end";
    /**
     * announcement_days holds per-day announcement lists; when it is absent parseAnnouncement
     * falls back to "announcements".
     */
    private static final String ANNOUNCEMENTS_DAYS = "announcement_days";
    private static final String ANNOUNCEMENTS_MODE = "announcement_mode";
    private static final String RESOURCES = "resources";
    private static final String AUDIOS = "audios";
    private static final String AUDIO = "audio";
    private static final String VALUE = "value";
    private static final String TYPE = "type";
    private static final String DELAY_VALUE = "delay_value";
    private static final String DEVICES = "devices";
    private static final String DEVICE = "device";
    /**
     * A value equal to DAY ("day") means one list for every day; any other value, or none for
     * announcement_mode, is handled as week mode indexed by today's day.
     */
    private static final String MODE = "mode";
    private static final String ENABLED = "enabled";
    private static final String VERSION = "version";
    private static final String DURATION = "duration";
    /**
     * parseResources reads these with throwing getters, so a resource missing any of them is
     * skipped; only its name falls back to "".
     */
    private static final String RESOURCE_ORIGINAL = "original";
    private static final String RESOURCE_CONTENTTYPE = "content_type";
    private static final String RESOURCE_FILE_SIZE = "file_size";

    private static final String DOWNLOAD = "download";

    /**
     * Singleton through which resource counts, downloads and reloads all pass.
     */
    private static MediaManager mMediaManager = MediaManager.getInstance();

    /**
     * Index of the broadcasting chosen by the last parsePlayList, or -1 when none was active;
     * parseResources falls back to index 0 when it is out of range.
     */
    private static int sPlayIndex = 0;

    /**
     * Returns the top-level version, or -1 when json is null, has no version, or the value can't
     * be read as an int.
     */
    public static int checkActivated(final JSONObject json) {
        if (json != null) {
            if (json.has(VERSION)) {
                try {
                    return json.getInt(VERSION);

                } catch (JSONException e) {
                    RalnovikDebug.LogD(LOG_TAG, e.getMessage());
                }
            }
        }
        return -1;
    }

    /**
     * Looks for the version at the top level or, failing that, under "device", stores it with
     * setVersion before asking DataManager.needReload, and returns that answer. Null input, a
     * missing device object or a missing version all give false.
     */
    public static boolean needUpdate(final JSONObject json) {
        boolean needUpdate = false;
        if (json != null) {
            JSONObject jsonDevice = null;
            // A top-level version means the object is itself the device record; otherwise the
            // version is sought in the nested "device" object.
            if (json.has(VERSION)) {
                jsonDevice = json;
            } else {
                try {
                    jsonDevice = json.getJSONObject(DEVICE);

                } catch (JSONException e) {
                    jsonDevice = null;
                    RalnovikDebug.LogD(LOG_TAG, e.getMessage());
                }
            }

            if (jsonDevice != null) {
                try {
                    int version = jsonDevice.getInt(VERSION);
                    DataManager.sDataCache.setVersion(version);

                    needUpdate = DataManager.needReload();

                } catch (JSONException e) {
                    RalnovikDebug.LogD(LOG_TAG, e.getMessage());
                }
            }
        }

        // Only a pending update resets DownloadProgressManager's size, ahead of the
        // addDownloadMaxSize calls that parseResources makes for each file.
        if (needUpdate) {
            DownloadProgressManager.resetSize();
        }

        Log.d("BootDebug", "needUpdate:" + needUpdate);

        return needUpdate;
    }

    /**
     * Rebuilds the cache from json and returns the chosen playlist data as text: the "setting"
     * object when one is present, otherwise the slot object that parsePlayList returns. onCallback
     * and isReload are passed on to parseResources, which decides between downloading and
     * reloading each audio file.
     */
    public static String parseData(final Context context, final JSONObject json,
                                   final PlayComponentCallback onCallback, boolean isReload) {
        DataManager.sDataCache.sJsonData = json.toString();
        JSONObject playListJSON = new JSONObject();
        if (json != null) {
            // cleanData and clearIdleTime run before any field is read, so everything below fills
            // the cache after it has been cleared.
            DataManager.sDataCache.cleanData();
            RalnovikUtils.clearIdleTime(context);
            JSONObject jsonDevice = null;
            try {
                jsonDevice = json.getJSONObject(DEVICE);

            } catch (JSONException e) {
                e.printStackTrace();
                RalnovikDebug.LogD(LOG_TAG, e.getMessage());
            }

            // A response without a "device" wrapper is read as the device record itself, so both
            // shapes are accepted.
            if (jsonDevice == null) {
                jsonDevice = json;
            }

            // The TTS key is only set when "tts" is present; a missing key leaves RalnovikTTS
            // untouched.
            if (jsonDevice.has("tts")) {
                try {
                    RalnovikTTS.setTTSKey(jsonDevice.getString("tts"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A missing name or version is only logged; parsing goes on with the remaining
            // sections.
            try {
                RalnovikUtils.sDeviceName = jsonDevice.getString(NAME);
                DataManager.sDataCache.mDeviceName = RalnovikUtils.sDeviceName;
            } catch (JSONException e) {
                RalnovikDebug.LogD(LOG_TAG, e.getMessage());
            }

            try {
                int version = jsonDevice.getInt(VERSION);
                DataManager.sDataCache.setVersion(version);

            } catch (JSONException e) {
                RalnovikDebug.LogD(LOG_TAG, e.getMessage());
            }

            // With a "setting" object the setting is itself the playlist and its audios are parsed
            // directly; parsePlayList is not called, so sPlayIndex and the alarms keep what the
            // last parsePlayList left.
            JSONObject jsonSetting = getJSONObjet(jsonDevice, SETTING);
            if (jsonSetting != null) {
                playListJSON = jsonSetting;
                parseAudioData(context, jsonSetting);

            } else {
                playListJSON = parsePlayList(context, jsonDevice);
            }

            // Resources are parsed in both branches; after parsePlayList, sPlayIndex already
            // points at the broadcasting it chose.
            parseResources(context, jsonDevice, onCallback, isReload);
        }

        // parsePlayList gives null when there is no list for today.
        return playListJSON != null ? playListJSON.toString() : "";
    }

    /**
     * Finds the resource list, either the top-level "resources" or the "resources" of the
     * broadcasting at sPlayIndex, and records each mp3 in the cache. In NET mode it also starts a
     * download or reload for each mp3. Returns the array used, or null when none is found. Only
     * when the list came from a broadcasting are the other broadcastings' resources predownloaded.
     */
    public static JSONArray parseResources(final Context context, final JSONObject jsonDevice,
                                           final PlayComponentCallback onCallback, boolean isReload) {
        JSONArray resources = getJSONArray(jsonDevice, RESOURCES, null);
        JSONArray playListArray = null;
        int playIndex = 0;

        if (resources == null) {
            try {
                playListArray = getJSONArray(jsonDevice, BROADCASTINGS, null);

                if (playListArray != null && playListArray.length() > 0) {
                    // sPlayIndex is -1 when parsePlayList found nothing active; then the first
                    // broadcasting is used. With three broadcastings, sPlayIndex -1 gives index 0
                    // and sPlayIndex 2 gives index 2.
                    if (sPlayIndex >= 0 && sPlayIndex < playListArray.length()) {
                        JSONObject jsonObject = playListArray.getJSONObject(sPlayIndex);
                        resources = getJSONArray(jsonObject, RESOURCES, resources);
                        // playIndex remembers which broadcasting was used so predownloadResources
                        // can skip it.
                        playIndex = sPlayIndex;
                    } else {
                        JSONObject jsonObject = playListArray.getJSONObject(0);
                        resources = getJSONArray(jsonObject, RESOURCES, resources);
                        playIndex = 0;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (resources != null) {
            // The count is the length of the whole array, whatever each entry's content type.
            mMediaManager.setResourceCount(resources.length());

            for (int i = 0;  i < resources.length(); i++) {
                try {
                    JSONObject jsonResource = resources.getJSONObject(i);
                    if (jsonResource != null) {

                        // getInt and getString throw when a field is absent or of the wrong type;
                        // the catch below then drops just this resource, and the loop carries on.
                        int resourceId = jsonResource.getInt(ID);
                        String original = jsonResource.getString(RESOURCE_ORIGINAL);
                        String contentType = jsonResource.getString(RESOURCE_CONTENTTYPE);
                        String name = getString(jsonResource, NAME);
                        int fileSize = jsonResource.getInt(RESOURCE_FILE_SIZE);

                        // The size is added before the type check, so every readable resource
                        // counts toward the download total.
                        DownloadProgressManager.addDownloadMaxSize(fileSize);

                        // Only a content type exactly equal to "audio/mp3" is cached and
                        // downloaded; other entries contribute only their size.
                        if (contentType.equals("audio/mp3")) {
                            String resourcePath = original;

                            ResourceData resourceData = new ResourceData(resourceId, name,
                                    original, resourcePath, original,
                                    contentType, fileSize);

                            DataManager.sDataCache.mResources.put(resourceId, resourceData);

                            // Outside NET mode the resource is recorded in the cache and no
                            // transfer starts.
                            if (RalnovikUtils.CURRENT_MODE == RalnovikUtils.MODE.NET) {

                                // A first load passes the file size to downloadAudio; a reload
                                // calls reloadAudio without it. Both get the application context
                                // rather than the caller's.
                                if (!isReload) {
                                    mMediaManager.downloadAudio(context.getApplicationContext(),
                                            String.valueOf(resourceId),
                                            original,
                                            fileSize,
                                            onCallback);

                                } else {
                                    mMediaManager.reloadAudio(context.getApplicationContext(),
                                            String.valueOf(resourceId),
                                            original,
                                            onCallback);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    RalnovikDebug.LogD(LOG_TAG, e.getMessage());
                }
            }

            // Marked complete after the loop even if some entries failed to parse, so the total is
            // final at this point.
            DownloadProgressManager.setMaxSizeComplete(true);

            // playListArray is still null when top-level resources were used, so
            // predownloadResources then returns at once.
            predownloadResources(context, playListArray, playIndex);
        }

        return resources;
    }

    /**
     * Queues downloads for the resources of every broadcasting except playIndex. Unlike
     * parseResources, it makes no content-type or NET-mode check, passes the given context as is
     * and gives no callback. A broadcasting or resource that can't be read is passed over without
     * stopping the rest.
     */
    private static void predownloadResources(Context context, JSONArray playListArray, int playIndex) {
        if (playListArray == null || playListArray.length() <= 0) {
            return;
        }
        for (int i = 0; i < playListArray.length(); i++) {
            // The broadcasting whose resources parseResources already handled is skipped.
            if (playIndex != i) {
                JSONArray resources = null;
                try {
                    resources = getJSONArray(playListArray.getJSONObject(i), RESOURCES, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A broadcasting without a resources array, or one whose entry isn't an object, is
                // passed over.
                if (resources == null) {
                    continue;
                }
                for (int j = 0;  j < resources.length(); j++) {
                    try {
                        JSONObject jsonResource = resources.getJSONObject(j);
                        if (jsonResource != null) {

                            // A resource missing a required field throws here and is skipped
                            // without logging.
                            int resourceId = jsonResource.getInt(ID);
                            String original = jsonResource.getString(RESOURCE_ORIGINAL);
                            String contentType = jsonResource.getString(RESOURCE_CONTENTTYPE);
                            String name = getString(jsonResource, NAME);
                            int fileSize = jsonResource.getInt(RESOURCE_FILE_SIZE);

                            String resourcePath = original;

                            ResourceData resourceData = new ResourceData(resourceId, name,
                                    original, resourcePath, original,
                                    contentType, fileSize);

                            Log.d("VoicerDebug", "background:" + original);
                            mMediaManager.downloadAudio(context,
                                    String.valueOf(resourceId),
                                    original,
                                    fileSize,
                                    null);

                        }
                    } catch (JSONException e) {
                    }
                }
            }
        }
    }

    /**
     * Same as passing ignoreDayPlan false, so the day plan is applied and alarms are set.
     */
    public static JSONObject parsePlayList(final Context context, final JSONObject jsonDevice) {
        return parsePlayList(context, jsonDevice, false);
    }

    /**
     * Picks the active broadcasting and takes its "playlist", or the device's own playlist when
     * none applies. It then selects today's slot list, parses each slot's audios into the cache
     * and schedules alarms at slot boundaries. It returns the single slot, or the last slot of a
     * multi-slot day. It returns null when there is no playlist, ignoreDayPlan is true or today's
     * list is empty. Announcements are parsed whenever a playlist exists. The body holds the class
     * lock, covering its writes to sPlayIndex and RalnovikUtils.ALARM.
     */
    public static JSONObject parsePlayList(final Context context, final JSONObject jsonDevice, boolean ignoreDayPlan) {
        synchronized (DataParser.class) {
            JSONObject playListJSON = null;
            // Both are reset first, so sPlayIndex stays -1 when nothing matches and ALARM keeps
            // only entries registered during this call.
            sPlayIndex = -1;
            RalnovikUtils.ALARM.clear();

            JSONObject broadcasting = null;

            JSONArray broadcastings = getJSONArray(jsonDevice, BROADCASTINGS, null);

            Log.d("TimeDebug", "parsePlayList");
            if (broadcastings != null && broadcastings.length() > 0) {
                Log.d("TimeDebug", "jsonDevice : " + jsonDevice.toString());
                // Below 1, so a broadcasting without times (start 1) is taken when none with times is on.
                long closestStartTime = 0L;
                int closestPlayIndex = -1;
                long closestEndTime = 0L;
                // Among broadcastings active now, the one with the latest start wins; an untimed
                // one scores 1 and so loses to any active one with real times. Scores 1, 5000 and
                // -1 choose index 1.
                for (int i = 0; i < broadcastings.length(); i++) {
                    try {
                        broadcasting = broadcastings.getJSONObject(i);
                        Log.d("TimeDebug", "check isPlayTimeValid : " + i);
                        long[] startEndTime = isPlayTimeValid(broadcasting);
                        // A score of 0 or -1 means inactive or unreadable and is ignored; equal
                        // scores keep the earlier index because the test is strictly greater.
                        if (startEndTime[0] > 0) {
                            if (startEndTime[0] > closestStartTime) {
                                closestStartTime = startEndTime[0];
                                closestEndTime = startEndTime[1];
                                closestPlayIndex = i;
                            }
                        }


                    } catch (JSONException e) {
                        Log.d("TimeDebug", e.getMessage());
                        e.printStackTrace();
                    }
                }

                Log.d("BroadDebug", "closestPlayIndex:" + closestPlayIndex);

                if (closestPlayIndex >= 0) {
                    sPlayIndex = closestPlayIndex;
                    // For an untimed winner closestEndTime is still 0, since isPlayTimeValid
                    // leaves the second slot of its result at 0.
                    DataManager.sDataCache.mPlayEndTime = closestEndTime;
                    try {
                        // A winner without a "playlist" object leaves playListJSON null, so the
                        // device-level playlist below is used.
                        JSONObject boardcast = broadcastings.getJSONObject(sPlayIndex);
                        playListJSON = getJSONObjet(boardcast, PLAY_LIST);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            // This fallback also covers a device with no broadcastings, or with none active.
            if (playListJSON == null) {
                playListJSON = getJSONObjet(jsonDevice, PLAY_LIST);
                Log.d("BroadDebug", "playList:" + playListJSON);
            }


            JSONObject jsonPlayData = playListJSON;
            JSONObject jsonCurrentData = null;
            if (jsonPlayData != null) {
                // With ignoreDayPlan no slot is parsed and no alarm is set, so the method returns
                // null; announcements are still parsed below.
                if (!ignoreDayPlan) {
                    SparseArray<JSONArray> sparseDays = new SparseArray<>();
                    boolean enablePlayList = getBoolean(jsonPlayData, ENABLED);
                    // The mode defaults to "day" when the playlist has none.
                    String dayMode = getString(jsonPlayData, MODE, DAY);

                    JSONArray dayArray = getJSONArray(jsonPlayData, DAYS, null);
                    if (dayArray != null) {
                        // sparseDays maps each list position to that day's slot array; an entry
                        // that isn't an array maps to null.
                        for (int dayIndex = 0; dayIndex < dayArray.length(); dayIndex++) {
                            JSONArray dayListArray = getJSONArray(dayArray, dayIndex);
                            sparseDays.put(dayIndex, dayListArray);
                        }
                    }

                    JSONArray currentDayListArray = null;
                    // Day mode always uses the first list, whatever today is.
                    if (dayMode.equals(DAY)) {
                        Log.d("TimeDebug", "day mode, enablePlayList : " + enablePlayList);
                        currentDayListArray = sparseDays.get(0);

                    } else { // mode = week,
                        // In week mode getDay() - 1 is the list position for today;
                        // SparseArray.get returns null for a position not filled above, and then
                        // nothing is scheduled.
                        int currentDayIndex = DateTimeUtils.getDay() - 1;
                        Log.d("TimeDebug", "week mode, currentDayIndex : " + currentDayIndex);
                        currentDayListArray = sparseDays.get(currentDayIndex);
                    }

                    if (currentDayListArray != null && currentDayListArray.length() > 0) {
                        // A single slot is parsed without any time check and without registering
                        // an alarm.
                        if (currentDayListArray.length() == 1) {
                            jsonCurrentData = getJSONObjet(currentDayListArray, 0);
                            parseAudioData(context, jsonCurrentData);
                        } else {
                            boolean nowPlay = false;
                            // Each slot's audios are parsed and alarms are set at its end and
                            // start. For the slot that is on now, the next boundary also goes into
                            // sAlarmTimeArray: the next slot's start, or this slot's own end when
                            // it is the last. With slots 09:00-12:00 and 14:00-18:00 at 10:30,
                            // 14:00 is added.
                            for (int timeSlotIndex = 0; timeSlotIndex < currentDayListArray.length(); timeSlotIndex++) {
                                jsonCurrentData = getJSONObjet(currentDayListArray, timeSlotIndex);
                                String slotStartTime = getString(jsonCurrentData, START);
                                String slotEndTime = getString(jsonCurrentData, END);

                                boolean slotPlay = DateTimeUtils
                                        .isInPlayPeriod(slotStartTime, slotEndTime, "");
                                nowPlay = nowPlay || slotPlay;

                                // Registering the same time again reuses the PendingIntent with
                                // request code HHmm, and registWeekAlarm cancels it before
                                // setting, so repeats replace rather than add alarms.
                                registDayAlarm(context, slotEndTime);
                                registDayAlarm(context, slotStartTime);

                                parseAudioData(context, jsonCurrentData);


                                if (slotPlay) {
                                    RalnovikDebug
                                            .LogD(LOG_TAG, "timeSlotIndex:" + timeSlotIndex
                                                    + " ,dayListArray.length():"
                                                    + currentDayListArray.length());
                                    // For the last slot of the day the next change is its own end.
                                    if (timeSlotIndex == currentDayListArray.length() - 1) {
                                        RalnovikDebug
                                                .LogD(LOG_TAG,
                                                        "timeSlotIndex == dayListArray.length() - 1");
                                        DateTimeUtils.sAlarmTimeArray.add(String.valueOf(DateTimeUtils.parseTimeString(slotEndTime)));
                                        registDayAlarm(context, slotEndTime);
                                    } else {
                                        JSONObject nextSlotTime = getJSONObjet(
                                                currentDayListArray, timeSlotIndex + 1);
                                        String nextSlotStartTime = getString(nextSlotTime, START);

                                        DateTimeUtils.sAlarmTimeArray
                                                .add(String.valueOf(DateTimeUtils.parseTimeString(nextSlotStartTime)));
                                        RalnovikDebug.LogD(LOG_TAG, "registDayAlarm:" + nextSlotStartTime);
                                        registDayAlarm(context, nextSlotStartTime);
                                    }
                                }
                            }

                            // When no slot covers the current time, today's first start is
                            // recorded and registered as the next boundary.
                            if (!nowPlay) {
                                JSONObject todayFirstSlotTime = getJSONObjet(currentDayListArray, 0);
                                String todayFirstSlotStartTime = getString(todayFirstSlotTime, START);

                                RalnovikDebug.LogD(LOG_TAG, "timeSlotIndex == 0");
                                DateTimeUtils.sAlarmTimeArray
                                        .add(String.valueOf(DateTimeUtils.parseTimeString(todayFirstSlotStartTime)));
                                registDayAlarm(context, todayFirstSlotStartTime);
                            }
                            RalnovikDebug.LogD(LOG_TAG, "jsonCurrentData:" + jsonCurrentData);
                        }
                    }
                }

                // Runs with or without the day plan whenever a playlist exists.
                parseAnnouncement(jsonPlayData);
            }

            return jsonCurrentData;
        }

    }

    /**
     * Returns "duration" from the object, or 0 when it is absent or not an int.
     */
    private static int getDuration(final JSONObject jsonObject) {
        return getInt(jsonObject, DURATION);
    }

    /**
     * Takes "announcement_days" if present, else "announcements". Day mode picks list 0; any other
     * mode, including a missing one (default ""), picks today's list at getDay() - 1. The cached
     * announcements are replaced only when that list is non-empty, so a missing or empty list
     * keeps the earlier ones.
     */
    private static void parseAnnouncement(final JSONObject jsonPlayData) {
        JSONArray weekGroup = getJSONArray(jsonPlayData, ANNOUNCEMENTS_DAYS, null);
        JSONArray dayGroup = null;
        boolean isDayGroup = false;
        if (weekGroup == null) {
            // The two-argument getJSONArray defaults to an empty array, so dayGroup is never null
            // past this point.
            dayGroup = getJSONArray(jsonPlayData, ANNOUNCEMENTS);
            isDayGroup = false;
        } else {
            dayGroup = weekGroup;
            isDayGroup = true;
        }

        if (weekGroup == null) {
            isDayGroup = false;
        } else {
            isDayGroup = true;
        }

        String announcementMode = getString(jsonPlayData, ANNOUNCEMENTS_MODE);

        ArrayList<Announcement> announcements = null;
        if (announcementMode.equals(DAY)) {
            Log.d("WeekDebug", "day mode");
            JSONArray jsonAnnouncements = getJSONArray(dayGroup, 0);
            announcements = getAnnouncement(jsonAnnouncements, isDayGroup);
        } else {
            int dayIndex = DateTimeUtils.getDay() - 1;
            Log.d("WeekDebug", "week mode:" + dayIndex);
            JSONArray jsonAnnouncements = getJSONArray(dayGroup, dayIndex);
            announcements = getAnnouncement(jsonAnnouncements, isDayGroup);
        }

        if (announcements != null) {
            DataManager.sDataCache.mAnnouncements = announcements;
        }
    }

    /**
     * Builds one Announcement per entry and returns null for a null or empty array. Audio comes
     * from the "audios" list, or from a single "audio" object when that list is missing or empty.
     * An entry that isn't an object still yields an Announcement, with empty fields and no audio.
     */
    private static ArrayList<Announcement> getAnnouncement(JSONArray jsonAnnouncements, boolean isDayGroup) {
        ArrayList<Announcement> announcements = null;
        if (jsonAnnouncements == null || jsonAnnouncements.length() <= 0) {
            return null;
        }

        announcements = new ArrayList<>();

        for (int i = 0; i < jsonAnnouncements.length(); i++) {
            JSONObject jsonAnnouncement = getJSONObjet(jsonAnnouncements, i);
            String awakeType = getString(jsonAnnouncement, TYPE);
            String startTime = getString(jsonAnnouncement, START);
            String endTime = getString(jsonAnnouncement, END);

            // Audios
            List<AudioData> audioDatas = new ArrayList<>();
            JSONArray jsonAudios = getJSONArray(jsonAnnouncement, AUDIOS);
            if (jsonAudios != null && jsonAudios.length() > 0) {
                for (int j = 0; j < jsonAudios.length(); j++) {
                    JSONObject jsonAudio = getJSONObjet(jsonAudios, j);
                    if (jsonAudio != null) {
                        String audioType = getString(jsonAudio, TYPE);
                        String audioValue = getString(jsonAudio, VALUE);

                        audioDatas.add(new AudioData(audioType, audioValue));
                    }
                }
            } else {
                JSONObject jsonAudio = getJSONObjet(jsonAnnouncement, AUDIO);
                if (jsonAudio != null) {
                    String audioType = getString(jsonAudio, TYPE);
                    String audioValue = getString(jsonAudio, VALUE);

                    audioDatas.add(new AudioData(audioType, audioValue));
                }
            }

            // delay_value is stored as read and, multiplied by 60, as the interrupt seconds; 5
            // gives 300, and a missing value gives 0 for both.
            int delayValue = getInt(jsonAnnouncement, DELAY_VALUE);
            int sleepTime = getInt(jsonAnnouncement, DELAY_VALUE) * 60;

            Announcement announcement = new Announcement();
            announcement.setAudios(audioDatas);
            announcement.setAwakeType(awakeType);
            announcement.setStartTime(startTime);
            announcement.setEndTime(endTime);
            announcement.setInterruptSec(sleepTime);
            announcement.setDelayValue(delayValue);
            announcements.add(announcement);
        }

        return announcements;
    }

    /**
     * Turns one slot or setting object into an AudioDataList: its audios plus start, end and
     * play_mode, each "" when absent. Appends it to mAudios in the cache, so a multi-slot day adds
     * one list per slot. An audio entry that isn't an object still adds an AudioData with empty
     * type and value.
     */
    private static void parseAudioData(final Context context, final JSONObject jsonPlaySetting) {
        Log.d("BootDebug", "parseAudioData");

        AudioDataList audioDataList = new AudioDataList();

        // The two-argument getJSONArray returns an empty array instead of null, so the length can
        // be read right away.
        JSONArray audioDatas = getJSONArray(jsonPlaySetting, AUDIOS);

        Log.d("BootDebug", " audioDatas.length()" + audioDatas.length());

        if (audioDatas != null) {
            if (audioDatas.length() > 0) {
                for (int i = 0; i < audioDatas.length(); i++) {
                    JSONObject jsonAudio = getJSONObjet(audioDatas, i);
                    String audioType = getString(jsonAudio, TYPE);
                    String audioValue = getString(jsonAudio, VALUE);

                    AudioData audioData = new AudioData(audioType, audioValue);
                    audioDataList.addAudioData(audioData);
                }
            }
        }

        String startTime = getString(jsonPlaySetting, START);
        String endTime = getString(jsonPlaySetting, END);
        String playMode = getString(jsonPlaySetting, PLAY_MODE);

        audioDataList.setStartTime(startTime);
        audioDataList.setEndTime(endTime);
        audioDataList.setPlayMode(playMode);

        DataManager.sDataCache.mAudios.add(audioDataList);
    }

    /**
     * Null when obj is null, the key is missing, or its value can't be read as an object.
     */
    private static JSONObject getJSONObjet(final JSONObject obj, final String key) {
        return getJSONObjet(obj, key, null);
    }

    /**
     * Returns def in each of those cases; a failed read is only logged.
     */
    private static JSONObject getJSONObjet(final JSONObject obj, final String key, final JSONObject def) {
        JSONObject jsonObject = def;
        if (obj != null) {
            if (obj.has(key)) {
                try {
                    jsonObject = obj.getJSONObject(key);

                } catch (JSONException e) {
                    RalnovikDebug.LogD(LOG_TAG, e.getMessage());
                }
            }
        }
        return jsonObject;
    }

    /**
     * A missing key yields "", so callers can call equals on the result without a null check.
     */
    private static String getString(final JSONObject obj, final String key) {
        return getString(obj, key, "");
    }

    /**
     * Returns def when obj is null, the key is missing, or getString throws; the failure is only
     * logged.
     */
    private static String getString(final JSONObject obj, final String key, final String def) {
        String str = def;
        if (obj != null) {
            if (obj.has(key)) {
                try {
                    str = obj.getString(key);

                } catch (JSONException e) {
                    RalnovikDebug.LogD(LOG_TAG, e.getMessage());
                }
            }
        }
        return str;
    }

    /**
     * Missing or unreadable values count as false.
     */
    private static boolean getBoolean(final JSONObject obj, final String key) {
        return getBoolean(obj, key, false);
    }

    private static boolean getBoolean(final JSONObject obj, final String key, final boolean def) {
        boolean bool = def;
        if (obj != null) {
            if (obj.has(key)) {
                try {
                    bool = obj.getBoolean(key);

                } catch (JSONException e) {
                    RalnovikDebug.LogD(LOG_TAG, e.getMessage());
                }
            }
        }
        return bool;
    }

    /**
     * Missing or unreadable values count as 0.
     */
    private static int getInt(final JSONObject obj, final String key) {
        return getInt(obj, key, 0);
    }

    private static int getInt(final JSONObject obj, final String key, final int def) {
        int num = def;
        if (obj != null) {
            if (obj.has(key)) {
                try {
                    num = obj.getInt(key);
                } catch (JSONException e) {
                    RalnovikDebug.LogD(LOG_TAG, e.getMessage());
                }
            }
        }
        return num;
    }

    private static long getLong(final JSONObject obj, final String key) {
        return getLong(obj, key, 0);
    }

    /**
     * Reads start_at and end_at. A text date there makes getLong throw; def (0) is then returned,
     * which sends isPlayTimeValid on to its string parsing.
     */
    private static long getLong(final JSONObject obj, final String key, final long def) {
        long num = def;
        Log.d("TimeDebug", "jsonObject:" + obj);
        if (obj != null) {
            if (obj.has(key)) {
                try {
                    num = obj.getLong(key);
                } catch (JSONException e) {
                    RalnovikDebug.LogD(LOG_TAG, e.getMessage());
                }
            }
        }
        return num;
    }

    /**
     * Unlike the three-argument form used with null, a missing key gives a new empty array.
     */
    private static JSONArray getJSONArray(final JSONObject obj, final String key) {
        return getJSONArray(obj, key, new JSONArray());
    }

    /**
     * Returns def when obj is null, the key is missing, or the value isn't an array.
     */
    private static JSONArray getJSONArray(final JSONObject obj, final String key, final JSONArray def) {
        JSONArray jsonArray = def;
        if (obj != null) {
            if (obj.has(key)) {
                try {
                    jsonArray = obj.getJSONArray(key);
                } catch (JSONException e) {
                    RalnovikDebug.LogD(LOG_TAG, e.getMessage());
                }
            }
        }
        return jsonArray;
    }

    /**
     * Null for a null array, an index at or past the end, or a non-object entry; a negative index
     * passes the length test but getJSONObject throws, which is caught, so the result is null too.
     */
    private static JSONObject getJSONObjet(final JSONArray obj, final int index) {
        JSONObject jsonObj = null;
        if (obj != null) {
            if (obj.length() > index) {
                try {
                    jsonObj = obj.getJSONObject(index);

                } catch (JSONException e) {
                    RalnovikDebug.LogD(LOG_TAG, e.getMessage());
                }
            }
        }
        return jsonObj;
    }

    /**
     * Same rules as the index-based getJSONObjet, for nested arrays such as a day's slot list.
     */
    private static JSONArray getJSONArray(final JSONArray obj, final int index) {
        JSONArray jsonArray = null;
        if (obj != null) {
            if (obj.length() > index) {
                try {
                    jsonArray = obj.getJSONArray(index);

                } catch (JSONException e) {
                    RalnovikDebug.LogD(LOG_TAG, e.getMessage());
                }
            }
        }
        return jsonArray;
    }

    /**
     * Parses "HH:mm" text and sets an alarm on today's date through registWeekAlarm; "08:05" gives
     * hour 8, minute 5, and a third ":" part is ignored. Empty text, text without a colon and
     * non-numeric parts set nothing, the last being caught below.
     */
    private static void registDayAlarm(Context context, String time) {
        Log.d("AlarmDebug", "time: " + time);

        if (TextUtils.isEmpty(time)) {
            return;
        }

        // time ex: 12:30
        String[] times = time.split(":");
        if (times.length < 2) {
            return;
        }

        try {
            int hour = Integer.parseInt(times[0]);
            int minute = Integer.parseInt(times[1]);

            Calendar now = Calendar.getInstance();
            int nowHour = now.get(Calendar.HOUR_OF_DAY);
            int nowMinute = now.get(Calendar.MINUTE);

            // Seconds are zeroed later, so an alarm for the current minute would lie at or before
            // now; it is skipped.
            if (hour == nowHour && minute == nowMinute) {
                return;
            }

            registWeekAlarm(context, hour, minute, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With autoNextWeek false the loop runs once, for today's date at hour:minute. With true it
     * runs seven times, for 1 to 7 days ahead. Each run records the time in RalnovikUtils.ALARM
     * under hour * 100 + minute (14:05 gives 1405) and sets an RTC_WAKEUP broadcast to
     * RalnovikAlarmService.
     */
    private static void registWeekAlarm(Context context, int hour, int minute, boolean autoNextWeek) {
        int registWeek = 1;
        if (autoNextWeek) {
            registWeek = 8;
        } else {
            registWeek = 2;
        }

        for (int i = 1; i < registWeek; i++) {
            Calendar calendar = Calendar.getInstance();
            int day = 0;
            if (autoNextWeek) {
                // Only in week mode is the date moved forward; otherwise it stays today's.
                calendar.add(Calendar.DAY_OF_WEEK, i);
                day = i;
            } else {
                day = DateTimeUtils.getDay();
            }

            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);

            AlarmData alarmData = new AlarmData(hour, minute);

            Log.d("AlarmDebug", "hour: " + hour +", minute: " + minute);
            // Only the first AlarmData for a given HHmm key is kept; a later call with the same
            // time leaves it as is.
            if (RalnovikUtils.ALARM.indexOfKey(hour * 100 + minute) < 0) {
                RalnovikUtils.ALARM.put(hour * 100 + minute, alarmData);
            }

            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            Log.d("DataParser", "registWeekAlarm hour: " + hour +", minute: " + minute);
            // day is today's getDay() value, or the offset i in week mode, and becomes part of the
            // alarm tag passed in the intent.
            String alarmTag = DateTimeUtils.getAlarmTag(day, hour, minute);
            DateTimeUtils.setAlarmTag(alarmTag);

            Intent mIntent = new Intent(context, RalnovikAlarmService.class);
            // The category is "D" followed by year, month (1-based) and day of month, unpadded.
            // Categories take part in Intent matching, so alarms on different dates never share a
            // PendingIntent even with the same request code.
            mIntent.addCategory("D" + String
                .valueOf(calendar.get(Calendar.YEAR)) + String
                .valueOf(calendar.get(Calendar.MONTH) + 1) + String
                .valueOf(calendar.get(Calendar.DATE)));
            mIntent.putExtra("msg", "ralnovik_playlist_alarm");
            mIntent.putExtra("alarmTag", alarmTag);
            // The time (HHmm) as request code keeps each alarm of the day apart.
            PendingIntent pendingIntents = PendingIntent.getBroadcast(context, hour * 100 + minute, mIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Cancelling before setting replaces an earlier alarm for the same time and date
            // rather than adding a second one; FLAG_UPDATE_CURRENT also refreshes its extras.
            mAlarmManager.cancel(pendingIntents);

            mAlarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntents);
        }
    }

    /**
     * Reads version and description as strings when present; null input gives an empty
     * ChangeLogData, never null.
     */
    public static ChangeLogData parseChangeLog(JSONObject jsonObject) {
        ChangeLogData changeLogData = new ChangeLogData();
        if (jsonObject != null) {
            if (jsonObject.has(VERSION)) {
                try {
                    changeLogData.setVersion(jsonObject.getString(VERSION));
                } catch (JSONException e) {
                    RalnovikDebug.LogD(LOG_TAG, e.getMessage());
                }
            }
            if (jsonObject.has(DESCRIPTION)) {
                try {
                    changeLogData.setDescription(jsonObject.getString(DESCRIPTION));
                } catch (JSONException e) {
                    RalnovikDebug.LogD(LOG_TAG, e.getMessage());
                }
            }
        }
        return changeLogData;
    }

    /**
     * Same pattern as parseChangeLog, adding the download field; missing keys leave the matching
     * setter uncalled.
     */
    public static HotfixData parseHotfix(JSONObject jsonObject) {
        HotfixData hotfixData = new HotfixData();
        if (jsonObject != null) {
            if (jsonObject.has(VERSION)) {
                try {
                    hotfixData.setVersion(jsonObject.getString(VERSION));
                } catch (JSONException e) {
                    RalnovikDebug.LogD(LOG_TAG, e.getMessage());
                }
            }
            if (jsonObject.has(DESCRIPTION)) {
                try {
                    hotfixData.setDescription(jsonObject.getString(DESCRIPTION));
                } catch (JSONException e) {
                    RalnovikDebug.LogD(LOG_TAG, e.getMessage());
                }
            }
            if (jsonObject.has(DOWNLOAD)) {
                try {
                    hotfixData.setDownload(jsonObject.getString(DOWNLOAD));
                } catch (JSONException e) {
                    RalnovikDebug.LogD(LOG_TAG, e.getMessage());
                }
            }
        }

        return hotfixData;
    }

    /**
     * Accepts a stored signed playlist only if all of these hold. expire_at, devices,
     * content_signature, nonce and signature are present and non-empty. expire_at has not passed.
     * signature matches sha1Hash of the JSON without its signature field plus getSecretKey().
     * content_signature matches sha1Hash of contentSignature plus the same value. A devices entry
     * has a uid equal to this device's. Any parse error gives false.
     */
    public static boolean offlineVerify(Context context, String playList, String contentSignature) {
        if (TextUtils.isEmpty(playList) || TextUtils.isEmpty(contentSignature)) {
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(playList);
            if (!jsonObject.has(EXPIRE_AT) || !jsonObject.has(DEVICES) || !jsonObject.has(CONTENT_SIGNATURE)
                    || !jsonObject.has(NONCE) || !jsonObject.has(SIGNATURE)) {
                return false;
            }
            // expire_at must fit an int, and 0 or below is rejected just after.
            int expireAt = jsonObject.getInt(EXPIRE_AT);
            String reqContentSignature = jsonObject.getString(CONTENT_SIGNATURE);
            String nonce = jsonObject.getString(NONCE);
            String signature = jsonObject.getString(SIGNATURE);

            if (expireAt <= 0 || TextUtils.isEmpty(reqContentSignature) || TextUtils.isEmpty(nonce) || TextUtils.isEmpty(signature)) {
                return false;
            }

            // expire_at is given in seconds
            if (expireAt * 1000L < System.currentTimeMillis()) {
                return false;
            }

            String checkSignature = RalnovikUtils.sha1Hash(contentSignature + RalnovikUtils.getSecretKey());
            // The signature field is removed before serialising, so the hash covers the remaining
            // fields as toString writes them.
            jsonObject.remove(SIGNATURE);
            String reqSignature = RalnovikUtils.sha1Hash(jsonObject.toString() + RalnovikUtils.getSecretKey());

            boolean signatureMatches = digestEquals(reqSignature, signature);
            boolean contentSignatureMatches = digestEquals(checkSignature, reqContentSignature);
            if (signatureMatches && contentSignatureMatches) {
                // A devices entry that isn't an object throws; the catch below then makes the
                // result false.
                JSONArray devices = jsonObject.getJSONArray(DEVICES);
                if (devices != null && devices.length() > 0) {
                    for (int i = 0; i < devices.length(); i++) {
                        JSONObject device = devices.getJSONObject(i);
                        if (device.has("uid")) {
                            if (device.getString("uid").equals(RalnovikUtils.getUid(context))) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Compares the UTF-8 bytes of both strings with MessageDigest.isEqual; false when either is
     * null. getBytes with a charset name can throw, hence the throws clause.
     */
    private static boolean digestEquals(String expected, String actual) throws Exception {
        if (expected == null || actual == null) {
            return false;
        }
        return MessageDigest.isEqual(expected.getBytes("UTF-8"), actual.getBytes("UTF-8"));
    }

    /**
     * Builds an AudioData from a JSON string only when its type is "text" or "resource" and it has
     * a value; empty input, other types or invalid JSON return null.
     */
    public static AudioData parseFayeAnnouncement(String jsonData) {
        if (TextUtils.isEmpty(jsonData)) {
            return null;
        }
        AudioData audioData = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            if (jsonObject.has(TYPE)) {
                String type = getString(jsonObject, TYPE);
                if (type.equals("text") || type.equals("resource")) {
                    if (jsonObject.has(VALUE)) {
                        String value = getString(jsonObject, VALUE);
                        audioData = new AudioData(type, value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return audioData;
    }

    /**
     * Returns {start, end} when the broadcasting is active now, {1, 0} when it has no usable
     * times, and {-1, 0} when it is inactive or null. Numbers are tried first; only when both read
     * as 0 are the fields parsed as text, and their future times are then added to ALARM.
     */
    private static long[] isPlayTimeValid(final JSONObject playListJson) {
        long[] startEndTime = new long[2];
        if (playListJson != null) {
            long start = getLong(playListJson, START_AT);
            long end = getLong(playListJson, END_AT);

            if (start == 0 && end == 0) {
                String startStr = getString(playListJson, START_AT);
                Log.d("TimeDebug", "startStr:" + startStr);
                String endStr = getString(playListJson, END_AT);

                // Both texts must be non-empty; a text that fails to parse becomes 0, and the
                // broadcasting then counts as untimed below.
                if (!TextUtils.isEmpty(startStr) && !TextUtils.isEmpty(endStr)) {
                    start = parseTimestamp(startStr);
                    end = parseTimestamp(endStr);

                    registerBroadcastAlarm(start, startStr);
                    registerBroadcastAlarm(end, endStr);
                }
            }

            // One number present and the other missing or 0 also ends here, scoring 1.
            if (start <= 0 || end <= 0) {
                Log.d("TimeDebug", "start <= 0 || end <= 0");
                startEndTime[0] = 1;
                return startEndTime;
            }

            return isPlayTimeValid(start, end);

        } else {
            Log.d("TimeDebug", "playListJson is null");
            startEndTime[0] = -1;
        }
        return startEndTime;
    }

    /**
     * Records a future absolute boundary in RalnovikUtils.ALARM under the timestamp in seconds
     * cast to int, with its month, day, hour and minute. No AlarmManager alarm is set here. Zero
     * or past timestamps are ignored.
     */
    private static void registerBroadcastAlarm(long timestamp, String timeStr) {
        if (timestamp > 0 && System.currentTimeMillis() < timestamp) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Date date = formatter.parse(timeStr);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);

                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DATE);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);

                AlarmData alarmData = new AlarmData(month, day, hour, minute);

                int id = (int) (timestamp / 1000);

                RalnovikUtils.ALARM.put(id, alarmData);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Active means start <= now < end, so a broadcasting whose end equals now already counts as
     * inactive.
     */
    private static long[] isPlayTimeValid(final long start, final long end) {
        long[] startEndTime = new long[2];
        long now = System.currentTimeMillis();
        if (now >= start && now < end) {
            startEndTime[0] = start;
            startEndTime[1] = end;
        } else {
            startEndTime[0] = -1; // not play range.
        }

        return startEndTime;
    }

    /**
     * Parses "yyyy/MM/dd HH:mm:ss" in the default time zone into epoch milliseconds and returns 0
     * when parsing fails.
     */
    private static long parseTimestamp(final String timeStr) {
        long timestamp = 0;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date date = formatter.parse(timeStr);

            // Dividing then multiplying by 1000 drops any milliseconds; 12345 becomes 12000.
            timestamp = date.getTime() / 1000 * 1000;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return timestamp;
    }
}
