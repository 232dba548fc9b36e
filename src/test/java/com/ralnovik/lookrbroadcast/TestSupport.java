package com.ralnovik.lookrbroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnovik.lookrbroadcast.data.AudioPlayer;
import com.ralnovik.lookrbroadcast.data.DataHolder;
import com.ralnovik.lookrbroadcast.data.DataManager;
import com.ralnovik.lookrbroadcast.net.RestManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline) {
            step();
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
     * Runs what is due on the main looper, the clock moving 50 ms: screen frames come with the
     * clock, and a pending frame holds back what is posted behind it.
     */
    static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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

    /** Types into the sign-in screen and presses its button. */
    static void type(SignInActivity screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.signin_email)).setText(email);
        ((EditText) screen.findViewById(R.id.signin_pw)).setText(password);
        screen.findViewById(R.id.signin_btn).performClick();
    }

    /** Opens the sign-in screen and signs in there, as a user would. */
    static SignInActivity typeAndSignIn(String email, String password) {
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(screen, email, password);
        return screen;
    }

    /** Signs in on the sign-in screen as a user would and returns the screen it opened. */
    static Intent signIn(String email, String password) {
        final SignInActivity signIn = typeAndSignIn(email, password);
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

    /** Replaces a data file of the stand-in server until the returned handle is closed. */
    static AutoCloseable serverData(String name, String json) throws IOException {
        Path file = Paths.get("stubs/server/data", name);
        byte[] old = Files.readAllBytes(file);
        Files.write(file, json.getBytes(StandardCharsets.UTF_8));
        return () -> Files.write(file, old);
    }

    /** The lobby content with the given version, first text item, announcements and days. */
    static String lobby(int version, String text, String announcements, String days) {
        String audios = "[{\"type\":\"resource\",\"value\":\"1\"},{\"type\":\"text\",\"value\":\""
                + text + "\"},{\"type\":\"resource\",\"value\":\"2\"}]";
        if (days == null) {
            days = "[[{\"start\":\"00:00\",\"end\":\"00:00\",\"play_mode\":\"normal\",\"audios\":" + audios + "}]]";
        }
        return "{\"name\":\"Lobby player\",\"version\":" + version + ",\"playlist\":{\"enabled\":true,"
                + "\"mode\":\"day\",\"days\":" + days + ",\"announcement_mode\":\"day\",\"announcements\":[["
                + announcements + "]]},\"resources\":[{\"id\":1,\"name\":\"Morning Song.mp3\",\"file\":\"morning.mp3\"},"
                + "{\"id\":2,\"name\":\"Evening Song.mp3\",\"file\":\"evening.mp3\"},"
                + "{\"id\":3,\"name\":\"Chime.mp3\",\"file\":\"chime.mp3\"}]}";
    }

    /** The wall clock's HH:mm, some minutes from now. */
    static String hhmm(int minutesFromNow) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutesFromNow);
        return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /** The app reads the wall clock: start a minute-bound step early enough in its minute. */
    static void awayFromMinuteEnd() throws InterruptedException {
        int second = Calendar.getInstance().get(Calendar.SECOND);
        if (second >= 30) {
            Thread.sleep((61 - second) * 1000L);
        }
    }

    /** Waits for the wall clock to reach HH:mm. */
    static void sleepUntil(String time) throws InterruptedException {
        while (!hhmm(0).equals(time)) {
            Thread.sleep(200);
        }
    }

    /** The system's minute tick. */
    static void tick() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
    }

    /** The file the player's MediaPlayer is set to now. */
    static DataSource playing() {
        try {
            Field field = AudioPlayer.class.getDeclaredField("mMediaPlayer");
            field.setAccessible(true);
            MediaPlayer player = (MediaPlayer) field.get(null);
            return player == null ? null : shadowOf(player).getDataSource();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static DataSource resourceFile(int id) {
        return DataSource.toDataSource(RalnovikUtils.getDataPath() + id + ".mp3");
    }

    /** The art of the main screen's play button: the pause art while playing. */
    static int buttonArt(OnlineModeActivity screen) {
        return shadowOf(screen.findViewById(R.id.playbtn).getBackground()).getCreatedFromResId();
    }

    /**
     * With the announcement in the lobby's content (NOW in it standing for this minute), the
     * minute tick plays it over the first track (the chime, resource 3), and then that track
     * goes on.
     */
    static void tickPlaysAnnouncementThenTheTrackGoesOn(String announcement) throws Exception {
        newApp();
        awayFromMinuteEnd();
        try (AutoCloseable content = serverData("content/lobby.json",
                lobby(3, "Welcome to our shop", announcement.replace("NOW", hhmm(0)), null))) {
            syncAndStartService("shop@example.com", "secret123");
            waitFor(() -> resourceFile(1).equals(playing()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

            tick();

            waitFor(() -> resourceFile(3).equals(playing()));
            waitFor(() -> resourceFile(1).equals(playing()));
        }
    }
}
