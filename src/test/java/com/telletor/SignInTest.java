/*
 * Tests the VK login path. The helper signedIn starts the main screen, answers the login, and
 * waits until both the first page of 30 tracks and the owner id are in; tests in other classes
 * build on it too. The tests check what a successful login stores, the toast a failed one shows,
 * that the exit item asks for login again, and that a saved token skips the login on the next
 * launch.
 */
package com.telletor;

import android.content.SharedPreferences;

import com.vk.sdk.VKServiceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Waits on both the full page and the stored owner id, so callers can rely on either one.
     */
    static MainActivity signedIn() throws Exception {
        final MainActivity activity = Device.start();
        Device.answerLogin(activity, true);
        Device.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.arrayOfAudio.size() == 30 && activity.sPref.contains("ownerId");
            }
        });
        return activity;
    }

    @Test
    public void signingInStoresTheTokenAndTheUserAndShowsTheFirstPageOfMyAudio() throws Exception {
        MainActivity activity = signedIn();
        SharedPreferences prefs = activity.getSharedPreferences("com.telletor_preferences", 0);
        // The saved token string must carry the user id of the login that was answered.
        assertTrue(prefs.getString("token", "").contains("user_id=" + Device.USER_ID));
        assertEquals("Иван", prefs.getString("userName", ""));
        assertEquals("Петров", prefs.getString("userSurName", ""));
        assertEquals(Device.USER_ID, prefs.getString("ownerId", ""));
        assertEquals("Мои аудиозаписи", activity.getTitle().toString());
        assertEquals("AC/DC", activity.arrayOfAudio.get(0).artist);
        assertEquals("Back in Black", activity.arrayOfAudio.get(0).title);
    }

    @Test
    public void aFailedLoginShowsItsToast() throws Exception {
        MainActivity activity = Device.start();
        Device.answerLogin(activity, false);
        assertEquals("Ошибка авторизиции", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theExitItemStartsTheLoginAgain() throws Exception {
        MainActivity activity = signedIn();
        Device.menu(activity, R.id.exit);
        assertEquals(VKServiceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void withTheTokenSavedTheNextStartGoesStraightToMyAudio() throws Exception {
        // Finishes the first screen, so the new launch has only the saved preferences to go on.
        signedIn().finish();
        final MainActivity again = Device.launch();
        // No login activity is requested, because the saved token is used.
        assertNull(shadowOf(again).getNextStartedActivityForResult());
        Device.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return again.arrayOfAudio.size() >= 30;
            }
        });
        // The extra wait gives a second load, if one were started, time to show up; exactly 30
        // tracks must remain.
        Device.settle(1000);
        assertEquals(30, again.arrayOfAudio.size());
    }
}
