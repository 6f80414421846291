/*
 * Builds the rows of a file and track browser from a list of Audio entries, choosing a layout by
 * each entry's id. A back row and folder rows call MainActivity.fill with their url, an add-folder
 * row creates a directory under currentDirPath, and any other id is a track row. Track rows pass
 * play clicks and auto-start to the Player given by setPlayer, and show their download state from
 * MainActivity.getAudioInList. Download progress is read from the audio table through
 * MainActivity.dbHelper by a polling thread, which posts its UI updates back with runOnUiThread.
 * setMainActivity must be called before rows are clicked, because every listener dereferences
 * mainActivity.
 */
package com.telletor;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class AudioAdapter extends ArrayAdapter<Audio>{
    /**
     * Set to 1 by getMyView to request auto-play, and reset to 0 when getView reaches a track row.
     * While it is 1, the play/stop check always takes the layoutPlay branch. If the row reached is
     * not a track, it stays 1 for the next track row built.
     */
    private int startAuto = 0;
    private MainActivity mainActivity;
    private Player playerInAdapter;
    /**
     * Record the view and parent of the last track row built. getMyView passes them back into
     * getView, which inflates a fresh view whatever convertView is.
     */
    private View myConvertView;
    private ViewGroup myParent;
    /**
     * Reassigned from mainActivity each time a delete or getProgress runs, so the helper is taken
     * from the activity at that moment.
     */
    SQLiteDatabase db;
    MainActivity.DBHelper dbHelper;
    /**
     * Overwritten on every getProgress call to match one audioId.
     */
    String selection = null;
    String[] selectionArgs = null;
    /**
     * Holds the poller started most recently; each progress call replaces it.
     */
    Thread t = null;
    View oneView;
    public AudioAdapter thisAdapter;

    /**
     * The layout resource is 0 because getView inflates every row itself and never lets
     * ArrayAdapter build one.
     */
    public AudioAdapter(Context context, ArrayList<Audio> audio) {
        super(context, 0, audio);
    }

    /**
     * Inflates a new view on every call and ignores convertView, so each listener captures this
     * row's audio and its final position directly. The position is later used to remove the entry
     * from mainActivity.arrayOfAudio after a delete.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Audio audio = getItem(position);
        View view;
        // id 3: "back" entry, id 2: folder, id 1: "add folder" entry, otherwise an audio track
        if (audio.id ==3){
            view = LayoutInflater.from(getContext()).inflate(R.layout.backlayout, parent, false);
            final LinearLayout goParent = (LinearLayout) view.findViewById(R.id.backlayoutlinear);
            goParent.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // The back row's url names the directory to show next, and fill rebuilds the
                    // list from it.
                    mainActivity.fill(new File(audio.url));
                }
            });
        }
        else if (audio.id ==2) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.viewfolder, parent, false);
            TextView folderName = (TextView) view.findViewById(R.id.title);
            folderName.setText(audio.title);
            TextView countFiles = (TextView) view.findViewById(R.id.countFiles);
            // For folder rows, duration carries the file count. A null count throws while being
            // unboxed for Integer.toString, and the catch shows the empty-folder text instead.
            try {
                countFiles.setText("к-во файлов: "+Integer.toString(audio.duration));
            } catch (NullPointerException e){
                countFiles.setText("пустая папка");
            }

            final LinearLayout ViewFolderLayout = (LinearLayout) view.findViewById(R.id.viewfolderlayout);
            ViewFolderLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mainActivity.fill(new File(audio.url));
                }
            });
            ViewFolderLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Log.d("myLog", "View remove folder pop up");
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                    LayoutInflater inflater = mainActivity.getLayoutInflater();
                    View myView = inflater.inflate(R.layout.remove_file, null);
                    TextView audioInfo = (TextView) myView.findViewById(R.id.audioInfo);
                    audioInfo.setText(audio.artist + " " + audio.title);
                    builder.setView(myView)
                            .setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Only the folder's direct children are handled. list()
                                    // returns bare names, so each name is resolved against dir
                                    // before it is deleted.
                                    File dir = new File(audio.url);
                                    if (dir.isDirectory())
                                    {
                                        String[] children = dir.list();
                                        // Both database handles are refreshed into the shared
                                        // fields once, before the loop over children.
                                        dbHelper = mainActivity.dbHelper;
                                        db = dbHelper.getWritableDatabase();
                                        for (int i = 0; i < children.length; i++)
                                        {
                                            File fileToRemove = new File(dir, children[i]);
                                            // The row is matched by path and removed before the
                                            // file delete is attempted, so it is gone whether or
                                            // not the file delete succeeds.
                                            db.delete("audio", "path = ?", new String[] {fileToRemove.getPath()});
                                            if (fileToRemove.delete()){
                                                Log.d("myLog", "FILE TO REMOVE: " + fileToRemove.getPath());
                                            }
                                            else {
                                                Log.d("myLog", "FILE NOT REMOVE REMOVE: " + fileToRemove.getPath());
                                            }
                                        }
                                        // dir.delete succeeds only when the directory is empty, so
                                        // a child that could not be removed keeps the folder row
                                        // in the list. Only on success is the entry at the
                                        // captured position dropped and the list redrawn.
                                        if (dir.delete()){
                                            mainActivity.arrayOfAudio.remove(position);
                                            mainActivity.adapter.notifyDataSetChanged();
                                            Toast.makeText(mainActivity.getApplicationContext(), "Папка удалена", Toast.LENGTH_SHORT).show();
                                        }else{
                                            Toast.makeText(mainActivity.getApplicationContext(), "Ошибка удаления", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            })
                            .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    // show returns at once; the delete work runs only later, if the positive
                    // button is pressed.
                    AlertDialog dialog = builder.create();
                    dialog.show();

                    // Returning true consumes the long press, so no click opens the folder on release.
                    return true;
                }
            });

        }
        else if (audio.id ==1){
            view = LayoutInflater.from(getContext()).inflate(R.layout.addfolder, parent, false);
            LinearLayout addFolder = (LinearLayout) view.findViewById(R.id.addFolderLayout);
            addFolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                    LayoutInflater inflater = mainActivity.getLayoutInflater();
                    final View myView = inflater.inflate(R.layout.create_folder, null);
                    builder.setView(myView)
                            .setPositiveButton("Создать", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    EditText nameFolder = (EditText)myView.findViewById(R.id.folderName);
                                    // The typed name is joined to currentDirPath with a separator.
                                    // If a folder of that name already exists, mkdir is skipped
                                    // and the case still counts as success.
                                    File mediaStorageDir = new File(mainActivity.currentDirPath + File.separator + nameFolder.getText());
                                    boolean success = true;
                                    if (!mediaStorageDir.exists()) {
                                        success = mediaStorageDir.mkdir();
                                    }
                                    if(success) {
                                        Toast.makeText(mainActivity.getApplicationContext(), "Папка успешно создана", Toast.LENGTH_SHORT).show();
                                        // Refilling the current directory makes the new folder
                                        // appear as a row.
                                        mainActivity.fill(new File(mainActivity.currentDirPath));
                                    }else{
                                        Toast.makeText(mainActivity.getApplicationContext(), "Не удалось создать папку", Toast.LENGTH_LONG).show();
                                    }
                                }
                            })
                            .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
        else {
            view = LayoutInflater.from(getContext()).inflate(R.layout.viewaudio, parent, false);
            // Every track row overwrites these two fields, so getMyView always reuses the track
            // row built last.
            myConvertView = view;
            myParent = parent;
            final TextView tvArtist = (TextView) view.findViewById(R.id.artist);
            final TextView tvDuration = (TextView) view.findViewById(R.id.duration);
            final TextView tvTitle = (TextView) view.findViewById(R.id.title);
            final LinearLayout audioLayout = (LinearLayout) view.findViewById(R.id.audioLayout);
            Button play = (Button) view.findViewById(R.id.play);
            // Lets the listeners reach this exact row view later; both Play and the download
            // poller update it.
            final View finalConvertView = view;
            try {
                // Shows the stop layout only when this track is not the Player's current one, no
                // auto-start is pending and playAudioBool(audio.id) is not true. Any other case
                // shows the play layout. A null playerInAdapter lands in the catch and leaves the
                // layout's default look.
                if (playerInAdapter.getPlayNow() != audio.id && startAuto != 1 && playerInAdapter.playAudioBool(audio.id) != true) {
                    playerInAdapter.layoutStop(view);
                } else {
                    playerInAdapter.layoutPlay(view);
                }
            } catch (NullPointerException e){
                e.printStackTrace();
            }
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void onClick(View v) {
                    // The Handler is created on the UI thread during the click, so Play runs on
                    // that thread after the current click handling returns, not inside it.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playerInAdapter.Play(audio, finalConvertView);
                        }
                    }, 0);
                }
            });

            // set by getMyView: start playing this item right away
            if (startAuto == 1){
                startAuto = 0;
                // Auto-play starts on the view just inflated. startAuto is cleared first, so a
                // later getView does not start playback again.
                playerInAdapter.Play(audio, finalConvertView);
            }
            tvArtist.setText(audio.artist);
            tvDuration.setText(getStringTime(audio.duration));
            tvTitle.setText(audio.title);
            final Button buttonDownloadTrack = (Button) view.findViewById(R.id.buttonDownloadTrack);
            ImageView downloadProcess = (ImageView) view.findViewById(R.id.buttonDownloadProcess);
            final ImageView audioDownloaded = (ImageView) view.findViewById(R.id.audioDownloaded);
            // The background is set before the status check, so both the downloading branch and a
            // later click can cast it to AnimationDrawable and start it.
            downloadProcess.setBackgroundResource(R.drawable.download_gif);
            try {
                // 0: not downloaded, 1: downloaded, 2: downloading
                int statusDownload = mainActivity.getAudioInList(audio);
                // A download already in progress restarts the spinner and starts a new progress
                // poller bound to this new view each time the row is rebuilt.
                if (statusDownload == 2){
                    buttonDownloadTrack.setVisibility(View.GONE);
                    downloadProcess.setVisibility(View.VISIBLE);
                    AnimationDrawable pro = (AnimationDrawable) downloadProcess.getBackground();
                    pro.start();
                    ProgressBar progressDownload = (ProgressBar)view.findViewById(R.id.progressBar);
                    // The bar must be visible before polling starts, because the poller stops at
                    // the first check that finds it not visible.
                    progressDownload.setVisibility(progressDownload.VISIBLE);
                    progress(progressDownload, audio.id, view);
                }
                if (statusDownload == 0) {
                    buttonDownloadTrack.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Queues the track with an empty second argument, then switches the
                            // row to its downloading look and polls against the row's own view.
                            mainActivity.toDownloadList(audio, "");
                            buttonDownloadTrack.setVisibility(View.GONE);
                            // The anonymous listener captures downloadProcess, so it must stay effectively final.
                            downloadProcess.setVisibility(View.VISIBLE);
                            AnimationDrawable pro = (AnimationDrawable) downloadProcess.getBackground();
                            pro.start();
                            ProgressBar progressDownload = (ProgressBar) finalConvertView.findViewById(R.id.progressBar);
                            progressDownload.setVisibility(progressDownload.VISIBLE);
                            progress(progressDownload, audio.id, finalConvertView);
                        }
                    });
                }
                if (statusDownload == 1){
                    buttonDownloadTrack.setVisibility(View.GONE);
                    audioDownloaded.setVisibility(audioDownloaded.VISIBLE);
                    // Only downloaded tracks get the delete dialog on a long press.
                    audioLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            Log.d("myLog", "LONG CLICK: " + audio.title);
                            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                            LayoutInflater inflater = mainActivity.getLayoutInflater();
                            View myView = inflater.inflate(R.layout.remove_file, null);
                            TextView audioInfo = (TextView) myView.findViewById(R.id.audioInfo);
                            audioInfo.setText(audio.artist + " " + audio.title);
                            builder.setView(myView)
                                    .setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // getAudioPath supplies the file path. The database row is
                                            // removed, by audioId, only after the file delete
                                            // succeeds.
                                            File file = new File(mainActivity.getAudioPath(audio));
                                            boolean deleted = file.delete();
                                            if (deleted){
                                                dbHelper = mainActivity.dbHelper;
                                                db = dbHelper.getWritableDatabase();
                                                db.delete("audio", "audioId = " + audio.id, null);
                                                mainActivity.arrayOfAudio.remove(position);
                                                mainActivity.adapter.notifyDataSetChanged();
                                                Toast.makeText(mainActivity.getApplicationContext(), "Аудиозапись удалена", Toast.LENGTH_SHORT).show();
                                            }else{
                                                Toast.makeText(mainActivity.getApplicationContext(), "Ошибка удаления", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    })
                                    .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.show();

                            // Returning false leaves the long press unconsumed, unlike the folder
                            // row, which returns true.
                            return false;
                        }
                    });
                }
            } catch (NullPointerException e){
                e.printStackTrace();
            }


        }
        return view;
    }

    private String getStringTime(Integer duration){
        // duration/60 is integer division, so ceil gets a whole number and min is whole minutes.
        // For example, 185 gives min 3, sec 5 and "3:05".
        Integer min = (int) Math.ceil(duration/60);
        // sec is the remainder after whole minutes, 0 to 59 for non-negative input, and the
        // ternary pads it to two digits.
        Integer sec = duration - min * 60;
        return min.toString()+":"+(sec < 10 ? "0" : "")+sec.toString();
    }

    /**
     * Must be set before any row is clicked, because every listener and getProgress dereference
     * it.
     */
    public void setMainActivity(MainActivity mainActivity){
        this.mainActivity = mainActivity;
    }

    /**
     * Without it, the play/stop check in getView throws a NullPointerException, which is caught
     * and logged. An auto-play request then throws inside getMyView, which also catches it.
     */
    public void setPlayer (Player player){
        this.playerInAdapter = player;
    }

    /**
     * Passes its argument to getView as a list position, together with the last stored track view
     * and parent, with startAuto set so that a track row at that position starts playing. The view
     * getView returns is discarded, so Play receives the newly inflated row view.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public void getMyView(int id) {
        startAuto = 1;
        try {
            getView(id, myConvertView, myParent);
        } catch (NullPointerException e){
            e.printStackTrace();
        }
    }
    /**
     * Sets the bar once, synchronously, and then starts a background thread. On each cycle the
     * thread posts a UI task that reads the progress, updates the bar and, at 100, swaps the
     * spinner for the downloaded icon.
     */
    public void progress(final ProgressBar progressBar, final int id, final View convertView) {
        // A one-element array lets the posted Runnable write a value that the enclosing thread
        // reads. The posted task runs later on the UI thread, so the thread's checks can see the
        // value from an earlier cycle; the first check after start sees 0.
        final int[] progress = new int[1];
        progressBar.setProgress(getProgress(id));
        // polls the download progress from the database until it reaches 100 or the bar is hidden
        t = new Thread() {
            @Override
            public void run() {
                while(true) {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress[0] = getProgress(id);
                            Log.d("myLog", "In progress: " + progress[0]+" ID: "+ id);
                            progressBar.setProgress(progress[0]);
                            // At 100, the row's views are looked up again through convertView.
                            // Hiding the bar also ends the loop at its next visibility check.
                            if (progress[0] == 100) {
                                ProgressBar progressBar1 = (ProgressBar)convertView.findViewById(R.id.progressBar);
                                progressBar1.setVisibility(View.GONE);
                                ImageView downloadProcess = (ImageView)convertView.findViewById(R.id.buttonDownloadProcess);
                                ImageView audioDownloaded = (ImageView) convertView.findViewById(R.id.audioDownloaded);
                                downloadProcess.setVisibility(View.GONE);
                                audioDownloaded.setVisibility(audioDownloaded.VISIBLE);

                            }

                        }
                    });
                    // The visibility is read from the polling thread. A bar hidden by the 100
                    // case, or by anything else, stops the loop and clears t.
                    if (progressBar.getVisibility() != View.VISIBLE){
                        t = null;
                        return;
                    }
                    if (progress[0] == 100) {
                        return;
                    }
                    try {
                        // Polls every second while no progress has been seen, then every five
                        // seconds. For example, at 40 the next read comes about 5 s later.
                        if (progress[0]==0)
                            Thread.sleep(1000);
                        else
                            Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged, and the loop carries on to the next cycle.
                        e.printStackTrace();
                    }
                }
            }
        };

        t.start();
    }
    /**
     * Returns the progress column of the first audio row whose audioId matches, or 0 when there is
     * no match. The cursor is closed in the finally block on both paths, including the early
     * return.
     */
    public int getProgress(int id){
        int tmp = 0;
        dbHelper = mainActivity.dbHelper;
        // The handle opened here is stored in the shared db field, the same field the delete
        // dialogs assign.
        db = dbHelper.getWritableDatabase();
        selection = "audioId = ?";
        selectionArgs = new String[] {Integer.toString(id)};
        Log.d("myLog", "ID AUDIO in SQL: "+ Integer.toString(id));
        Cursor c = null;
        try {
            c = db.query("audio", null, selection, selectionArgs, null, null, null);
            if (c.moveToFirst()){
                Log.d("myLog", "PROGRESS!!!" + c.getInt(c.getColumnIndex("progress")));
                tmp = c.getInt(c.getColumnIndex("progress"));
                return tmp;
            }
            else {
                Log.d("myLog", "PROGRESS!!! 0 0 0");
            }
        }
        finally {
            Log.d("myLog", "PROGRESS!!! 1 1 1");
            if (c != null)
                c.close();
        }
        return tmp;
    }

}
