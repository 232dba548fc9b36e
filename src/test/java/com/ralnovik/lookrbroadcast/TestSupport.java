package com.ralnovik.lookrbroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnovik.lookrbroadcast.data.DataHolder;
import com.ralnovik.lookrbroadcast.data.DataManager;
import com.ralnovik.lookrbroadcast.net.RestManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The host's part for the tests: waiting, media info, and the stand-in server's log. */
final class TestSupport {

    /** Where test.sh writes the stand-in server's output. */
    static final String SERVER_LOG = "target/server.log";

    private TestSupport() {
    }

    /**
     * Runs the main looper, the clock moving 50 ms a step, until the probe gives a value that is
     * neither null nor false.
     */
    static <T> T waitFor(Supplier<T> probe) {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T value = probe.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
        return null;
    }

    /**
     * Each test has a new application, as a new process would: drop the RestManager that holds
     * the last one and the data the last test synced. Screen
     * frames come as the clock moves, as on a device; by default each frame moves the clock, and
     * the screen's fades then carry the playlist on without end inside one idle().
     */
    static void newApp() throws Exception {
        ShadowChoreographer.setPaused(true);
        Field field = RestManager.class.getDeclaredField("mRestManager");
        field.setAccessible(true);
        field.set(null, null);
        DataManager.sDataCache = new DataHolder();
        DataManager.sDataCurrent = new DataHolder();
    }

    /** What the system knows of the downloaded audio files, so MediaPlayer can open them. */
    static void mediaInfo(int durationMs, int... resourceIds) {
        for (int id : resourceIds) {
            ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource(RalnovikUtils.getDataPath() + id + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        }
    }

    static long serverLogSize() throws IOException {
        return Files.size(Paths.get(SERVER_LOG));
    }

    /** The server's output after the given offset. */
    static String serverLogSince(long offset) {
        try {
            byte[] all = Files.readAllBytes(Paths.get(SERVER_LOG));
            return new String(all, (int) offset, all.length - (int) offset, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in on the sign-in screen as a user would and returns the screen it opened. */
    static Intent signIn(String email, String password) {
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.signin_email)).setText(email);
        ((EditText) signIn.findViewById(R.id.signin_pw)).setText(password);
        signIn.findViewById(R.id.signin_btn).performClick();
        Intent next = waitFor(() -> shadowOf(signIn).getNextStartedActivity());
        assertEquals(OnlineModeActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Signs in, lets the main screen sync, then starts the service it asked the system for. */
    static OnlineModeActivity syncAndStartService(String email, String password) {
        Intent main = signIn(email, password);
        final OnlineModeActivity screen = Robolectric.buildActivity(OnlineModeActivity.class, main)
                .setup().get();
        Intent service = waitFor(() -> shadowOf(screen).getNextStartedService());
        mediaInfo(2000, 1, 2, 3);
        Robolectric.buildService(AudioService.class, service).create().startCommand(0, 1);
        return screen;
    }

    /** The title the main screen shows. */
    static String title(OnlineModeActivity screen) {
        return ((TextView) screen.findViewById(R.id.current_audio)).getText().toString();
    }
}
