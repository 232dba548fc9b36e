/*
 * Exercises MediaManager's file bookkeeping against the server's chime media in one sequence.
 * First, a file registered through reloadAudio survives deleteFiles while an unregistered file in
 * the data folder is removed. Then a download whose declared size does not match the served file
 * counts while pending and is dropped afterwards. Both halves share the MediaManager singleton and
 * DataManager's resource cache, so the second half runs with the first half's state still present.
 */
package com.ralnovik.lookrbroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralnovik.lookrbroadcast.data.DataManager;
import com.ralnovik.lookrbroadcast.data.MediaManager;
import com.ralnovik.lookrbroadcast.data.ResourceData;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The downloads' bookkeeping, against the stand-in server's media. */
@RunWith(RobolectricTestRunner.class)
public class MediaManagerTest {

    @Test
    public void reloadedFilesAreKeptAndAFailedDownloadNoLongerCounts() throws Exception {
        TestSupport.newApp();
        // NET mode is set directly, because no sign-in runs in this test to set it.
        RalnovikUtils.CURRENT_MODE = RalnovikUtils.MODE.NET;
        Context app = RuntimeEnvironment.getApplication();
        MediaManager media = MediaManager.getInstance();
        String chime = RalnovikUtils.getHost() + "/media/chime.mp3";

        // a reloaded resource's file is among those the clean-up keeps
        File reloaded = new File(RalnovikUtils.getDataPath() + "3.mp3");
        File other = new File(RalnovikUtils.getDataPath() + "9.mp3");
        Files.write(reloaded.toPath(), new byte[4170]);
        Files.write(other.toPath(), new byte[10]);
        // Resource 3 goes into the shared cache so reloadAudio can find it; its declared size,
        // 4170, equals the bytes written to 3.mp3 above.
        DataManager.sDataCache.mResources.put(3, new ResourceData(3, "Chime.mp3", chime, chime, chime, "audio/mp3", 4170));
        media.reloadAudio(app, "3", chime, null);
        media.deleteFiles();
        // Deletion may finish after deleteFiles returns, so the test polls for 9.mp3 to vanish
        // before checking that 3.mp3 is still there.
        TestSupport.waitFor(() -> !other.exists());
        assertTrue(reloaded.exists());

        // the server's file is not the size the content gives: dropped, and no longer downloading
        DataManager.sDataCache.mResources.put(4, new ResourceData(4, "Chime.mp3", chime, chime, chime, "audio/mp3", 999));
        media.downloadAudio(app, "4", chime, 999, null);
        // Right after the call, the declared 999 bytes count as the current maximum download size;
        // once the size mismatch is found, the count falls back to 0.
        assertEquals(999, media.getCurrentMaxDownloadSize());
        TestSupport.waitFor(() -> media.getCurrentMaxDownloadSize() == 0);
    }
}
