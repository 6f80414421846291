/*
 * Robolectric tests that drive playback on the signed-in main screen through its views,
 * broadcasts, telephony state and settings. They check the MediaPlayer's state, the track id the
 * player reports, and what the screen and the notification show. Most tests get a fresh activity
 * from SignInTest.signedIn, start a row with play, then act and let the app run, either with
 * Device.settle or by idling the main looper, before asserting. The helpers text, drawable and
 * broadcast all read the activity field, so it must be set before they are called.
 */
package com.telletor;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.support.v7.widget.SearchView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Set by playing or at the start of each test; text, drawable and broadcast all read it, so
     * calling them before it is set fails.
     */
    private MainActivity activity;

    /** Taps the play button of a row of the main list and lets the track start. */
    static View play(MainActivity activity, int position) throws Exception {
        View row = Device.row(activity, position);
        row.findViewById(R.id.play).performClick();
        Device.settle(500);
        return row;
    }

    /**
     * Signs in first, so the list already holds its first page of 30 tracks when the row is
     * tapped.
     */
    private View playing(int position) throws Exception {
        activity = SignInTest.signedIn();
        return play(activity, position);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Gives the resource id that the view's background drawable was loaded from, as Robolectric's
     * drawable shadow records it, so a test can tell which button image is showing.
     */
    private int drawable(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * Sends on the activity's context and then waits, so the receiver has acted before the next
     * assertion runs.
     */
    private void broadcast(Intent intent) throws Exception {
        activity.sendBroadcast(intent);
        Device.settle(300);
    }

    @Test
    public void aRowsPlayButtonPlaysPausesAndResumesItsTrack() throws Exception {
        View row = playing(0);
        assertTrue(activity.player.mp.isPlaying());
        // 456100 is row 0's track id; getPlayNow reports the id of the current track, as the
        // search test below also shows by comparing it with an Audio id.
        assertEquals(456100, activity.player.getPlayNow());
        assertEquals(Color.parseColor("#4C75A3"), ((ColorDrawable) row.findViewById(R.id.audioLayout).getBackground()).getColor());
        assertEquals("AC/DC - Back in Black", text(R.id.titleTop));
        // The time left starts at the whole length: the next test's seek bar max is 255000 ms,
        // which is 255 s and shows as 4:15.
        assertEquals("4:15", text(R.id.toEnd));
        assertEquals(R.drawable.button_pause, drawable(activity.findViewById(R.id.playTop)));

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 10001 is the player's, and its RemoteViews are inflated against the
        // activity so that their text views can be read.
        View panel = shadowOf(notifications).getNotification(10001).contentView.apply(activity, null);
        assertEquals("Back in Black", ((TextView) panel.findViewById(R.id.titleNotification)).getText().toString());
        assertEquals("AC/DC", ((TextView) panel.findViewById(R.id.artist)).getText().toString());

        // A second tap on the same row's button pauses and swaps in the play image; a third tap
        // resumes.
        row.findViewById(R.id.play).performClick();
        Device.settle(300);
        assertFalse(activity.player.mp.isPlaying());
        assertEquals(R.drawable.button_play, drawable(row.findViewById(R.id.play)));
        row.findViewById(R.id.play).performClick();
        Device.settle(300);
        assertTrue(activity.player.mp.isPlaying());
    }

    /** The threads that run the app's player code: after a moment, only the seek bar's. */
    private static int playerThreads() {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // A frame from any nested or anonymous class of Player marks the thread. The break
                // makes each thread count once, however many such frames it has.
                if (frame.getClassName().startsWith("com.telletor.Player$")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    @Test
    public void theTopBarPausesAndMovesThroughTheListAndATracksEndPlaysTheNext() throws Exception {
        activity = SignInTest.signedIn();
        // Counted before anything plays, so threads that other code already started don't skew the
        // final count.
        int threadsBefore = playerThreads();
        play(activity, 0);
        activity.findViewById(R.id.playTop).performClick();
        Device.settle(200);
        assertFalse(activity.player.mp.isPlaying());
        activity.findViewById(R.id.playTop).performClick();
        Device.settle(200);
        assertTrue(activity.player.mp.isPlaying());

        // next and prev step one row down and then one row up the list, from 456100 to 456101 and
        // back.
        activity.findViewById(R.id.next).performClick();
        Device.settle(500);
        assertEquals(456101, activity.player.getPlayNow());
        activity.findViewById(R.id.prev).performClick();
        Device.settle(500);
        assertEquals(456100, activity.player.getPlayNow());
        // Gives the seek-bar threads of the tracks left behind time to end before the threads are
        // counted again.
        Thread.sleep(2500);
        assertEquals("one seek bar thread, for the track playing", threadsBefore + 1, playerThreads());

        SeekBar seek = (SeekBar) activity.findViewById(R.id.seekBar);
        // 255000 ms is the first track's length, which the screen shows as 4:15.
        assertEquals(255000, seek.getMax());
        seek.setProgress(254000);
        // The end of a drag is simulated by calling the listener's onStopTrackingTouch, where the
        // seek is expected to happen. Idling the looper then lets it land at 254000 ms or later.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.player.mp.getCurrentPosition() >= 254000);
        // Two seconds of looper time run past the last 1000 ms of the track, so completion must
        // move on to the next row, 456101.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Device.settle(500);
        assertEquals(456101, activity.player.getPlayNow());
        assertEquals("AC/DC - Highway to Hell", text(R.id.titleTop));
    }

    @Test
    public void afterTheLastTrackTheFirstPlays() throws Exception {
        playing(29);
        // Row 29 is the last of the 30 rows. Running the looper for its duration plus one second
        // ends it, and play must wrap to row 0, 456100.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(activity.arrayOfAudio.get(29).duration + 1));
        Device.settle(500);
        assertEquals(456100, activity.player.getPlayNow());

        ((SearchView) activity.findViewById(R.id.searchField)).setQuery("колдуна", true);
        // Submitting the query reloads the list from the search, and the answer comes back
        // asynchronously, so the test waits until the list holds the single match, 456129.
        Device.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.arrayOfAudio.size() == 1 && activity.arrayOfAudio.get(0).id == 456129;
            }
        });
        play(activity, 0);
        // Runs the looper 205 s ahead; with one track in the list, its next track is itself, so
        // the same id is expected afterwards.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(205));
        Device.settle(500);
        assertEquals("a one-track list plays its track again", 456129, activity.player.getPlayNow());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFile() throws Exception {
        activity = SignInTest.signedIn();
        // As on a device, a player called in a state that doesn't allow it throws.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            }
        });
        Audio audio = activity.arrayOfAudio.get(2);
        // Queues the track for download, then marks every row of the audio table as downloaded, so
        // the player takes the local file without waiting for a real download.
        activity.toDownloadList(audio, "");
        activity.dbHelper.getWritableDatabase().execSQL("UPDATE audio SET download = 1");
        // Read before play, so the expected data source is the same path that the app computes.
        String path = activity.getAudioPath(audio);
        View row = play(activity, 2);
        // The data source must be the file path, not the track's url.
        assertEquals(DataSource.toDataSource(path), shadowOf(activity.player.mp).getDataSource());
        assertTrue(activity.player.mp.isPlaying());
        assertEquals(Color.parseColor("#4C75A3"), ((ColorDrawable) row.findViewById(R.id.audioLayout).getBackground()).getColor());
    }

    @Test
    public void theNotificationsButtonsReachTheReceiver() throws Exception {
        playing(0);
        // The same pause action toggles: the first broadcast pauses and the second resumes.
        broadcast(new Intent(activity, Receiver.class).setAction("pause"));
        assertFalse(activity.player.mp.isPlaying());
        broadcast(new Intent(activity, Receiver.class).setAction("pause"));
        assertTrue(activity.player.mp.isPlaying());
        broadcast(new Intent(activity, Receiver.class).setAction("nextTrack"));
        assertEquals(456101, activity.player.getPlayNow());
        // exit must stop playback, cancel every notification and finish the activity.
        broadcast(new Intent(activity, Receiver.class).setAction("exit"));
        assertFalse(activity.player.mp.isPlaying());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(activity.isFinishing());
    }

    private void headset(int state) throws Exception {
        // In ACTION_HEADSET_PLUG, a state of 0 means unplugged and 1 means plugged.
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
    }

    @Test
    public void aHeadsetUnplugPausesAndAReplugResumesAsTheSettingsSay() throws Exception {
        playing(0);
        headset(0);
        assertTrue("the unplugged report that comes with registering changes nothing", activity.player.mp.isPlaying());
        headset(0);
        assertFalse(activity.player.mp.isPlaying());
        headset(1);
        assertTrue(activity.player.mp.isPlaying());

        // Cycles the activity through onPause and onResume, then plugs and unplugs, to check that
        // unplugging still pauses afterwards.
        activity.onPause();
        activity.onResume();
        headset(1);
        headset(0);
        assertFalse("with a headset in at resume, an unplug pauses", activity.player.mp.isPlaying());
        // The replug resumes playback for the checks that follow.
        headset(1);

        // With pause-on-unplug off, an unplug leaves playback running.
        activity.sPref.edit().putBoolean("pauseFromHeadphonesDisconected", false).commit();
        headset(0);
        assertTrue(activity.player.mp.isPlaying());
        // With pause on but resume off, the unplug pauses and the replug leaves playback paused.
        activity.sPref.edit().putBoolean("pauseFromHeadphonesDisconected", true)
                .putBoolean("continueFromHeadphonesConnected", false).commit();
        headset(0);
        headset(1);
        assertFalse(activity.player.mp.isPlaying());
    }

    @Test
    public void aRingingCallPausesAndItsEndResumesAsTheSettingsSay() throws Exception {
        playing(0);
        TelephonyManager phone = (TelephonyManager) activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The assertion right after this needs no settle, so the app's call listener reacts as
        // soon as the shadow changes the state.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "100");
        assertFalse(activity.player.mp.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        assertTrue(activity.player.mp.isPlaying());

        // With resume-after-call off, the return to idle leaves playback paused.
        activity.sPref.edit().putBoolean("continueFromCallEnd", false).commit();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "100");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        assertFalse(activity.player.mp.isPlaying());

        // A second MainActivity is set up and then destroyed. Clearing the log means only
        // listeners still registered can log PAUSE!!!, and exactly one, the first activity's, is
        // expected.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        ShadowLog.clear();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "100");
        int heard = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("myLog")) {
            heard += item.msg.equals("PAUSE!!!") ? 1 : 0;
        }
        assertEquals("a closed screen no longer hears calls", 1, heard);
    }

    private static String pressesLogged() {
        StringBuilder said = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("myLog")) {
            // Keeps only the two press messages, in order, each followed by a semicolon, so the
            // assertion can compare the whole sequence.
            if (item.msg.equals("Одиночное нажатие") || item.msg.equals("Удержание")) {
                said.append(item.msg).append(';');
            }
        }
        return said.toString();
    }

    @Test
    public void aVolumeBroadcastTellsASinglePressFromAHold() throws Exception {
        activity = Device.start();
        Intent volume = new Intent("android.media.VOLUME_CHANGED_ACTION");
        // One broadcast followed by 500 ms of quiet is expected to be logged as a single press.
        broadcast(volume);
        Thread.sleep(500);
        // Repeats the broadcast every 100 ms, at most 30 times (about 3 s), until the hold message
        // shows up.
        for (int i = 0; i < 30 && !pressesLogged().contains("Удержание"); i++) {
            activity.sendBroadcast(volume);
            shadowOf(activity.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Lets late messages arrive, so that any extra press logged after the hold fails the exact
        // match.
        Thread.sleep(500);
        assertEquals("Одиночное нажатие;Удержание;", pressesLogged());
    }
}
