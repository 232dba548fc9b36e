/*
 * Unit tests of DataParser, run under Robolectric so that a real application Context supplies the
 * device uid. They cover offline checks of a playlist signed here, parsing of a device whose only
 * day is empty, and reading of change log and hotfix fields. The second test reads the shared
 * static DataManager.sDataCache, which parseData fills.
 */
package com.ralnovik.lookrbroadcast.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralnovik.lookrbroadcast.RalnovikUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataParserTest {

    private static final String CONTENT = "{\"version\":3}";

    /** A playlist for uid, expiring at expireAt (seconds), signed with the secret. */
    private static String signed(long expireAt, String uid) throws JSONException {
        // The fields go in before the signature, so the signature hashes every other field as
        // JSONObject.toString writes them. The content signature hashes CONTENT followed by the
        // secret key, as the signature does with the playlist text.
        JSONObject playlist = new JSONObject()
                .put("expire_at", expireAt)
                .put("devices", new JSONArray().put(new JSONObject().put("uid", uid)))
                .put("content_signature", RalnovikUtils.sha1Hash(CONTENT + RalnovikUtils.getSecretKey()))
                .put("nonce", "n-1");
        return playlist.put("signature", RalnovikUtils.sha1Hash(playlist.toString() + RalnovikUtils.getSecretKey()))
                .toString();
    }

    @Test
    public void offlinePlaylistVerifiesOnlySignedForThisDeviceAndUnexpired() throws JSONException {
        Context app = RuntimeEnvironment.getApplication();
        String uid = RalnovikUtils.getUid(app);
        // expire_at is in seconds, so the current time in milliseconds is divided by 1000 before
        // the hour (3600 s) is added.
        long hourAhead = System.currentTimeMillis() / 1000 + 3600;

        assertTrue(DataParser.offlineVerify(app, signed(hourAhead, uid), CONTENT));
        // The content differs from what was signed, so the playlist's content signature no longer
        // matches it.
        assertFalse(DataParser.offlineVerify(app, signed(hourAhead, uid), "{\"version\":4}"));
        // The nonce is changed after signing, so the signature no longer matches the fields it
        // covered.
        assertFalse(DataParser.offlineVerify(app, signed(hourAhead, uid).replace("n-1", "n-2"), CONTENT));
        // Taking 3660 s off an hour ahead leaves 60 s in the past, so the playlist has expired.
        assertFalse(DataParser.offlineVerify(app, signed(hourAhead - 3660, uid), CONTENT));
        assertFalse(DataParser.offlineVerify(app, signed(hourAhead, "another-device"), CONTENT));
        // Input that is not a playlist at all is expected to give false rather than throw.
        assertFalse(DataParser.offlineVerify(app, "", CONTENT));
    }

    @Test
    public void aDeviceWithNoListForTodayStillParses() throws JSONException {
        // Day mode with a single empty day: the expected result is an empty string, and the
        // version is still stored.
        assertEquals("", DataParser.parseData(RuntimeEnvironment.getApplication(),
                new JSONObject("{\"device\":{\"version\":5,\"playlist\":{\"mode\":\"day\",\"days\":[[]]}}}"), null, false));
        assertEquals(5, DataManager.sDataCache.getVersion());
    }

    @Test
    public void changeLogAndHotfixReadTheirFields() throws JSONException {
        ChangeLogData log = DataParser.parseChangeLog(new JSONObject("{\"version\":\"1.1\",\"description\":\"Fixes\"}"));
        assertEquals("1.1", log.getVersion());
        assertEquals("Fixes", log.getDescription());
        // A null object is expected to give a change log whose version is empty rather than an
        // exception.
        assertEquals("", DataParser.parseChangeLog(null).getVersion());

        HotfixData fix = DataParser.parseHotfix(new JSONObject(
                "{\"version\":\"1.2\",\"description\":\"Hotfix\",\"download\":\"http://host/a.apk\"}"));
        assertEquals("1.2", fix.getVersion());
        assertEquals("Hotfix", fix.getDescription());
        assertEquals("http://host/a.apk", fix.getDownload());
    }
}
