/*
 * Checks the debug switch end to end. A sign-in command turns debug on in memory and in the
 * preferences, and the main screen then shows the latest log line and writes the log to a file. A
 * confirmed stop in the sign-in footer turns both off and hides the button.
 */
package com.ralnovik.lookrbroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DebugModeTest {

    @Test
    public void startDebugLogsToTheScreenAndAFileUntilStopped() throws Exception {
        TestSupport.newApp();
        Context app = RuntimeEnvironment.getApplication();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();

        // The startdebug command on the sign-in form enables debug instead of signing in; sending
        // it again only shows a toast.
        TestSupport.type(signIn, "startdebug", "00000000");
        assertEquals("Start debug", ShadowToast.getTextOfLatestToast());
        assertTrue(RalnovikUtils.DEBUG);
        // The flag is persisted so that a later launch restores DEBUG, as LaunchActivityTest
        // checks.
        assertTrue(app.getSharedPreferences("go.ralnovik.cc", 0).getBoolean("ENABLE_DEBUG", false));
        TestSupport.type(signIn, "startdebug", "00000000");
        assertEquals("Already in debug mode", ShadowToast.getTextOfLatestToast());

        // The main screen shows the last log line, and the log goes to a file.
        OnlineModeActivity main = Robolectric.buildActivity(OnlineModeActivity.class).setup().get();
        TextView log = (TextView) main.findViewById(R.id.debug_Log_output);
        assertEquals(View.VISIBLE, log.getVisibility());
        // The log view fills asynchronously, so the test waits for a TAG[ line rather than reading
        // it at once.
        TestSupport.waitFor(() -> log.getText().toString().startsWith("TAG["));
        // Logs go to a Ralnovik/DebugLogs folder with a capital R, apart from the lowercase
        // ralnovik folder of getExternalDataPath; this run should produce exactly one file.
        File[] files = new File(Environment.getExternalStorageDirectory(), "Ralnovik/DebugLogs").listFiles();
        assertEquals(1, files.length);
        assertTrue(new String(Files.readAllBytes(files[0].toPath())).contains("TAG[OnlineModeActivity] :  Sync data"));

        // Stop debug in the footer asks first.
        SignInActivity next = Robolectric.buildActivity(SignInActivity.class).setup().get();
        View stop = next.findViewById(R.id.stop_debug);
        assertEquals(View.VISIBLE, stop.getVisibility());
        stop.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the dialog's click run before the flags are checked.
        TestSupport.step();
        assertFalse(RalnovikUtils.DEBUG);
        assertFalse(app.getSharedPreferences("go.ralnovik.cc", 0).getBoolean("ENABLE_DEBUG", true));
        assertEquals(View.GONE, stop.getVisibility());
    }
}
