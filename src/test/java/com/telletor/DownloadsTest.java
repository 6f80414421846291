/*
 * Robolectric tests of the download queue: how MainActivity names tracks and queues them in the
 * audio table, how the Downloader service works through queued rows, and the queue, downloaded and
 * folder views. Tests set up state by calling activity methods or writing the table through
 * dbHelper, then read it back with rows(). A queued row that hasn't started reads, for example,
 * "Back in Black 0 0 <folder>/AC_DC-Back_in_Black.mp3". Dialog helpers act on the latest dialog,
 * and offline() cuts the network. Sign-in and playback come from SignInTest.signedIn and
 * PlaybackTest.play.
 */
package com.telletor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    private MainActivity activity;

    /**
     * Same helper and database as the activity, so rows written here are the ones the app reads.
     */
    private SQLiteDatabase db() {
        return activity.dbHelper.getWritableDatabase();
    }

    /** Each row of the audio table as "title download inProcess path", in id order. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Columns are read by index 0 to 3; a path never set prints as "null", as in the
        // in-process test.
        Cursor c = db().rawQuery("SELECT title, download, inProcess, path FROM audio ORDER BY id", null);
        while (c.moveToNext()) {
            rows.add(c.getString(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getString(3));
        }
        c.close();
        return rows;
    }

    private AlertDialog dialog() {
        // The most recently shown dialog, whichever code opened it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive button posted before the test checks its effects.
        shadowOf(activity.getMainLooper()).idle();
    }

    /** Holds a finger on a view of a row of the list shown, long enough for a long press, then lets go. */
    private void hold(int listId, int position, int viewId) {
        ListView list = (ListView) activity.findViewById(listId);
        shadowOf(activity.getMainLooper()).idle();
        // getChildAt counts only attached rows, so the position is offset by the first visible
        // one; the row must be on screen.
        View view = list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(viewId);
        long down = SystemClock.uptimeMillis();
        // Down and up share one downTime, and the one-second idle between them is longer than the
        // long-press timeout, so a long click fires instead of a click.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(activity.getMainLooper()).idle();
    }

    private void queue(int position, String folder) {
        // An empty folder puts the file in getPathToSave(), as the service and folder tests show.
        activity.toDownloadList(activity.arrayOfAudio.get(position), folder);
    }

    private ConnectivityManager network() {
        return (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void offline() {
        ConnectivityManager cm = network();
        // Both network types are marked disconnected and the active network is cleared, so the app
        // sees no connection whether it checks by type or by active network.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void theTopBarsDownloadButtonQueuesThePlayingTrackUnderACleanName() throws Exception {
        activity = SignInTest.signedIn();
        PlaybackTest.play(activity, 0);
        View download = activity.findViewById(R.id.downloadTop);
        download.performClick();
        // The file name is artist-title with slashes and spaces turned into underscores (compare
        // A/B giving A_B below). download and inProcess both start at 0.
        assertEquals(Arrays.asList("Back in Black 0 0 " + activity.getPathToSave() + "/AC_DC-Back_in_Black.mp3"), rows());
        // The button is hidden once its track is queued.
        assertEquals(View.GONE, download.getVisibility());
    }

    @Test
    public void aNameOverEightyCharactersIsCutToItsFirstTwenty() {
        activity = Device.start();
        char[] longTitle = new char[90];
        Arrays.fill(longTitle, 'x');
        // artist-title is "A/B" plus 90 x's, over 80 characters, so only the first 20 are kept:
        // "A_B-" plus 16 x's.
        activity.toDownloadList(new Audio(new String(longTitle), 60, "A/B", "https://api.vk.com/audio/1.mp3", 777), "/music");
        assertTrue(rows().get(0).endsWith(" /music/A_B-xxxxxxxxxxxxxxxx.mp3"));
    }

    @Test
    public void downloadAllCountsTakesAFolderFromFileChooserAndQueuesTheTracksWithoutDuplicates() throws Exception {
        activity = SignInTest.signedIn();
        ((ListView) activity.findViewById(R.id.listView)).setSelection(29);
        Device.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.arrayOfAudio.size() == 45;
            }
        });
        // One track is queued first. The dialog then counts 43 of the 45 as new, and after
        // confirming the table holds 1 + 43 = 44 rows.
        queue(0, "");
        activity.findViewById(R.id.downloadAll).performClick();
        assertEquals("К-во аудиозаписей: 45", ((TextView) dialog().findViewById(R.id.countTrackAll)).getText().toString());
        assertEquals("Без дубликатов: 43", ((TextView) dialog().findViewById(R.id.countTrack)).getText().toString());

        dialog().findViewById(R.id.pathToSaveAll).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FileChooser.class.getName(), chooser.intent.getComponent().getClassName());
        // The chooser may not go above the save folder, which the dialog passes as noMorePath.
        assertEquals(activity.getPathToSave(), chooser.intent.getStringExtra("noMorePath"));
        // Answers the chooser the way FileChooser does, with the folder under GetPath; the dialog
        // then shows it.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("GetPath", "/music/Rock"));
        assertEquals("/music/Rock", ((TextView) dialog().findViewById(R.id.path)).getText().toString());

        confirm();
        List<String> rows = rows();
        assertEquals(44, rows.size());
        // Row 1 is the first row the dialog added, placed in the chosen folder.
        assertEquals("Highway to Hell 0 0 /music/Rock/AC_DC-Highway_to_Hell.mp3", rows.get(1));
    }

    @Test
    public void theServiceDownloadsQueuedRowsOnlineAndBelowThreeAtOnceAndDropsARowThatFails() throws Exception {
        // On a new install the service may open the table first; a service once destroyed takes nothing.
        ServiceController<Downloader> earlier = Robolectric.buildService(Downloader.class).create();
        // A service opens the database before any activity runs and is then destroyed; the test
        // expects it to download nothing afterwards.
        earlier.get().dbHelper.getWritableDatabase();
        earlier.destroy();
        activity = SignInTest.signedIn();
        queue(1, "");
        // A second queued track that the test expects to fail and be dropped.
        activity.toDownloadList(new Audio("Нет такой", 10, "Никто", "https://api.vk.com/audio/9.mp3", 9), "");
        Downloader downloader = Robolectric.buildService(Downloader.class).create().get();
        // In the first 6-second wait countThreed is 3; in the second there is no network. After
        // both waits, each row must still read 0 0.
        downloader.countThreed = 3;
        Thread.sleep(6000);
        downloader.countThreed = 0;
        offline();
        Thread.sleep(6000);
        assertTrue(rows().get(0).startsWith("Highway to Hell 0 0 ") && rows().get(1).startsWith("Нет такой 0 0 "));

        // Back online over Wi-Fi, the service must download Highway to Hell (download becomes 1)
        // and remove the failed row.
        shadowOf(network()).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        Device.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows().size() == 1 && rows().get(0).startsWith("Highway to Hell 1 0");
            }
        });
        File file = new File(activity.getPathToSave(), "AC_DC-Highway_to_Hell.mp3");
        assertEquals(208 * 100, file.length());
        // Progress is looked up by track id and reads 100 when the download is done.
        assertEquals(100, activity.adapter.getProgress(456101));
    }

    @Test
    public void queuedRowsLeftInProcessAreResetAtStartAndDownloadedOnesAreNot() {
        activity = Device.start();
        ContentValues cv = new ContentValues();
        cv.put("inProcess", 1);
        // Two rows, both marked inProcess: t0 not downloaded, t1 downloaded. path is never set, so
        // it reads null.
        for (int download = 0; download < 2; download++) {
            cv.put("title", "t" + download);
            cv.put("download", download);
            db().insert("audio", null, cv);
        }
        // launch runs the activity's startup again without logging out.
        activity = Device.launch();
        // Only the row not yet downloaded has inProcess reset to 0.
        assertEquals(Arrays.asList("t0 0 0 null", "t1 1 1 null"), rows());
    }

    @Test
    public void theQueueViewShowsQueuedRowsAnimatedAndTheEmptyQueueItsToast() throws Exception {
        activity = Device.start();
        // With nothing queued, opening the queue view only shows a toast.
        Device.menu(activity, R.id.my_downloadlist);
        assertEquals("Очередь загрузки пустая", ShadowToast.getTextOfLatestToast());
        activity.toDownloadList(new Audio("Один", 60, "Группа", "u1", 601), "");
        activity.toDownloadList(new Audio("Два", 60, "Группа", "u2", 602), "");
        Device.menu(activity, R.id.my_downloadlist);
        assertEquals("Очередь загрузки", activity.getTitle().toString());
        assertEquals(2, activity.arrayOfAudio.size());
        ImageView animation = (ImageView) Device.row(activity, 1).findViewById(R.id.buttonDownloadProcess);
        assertEquals(View.VISIBLE, animation.getVisibility());
        // isRunning shows the animation was started, not just made visible.
        assertTrue(((AnimationDrawable) animation.getBackground()).isRunning());
    }

    @Test
    public void theDownloadedViewMarksItsRowsSaysWhenOfflineAndALongPressDeletesOne() throws Exception {
        activity = Device.start();
        activity.toDownloadList(new Audio("Один", 60, "Группа", "u1", 601), "");
        Audio second = new Audio("Два", 60, "Группа", "u2", 602);
        activity.toDownloadList(second, "");
        // Marks both rows downloaded directly in the table; only the second track gets a file on
        // disk.
        db().execSQL("UPDATE audio SET download = 1");
        File file = new File(activity.getAudioPath(second));
        file.getParentFile().mkdirs();
        file.createNewFile();
        offline();
        Device.menu(activity, R.id.my_downloadAudio);
        assertEquals("Загруженные аудиозаписи", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noInternetText).getVisibility());
        // Row 0 has no file yet still shows the downloaded mark, so the mark follows the table,
        // not the disk.
        assertEquals(View.VISIBLE, Device.row(activity, 0).findViewById(R.id.audioDownloaded).getVisibility());

        // A long press on row 1 asks to delete it; confirming removes its file, its table row and
        // its list entry.
        hold(R.id.listView, 1, R.id.audioLayout);
        confirm();
        assertFalse(file.exists());
        assertEquals(1, rows().size());
        assertEquals("Один", activity.arrayOfAudio.get(0).title);
    }

    /**
     * Each row as "id title", plus the countFiles text when the row has one. In the folder view
     * the tests expect id 1 for the create row, 2 for folders and 3 for the back row.
     */
    private List<String> shown() {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < activity.arrayOfAudio.size(); i++) {
            View row = Device.row(activity, i);
            TextView count = (TextView) row.findViewById(R.id.countFiles);
            shown.add(activity.arrayOfAudio.get(i).id + " " + activity.arrayOfAudio.get(i).title
                    + (count == null ? "" : " " + count.getText()));
        }
        return shown;
    }

    @Test
    public void theFolderBrowserListsCreatesAndDeletesFolders() throws Exception {
        activity = Device.start();
        File music = new File(activity.getPathToSave());
        File rock = new File(music, "Rock");
        // Music holds an empty folder, Rock with a stray file and a queued file, a stray mp3, and
        // a queued file.
        new File(music, "Empty").mkdirs();
        rock.mkdirs();
        new File(rock, "a.mp3").createNewFile();
        new File(music, "stray.mp3").createNewFile();
        // Only files that match a queued row are listed: Band-Song.mp3 is, but stray.mp3 and
        // Rock's a.mp3 are not. Rock's count of 2 includes every file in it.
        activity.toDownloadList(new Audio("Song", 60, "Band", "u", 500), "");
        new File(music, "Band-Song.mp3").createNewFile();
        activity.toDownloadList(new Audio("In Rock", 60, "Band", "u", 501), rock.getPath());
        new File(rock, "Band-In_Rock.mp3").createNewFile();

        Device.menu(activity, R.id.my_downloads);
        assertEquals("1 Создать папку", shown().get(0));
        // Folder order isn't fixed, so the two folder rows are compared as a set.
        assertEquals(new HashSet<>(Arrays.asList("2 Empty пустая папка", "2 Rock к-во файлов: 2")),
                new HashSet<>(shown().subList(1, 3)));
        assertEquals("500 Song", shown().get(3));
        assertEquals(4, shown().size());

        // Entering Rock lists a back row first, then the create row and Rock's queued track.
        Device.row(activity, shown().indexOf("2 Rock к-во файлов: 2")).findViewById(R.id.viewfolderlayout).performClick();
        assertEquals(Arrays.asList("3 ", "1 Создать папку", "501 In Rock"), shown());
        Device.row(activity, 0).findViewById(R.id.backlayoutlinear).performClick();
        assertEquals(4, shown().size());

        Device.row(activity, 0).findViewById(R.id.addFolderLayout).performClick();
        ((EditText) dialog().findViewById(R.id.folderName)).setText("New");
        confirm();
        assertTrue(shown().contains("2 New пустая папка"));

        // Holding a folder row asks to delete it; the title stays on Music while the dialog is
        // open.
        hold(R.id.listFiles, shown().indexOf("2 Rock к-во файлов: 2"), R.id.viewfolderlayout);
        assertEquals("Папка: Music", activity.getTitle().toString());
        // Confirming removes the folder and the queued row stored in it, leaving one row in the
        // table.
        confirm();
        assertFalse(rock.exists());
        assertEquals(1, rows().size());
        assertFalse(shown().contains("2 Rock к-во файлов: 2"));
    }
}
