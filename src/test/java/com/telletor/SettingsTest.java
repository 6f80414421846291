/*
 * Checks the settings path from the main screen. The drawer item starts SettingsActivity, which is
 * then built from that very intent and shows the stored folder and the user's name from
 * preferences. Each switch must write its preference as it changes, and the folder field must open
 * FileChooser and store the folder it returns.
 */
package com.telletor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void drawerOpensSettingsThatShowStoreAndChooseTheFolder() {
        MainActivity main = Device.start();
        // The app's default shared preferences, the same store the settings screen reads the name
        // and path from.
        SharedPreferences prefs = main.getSharedPreferences("com.telletor_preferences", 0);
        prefs.edit().putString("userName", "Иван").putString("userSurName", "Петров").commit();
        Device.menu(main, R.id.my_settings);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());

        // Built from the intent that was actually started, so it sees whatever MainActivity put in
        // it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        assertEquals(prefs.getString("path", ""), ((TextView) settings.findViewById(R.id.pathSave)).getText().toString());
        assertEquals("Иван Петров", ((TextView) settings.findViewById(R.id.userNameSurname)).getText().toString());

        String[] keys = {"viewNotice", "continueFromCallEnd", "pauseFromHeadphonesDisconected",
                "continueFromHeadphonesConnected", "nextPrevOnVolume"};
        int[] ids = {R.id.viewNotice, R.id.continueFromCallEnd, R.id.pauseFromHeadphonesDisconected,
                R.id.continueFromHeadphonesConnected, R.id.nextPrevOnVolume};
        for (int i = 0; i < ids.length; i++) {
            ((Switch) settings.findViewById(ids[i])).setChecked(false);
            // The default of true means a switch that wrote nothing fails this check.
            assertFalse(keys[i], prefs.getBoolean(keys[i], true));
        }

        settings.findViewById(R.id.pathSave).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(FileChooser.class.getName(), chooser.intent.getComponent().getClassName());
        // The chooser must start at the folder already stored.
        assertEquals(prefs.getString("path", ""), chooser.intent.getStringExtra("path"));
        // Feeds back RESULT_OK with a GetPath extra, as FileChooser would; both the preference and
        // the field must take the new folder.
        shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("GetPath", "/sdcard/Rock"));
        assertEquals("/sdcard/Rock", prefs.getString("path", ""));
        assertEquals("/sdcard/Rock", ((TextView) settings.findViewById(R.id.pathSave)).getText().toString());
    }
}
