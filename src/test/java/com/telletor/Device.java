/*
 * Test helpers that let the suites drive MainActivity as a device would. start and launch build
 * the activity, answerLogin completes the VK login round trip, and settle and waitFor advance
 * Robolectric's main looper. launch also installs a media info provider so ShadowMediaPlayer can
 * prepare the tracks the activity lists. settle and waitFor pair each idleFor with a real sleep,
 * so work on other threads gets wall time while posted main-thread work runs. answerLogin needs
 * the activity to have started its login, and it waits for loading to reach 0.
 */
package com.telletor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;

import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the parts that a device and VK's login page play for the app: the signed package, the
 * player's media, the login page's answer to the login activity, and time passing on the main
 * looper.
 */
public class Device {

    /** The id of the stand-in's user (stubs/vkapi/catalogue.tsv). */
    public static final String USER_ID = "205117";

    /** Starts MainActivity on a device where no one has signed in to VK yet. */
    public static MainActivity start() {
        // Logging out first makes the activity start signed out.
        VKSdk.logout();
        return launch();
    }

    /** Starts MainActivity as the launcher does, with the package signed as on a device. */
    public static MainActivity launch() {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.telletor");
        // The signatures are set before the activity is built, so anything it reads at setup sees
        // them.
        info.signatures = new Signature[] { new Signature("3082010a0282010100") };
        // setup() runs create, start, resume and visible, so the activity is on screen when
        // returned.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The device's player finds each listed track, by its url or its downloaded file.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Iterates over a copy of arrayOfAudio, not the live list. MediaInfo takes
                // milliseconds, so audio.duration counts as seconds: a 208 s track reports 208000.
                for (Audio audio : new ArrayList<>(activity.arrayOfAudio)) {
                    // A source matches either the track's remote url or the local file path the
                    // activity gives for it.
                    if (source.equals(DataSource.toDataSource(audio.url))
                            || source.equals(DataSource.toDataSource(activity.getAudioPath(audio)))) {
                        return new ShadowMediaPlayer.MediaInfo(audio.duration * 1000, 0);
                    }
                }
                // Any other source gets no media info from this provider.
                return null;
            }
        });
        return activity;
    }

    /**
     * Answers the VK login that the activity started: the login page hands the token to
     * VKServiceActivity (or is cancelled, when signedIn is false), whose result goes back to the
     * activity's request. As on a device, where signing in takes the user a while, the page that
     * the app asked for before has been answered first.
     */
    public static void answerLogin(final MainActivity activity, boolean signedIn) throws Exception {
        // Waits until the activity has no loads pending, so earlier requests are answered before
        // the login result arrives.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.loading == 0;
            }
        });
        // A login must already have been started for result; otherwise login is null.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        VKServiceActivity service = Robolectric.buildActivity(VKServiceActivity.class, login.intent).setup().get();
        Intent page = new Intent();
        // The token data comes as key=value pairs joined by '&'. nanoTime makes each token string
        // new.
        page.putExtra("extra-token-data", "access_token=token" + System.nanoTime() + "&user_id=" + USER_ID + "&expires_in=0");
        // VKServiceActivity handles the page's answer as its own request's result and sets its own
        // result from it.
        service.onActivityResultPublic(login.requestCode, signedIn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, page);
        // That result goes back to the activity under the original login intent and request,
        // completing the round trip.
        shadowOf(activity).receiveResult(login.intent, shadowOf(service).getResultCode(), shadowOf(service).getResultIntent());
    }

    /** Lets the main looper run for the given time, long enough for the stand-in's answers. */
    public static void settle(long millis) throws Exception {
        // Each pass makes one 50 ms looper step and one 50 ms sleep. For example, settle(1500)
        // makes 30 passes: 1.5 s of looper time and 1.5 s of wall time.
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The view of a row of the activity's main list, as the list would show it. */
    public static View row(MainActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // getView without a convertView builds a new row view on each call.
        return list.getAdapter().getView(position, null, list);
    }

    /** Picks an item of the activity's drawer. */
    public static void menu(MainActivity activity, int item) {
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // Calls the handler directly instead of clicking the drawer; findItem returns null for an
        // id the menu lacks.
        activity.onNavigationItemSelected(nav.getMenu().findItem(item));
    }

    /** Lets the main looper run until the condition holds, or fails after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 passes of 50 ms give the ten seconds. The condition is checked after each looper
        // step and before the sleep.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
