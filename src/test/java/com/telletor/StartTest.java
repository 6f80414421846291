/*
 * One test starts the main screen with nothing stored and checks what start-up does. It checks
 * that the layout and the ad banner are in place, and that the floating button shows its snackbar.
 * It also checks that the Downloader service is started, that five switches default to on with the
 * path set to the public Music folder, and that VK login is requested.
 */
package com.telletor;

import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.vk.sdk.VKServiceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheScreenStartsTheServiceWritesDefaultsAndAsksForLogin() {
        MainActivity activity = Device.start();

        for (int id : new int[] {R.id.drawer_layout, R.id.toolbar, R.id.searchField, R.id.listView,
                R.id.playTop, R.id.seekBar, R.id.downloadAll}) {
            assertNotNull(activity.findViewById(id));
        }
        // The banner is added in code as the first child of the admob container.
        assertTrue(((LinearLayout) activity.findViewById(R.id.admob)).getChildAt(0) instanceof AdView);
        View fab = activity.findViewById(R.id.fab);
        assertTrue(fab.isShown());
        fab.performClick();
        // Idles the main looper so the snackbar is shown before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Replace with your own action",
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        assertEquals(Downloader.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        SharedPreferences prefs = activity.getSharedPreferences("com.telletor_preferences", 0);
        for (String key : new String[] {"viewNotice", "continueFromCallEnd", "pauseFromHeadphonesDisconected",
                "continueFromHeadphonesConnected", "nextPrevOnVolume"}) {
            // Read with a default of false, so a key that start-up did not write fails.
            assertTrue(key, prefs.getBoolean(key, false));
        }
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString(),
                prefs.getString("path", null));

        // With no stored token, start-up asks for login through VKServiceActivity.
        assertEquals(VKServiceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
