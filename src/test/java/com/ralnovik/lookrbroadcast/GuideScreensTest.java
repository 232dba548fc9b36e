/*
 * Checks both guide screens under the default sku and under cn: which content text appears, the
 * version, the device name and id rows, the wifi icon, and that the activate button closes the
 * screen.
 */
package com.ralnovik.lookrbroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuideScreensTest {

    @After
    public void tearDown() {
        // Clears the sku so that tests after this one get the default again.
        System.clearProperty("ralnovik.sku");
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void checkGuide(Class<? extends Activity> guide, int contentId, int ioText, int cnText) {
        Context app = RuntimeEnvironment.getApplication();
        // Cleared here as well, so the first half always sees the default io texts.
        System.clearProperty("ralnovik.sku");
        app.getSharedPreferences("go.ralnovik.cc", 0).edit().putString("DEVICE_NAME", "Lobby player").commit();
        Activity screen = Robolectric.buildActivity(guide).setup().get();

        assertEquals(app.getString(ioText), text(screen, contentId));
        assertEquals("1.0", text(screen, R.id.version_name));
        // Both the name and the id are shown followed by " / ".
        assertEquals("Lobby player / ", text(screen, R.id.device_name));
        assertEquals(RalnovikUtils.getUid(app) + " / ", text(screen, R.id.device_id));
        assertTrue(((ImageView) screen.findViewById(R.id.wifi_status_icon)).getDrawable() != null);
        screen.findViewById(R.id.activate_btn).performClick();
        assertTrue(screen.isFinishing());

        // With sku cn, the cn content text is shown and the device name row is hidden.
        System.setProperty("ralnovik.sku", "cn");
        app.getSharedPreferences("go.ralnovik.cc", 0).edit().putString("DEVICE_NAME", "L").commit();
        screen = Robolectric.buildActivity(guide).setup().get();
        assertEquals(app.getString(cnText), text(screen, contentId));
        assertEquals(View.GONE, screen.findViewById(R.id.device_name).getVisibility());
    }

    @Test
    public void activationGuide() {
        checkGuide(ActivateGuildActivity.class, R.id.activate_device_content,
                R.string.activate_device_content_io, R.string.activate_device_content);
    }

    @Test
    public void editDataGuide() {
        checkGuide(EditDataGuildActivity.class, R.id.edit_device_content,
                R.string.edit_device_content_io, R.string.edit_device_content);
    }
}
