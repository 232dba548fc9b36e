package com.ralnovik.lookrbroadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnovik.lookrbroadcast.data.AudioCallback;
import com.ralnovik.lookrbroadcast.data.AudioData;
import com.ralnovik.lookrbroadcast.data.AudioDataList;
import com.ralnovik.lookrbroadcast.data.AudioPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The player's rules where an item fails, a list is out of its period, or speech is interrupted. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    private final List<String> mTitles = new ArrayList<>();

    /** Numbers are resource items, other values text items. */
    private static AudioDataList list(String start, String end, String... items) {
        AudioDataList list = new AudioDataList();
        list.setStartTime(start);
        list.setEndTime(end);
        for (String item : items) {
            list.addAudioData(new AudioData(item.matches("\\d+") ? "resource" : "text", item));
        }
        return list;
    }

    @Test
    public void playbackGoesOnPastFailuresAndAnnouncementsStopTheSpeech() throws Exception {
        TestSupport.newApp();
        RalnovikUtils.CURRENT_MODE = RalnovikUtils.MODE.NET;
        AudioPlayer player = AudioPlayer.getInstance(RuntimeEnvironment.getApplication(), new AudioCallback() {
            @Override
            public void onPlay(String title, int index) {
                mTitles.add(title);
            }

            @Override
            public void onStop() {
            }
        });
        TestSupport.mediaInfo(2000, 2, 3);

        // resource 1 has no file the player can open: the next item plays
        player.setAudioDataList(list("00:00", "00:00", "1", "Hello"));
        player.play();
        TestSupport.waitFor(() -> mTitles.contains("Hello"));
        // a list of nothing but such items is tried once round; play tries again
        player.stop();
        player.setAudioDataList(list("00:00", "00:00", "1"));
        player.play();
        TestSupport.mediaInfo(2000, 1);
        player.play();
        TestSupport.waitFor(() -> TestSupport.resourceFile(1).equals(TestSupport.playing()));

        // resumed while the list is out of its period, nothing plays; play starts the next list
        player.stop();
        player.setAudioDataList(list(TestSupport.hhmm(60), TestSupport.hhmm(120), "2"));
        player.resume();
        player.setAudioDataList(list("00:00", "00:00", "2"));
        player.play();
        TestSupport.waitFor(() -> TestSupport.resourceFile(2).equals(TestSupport.playing()));

        // an announcement over a spoken item, as the service plays one: the speech stops, so the
        // announcement plays out before the list goes on
        player.stop();
        player.setAudioDataList(list("00:00", "00:00", "Welcome to our shop", "2"));
        player.play();
        player.pause(true);
        player.playAnnouncement(new AudioData("resource", "3"), true);
        TestSupport.waitFor(() -> TestSupport.resourceFile(3).equals(TestSupport.playing()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        assertEquals(TestSupport.resourceFile(3), TestSupport.playing());
        TestSupport.waitFor(() -> TestSupport.resourceFile(2).equals(TestSupport.playing()));
    }
}
