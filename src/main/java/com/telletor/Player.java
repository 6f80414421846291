/*
 * Plays one Audio at a time with a MediaPlayer and keeps MainActivity's list row, top bar, seek
 * bar and notification in step. Play toggles pause and resume when the same id is tapped again.
 * For a new id it stops and restyles the old row, releases the old player, and builds a new one
 * that either plays the local file at once or streams the URL and starts in onPrepared.
 * onCompletion releases the player and calls playNext, which moves to the following row and wraps
 * to the first. setMainActivity must be called before Play, since nearly every path dereferences
 * mainActivity, and the mp field is also read by background threads that retry start and move the
 * seek bar.
 */
package com.telletor;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Player implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Replaced by a new instance for each new track and set to null by releaseMP. stop,
     * isPlayingNow, playNow, playerPause and playerStart call it without a null check, so they
     * need a player to exist.
     */
    MediaPlayer mp = new MediaPlayer();
    private MainActivity mainActivity;
    private View currentView;
    /**
     * The track whose row is highlighted; set only on the new-track path of Play and compared by
     * id on the next call.
     */
    private Audio currentAudio;
    /**
     * The latest argument to Play; setTopPlayerInfo reads its download status and queues it from
     * the download button.
     */
    private Audio audio;
    /**
     * Set to 1 only after Play paused the same track. Every Play call resets it to 0 first, and
     * the top-bar button pauses without changing it.
     */
    private int pause;
    ProgressBar progressBar;
    SeekBar seekBar;
    TextView durationTop;
    int globalCurrPosition = 0;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void Play(Audio newAudio, View view) {

        this.pause=0;

        audio = newAudio;

        String url = newAudio.url;

        // Compared with intValue because id is an Integer, and == on two Integer objects compares
        // references. A released player (mp null) starts the track afresh.
        if ( (currentAudio != null) && (mp != null) && (currentAudio.id.intValue() == newAudio.id.intValue()) ) {
            if (currentAudio.id.intValue() == newAudio.id.intValue())
            {
                Button play = (Button) view.findViewById(R.id.play);
                // setBackground exists only from API 16 (JELLY_BEAN), so older devices get
                // setBackgroundDrawable; the same split recurs in every icon change below.
                int sdk = android.os.Build.VERSION.SDK_INT;
                if (mp!=null && mp.isPlaying())
                {
                    this.pause = 1;
                    mp.pause();
                    if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        play.setBackgroundDrawable(  mainActivity.getResources().getDrawable(R.drawable.button_play) );
                    } else {
                        play.setBackground(  mainActivity.getResources().getDrawable(R.drawable.button_play));
                    }
                }
                else
                {
                    mp.start();
                    if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        play.setBackgroundDrawable(  mainActivity.getResources().getDrawable(R.drawable.button_pause) );
                    } else {
                        play.setBackground(  mainActivity.getResources().getDrawable(R.drawable.button_pause));
                    }
                }
            }
        } else {


            // The old row is stopped and restyled through currentView before currentView and
            // currentAudio are switched to the new track.
            stopCurrent(currentView);
            releaseMP();
            currentView = view;
            currentAudio = newAudio;

            // After releaseMP, mp is null unless release threw, so this branch normally runs.
            if (mp == null || !mp.isPlaying()) {
                try {

                    // Must follow the assignment of currentAudio, which setTopPlayerInfo reads for
                    // the title, artist and duration.
                    setTopPlayerInfo();

                    mp = new MediaPlayer();
                    // Already downloaded audio is played from the local file
                   int statusDownload = mainActivity.getAudioInList(newAudio);

                    // Only status 1 takes the local-file path; any other value streams
                    // newAudio.url.
                    if (statusDownload == 1)
                    {
                        String urlPath = mainActivity.getAudioPath(newAudio);
                        mp.setDataSource(urlPath);
                        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

                        // When it's prepared - you go to On prepared method
                        mp.setOnPreparedListener(this);

                        /* A local file is prepared at once, so it can start right away */
                        mp.prepare();

                        if (!mp.isPlaying())
                        {
                            mp.start();


                            //Повторное воспроизведение (После паузы)
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Checks again 300 ms later and starts the player if it
                                        // still is not playing. An IllegalStateException from a
                                        // player released in the meantime is logged.
                                        TimeUnit.MILLISECONDS.sleep(300);
                                        try
                                        {
                                            if (mp.isPlaying()==false)
                                            {
                                            mp.start();
                                            }
                                        }
                                        catch (IllegalStateException e) {
                                            e.printStackTrace();
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }

                        if (!mp.isPlaying())
                        {
                            mp.start();
                        }


                    }
                    else
                    {
                        // prepareAsync returns at once; playback, the completion listener and the
                        // seek bar all start in onPrepared.
                        mp.setDataSource(url);
                        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

                        // When it's prepared - you go to On prepared method
                        mp.setOnPreparedListener(this);

                        /* Prepare it */
                        mp.prepareAsync();
                    }

                    // Restyles the tapped row as playing. A caught exception above skips this,
                    // leaving the row as it was.
                    layoutPlay(view);

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs on both the toggle path and the new-track path, so the list redraws with the
        // changed state.
        resetView();

    }

    public void resetView()
    {
        // The 200 ms delay runs off the UI thread. notifyDataSetChanged is then posted back to the
        // UI thread, where adapter changes must happen.
        final Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainActivity.adapter.notifyDataSetChanged();
                    }
                });
            }
        };

        t.start();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setTopPlayerInfo()
    {

        if (currentAudio!=null)
        {
            TextView title = (TextView) mainActivity.findViewById(R.id.titleTop);
            title.setText(currentAudio.artist + " - " + currentAudio.title);
            // Each notification setter reposts, so one pass here posts the notification twice.
            mainActivity.nPanel.setTitle(currentAudio.title);
            mainActivity.nPanel.setArtist(currentAudio.artist);
            TextView duration = (TextView) mainActivity.findViewById(R.id.toEnd);
            // currentAudio.duration is in seconds, as getStringTime expects.
            duration.setText(getStringTime(currentAudio.duration));
            final Button play = (Button) mainActivity.findViewById(R.id.playTop);
            final Button next = (Button) mainActivity.findViewById(R.id.next);
            final Button prev = (Button) mainActivity.findViewById(R.id.prev);
            final int sdk = android.os.Build.VERSION.SDK_INT;
            if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                play.setBackgroundDrawable(  mainActivity.getResources().getDrawable(R.drawable.button_pause) );
            } else {
                play.setBackground(  mainActivity.getResources().getDrawable(R.drawable.button_pause));
            }

            // Reads the status of audio, the last Play argument. 0 shows the download button, and
            // any other value hides it.
            int statusDownload = mainActivity.getAudioInList(audio);
            final Button downloadBtn = (Button) mainActivity.findViewById(R.id.downloadTop);
            if (statusDownload==0)
            {
                downloadBtn.setVisibility(View.VISIBLE);

                downloadBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Queues the track with an empty second argument and hides the button
                        // right after the tap.
                        mainActivity.toDownloadList(audio, "");
                        downloadBtn.setVisibility(View.GONE);
                    }
                });
            }
            else
            {
                downloadBtn.setVisibility(View.GONE);
            }

            // Listeners are set again on every call; a View keeps one click listener, so the
            // newest replaces the last.
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A Handler made here binds to the UI thread's looper, and a delay of 0 runs
                    // the toggle after the current click has been handled.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Pausing flips the icon to play; otherwise start resumes playback and
                            // the icon shows pause.
                            if (mp!=null && mp.isPlaying())
                            {
                                mp.pause();

                                if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                    play.setBackgroundDrawable(  mainActivity.getResources().getDrawable(R.drawable.button_play) );
                                } else {
                                    play.setBackground(  mainActivity.getResources().getDrawable(R.drawable.button_play));
                                }
                            }
                            else
                            {
                                mp.start();

                                if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                    play.setBackgroundDrawable(  mainActivity.getResources().getDrawable(R.drawable.button_pause) );
                                } else {
                                    play.setBackground(  mainActivity.getResources().getDrawable(R.drawable.button_pause));
                                }
                            }
                        }
                    }, 0);
                }
            });

            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playNext();
                        }
                    }, 0);
                }
            });

            prev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playPrev();
                        }
                    }, 0);
                }
            });
        }

    }


    public void setMainActivity(MainActivity activity)
    {
        mainActivity = activity;
    }

    /**
     * mp becomes null only when release succeeds; an exception is logged and leaves the field
     * unchanged.
     */
    private void releaseMP() {
        if (mp != null) {
            try {
                mp.release();
                mp = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {

        // getDuration is valid only once the player is prepared, which is why the seek bar is set
        // up here and not in Play.
        player.start();
        // The completion listener is registered only after preparation, so onCompletion fires only
        // for a player that got this far.
        player.setOnCompletionListener(this);

        addListenerProgressBar();

        resetView();

    }
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Releasing first leaves mp null, so the Play call reached through playNext builds a new
        // player.
        releaseMP();
        playNext();
    }
    /**
     * Restyles the view passed in, but only when a row was highlighted before; Play passes
     * currentView, the old row.
     */
    public void stopCurrent(View view) {
        if (mp!=null)
        {
            mp.stop();
        }

        if (currentView!=null)
        {
            layoutStop(view);
        }
    }
    public int getPlayNow() {
        // Returns the id only while sound is actually playing, and 0 when paused, stopped or
        // released.
        if ((currentAudio != null) && (mp!=null) && (mp.isPlaying()) ) {
            return currentAudio.id;
        }else{
            return 0;
        }
    }

    public boolean playAudioBool(int audioId) {
        // The Integer id is unboxed for the comparison, so equal values match even as different
        // objects. A track paused from the top bar still returns true, because pause is not
        // changed there.
        if ((currentAudio != null) && (currentAudio.id == audioId) && (this.pause == 0)) {
            return true;
        }else{
            return false;
        }
    }


    /**
     * Highlights the row with white text and a #4C75A3 background and shows the pause icon;
     * layoutStop sets the colors and icon back.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void layoutPlay(View currentView)
    {
        final Button play = (Button) currentView.findViewById(R.id.play);
        LinearLayout layout = (LinearLayout) currentView.findViewById(R.id.audioLayout);
        TextView title = (TextView) currentView.findViewById(R.id.title);
        title.setTextColor(Color.parseColor("#FFFFFF"));
        TextView artist = (TextView) currentView.findViewById(R.id.artist);
        artist.setTextColor(Color.parseColor("#FFFFFF"));
        TextView duration = (TextView) currentView.findViewById(R.id.duration);
        duration.setTextColor(Color.parseColor("#FFFFFF"));
        layout.setBackgroundColor(Color.parseColor("#4C75A3"));
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            play.setBackgroundDrawable(  mainActivity.getResources().getDrawable(R.drawable.button_pause) );
        } else {
            play.setBackground(  mainActivity.getResources().getDrawable(R.drawable.button_pause));
        }

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void layoutStop(View currentViewLayout)
    {
        final Button play = (Button) currentViewLayout.findViewById(R.id.play);
        LinearLayout layout = (LinearLayout) currentViewLayout.findViewById(R.id.audioLayout);
        TextView title = (TextView) currentViewLayout.findViewById(R.id.title);
        title.setTextColor(Color.parseColor("#000000"));
        TextView artist = (TextView) currentViewLayout.findViewById(R.id.artist);
        artist.setTextColor(Color.parseColor("#808080"));
        TextView duration = (TextView) currentViewLayout.findViewById(R.id.duration);
        duration.setTextColor(Color.parseColor("#808080"));
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            play.setBackgroundDrawable(  mainActivity.getResources().getDrawable(R.drawable.button_play) );
        } else {
            play.setBackground(  mainActivity.getResources().getDrawable(R.drawable.button_play));
        }
        layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * dur is in seconds and the division is integer. For example, 125 gives "2:05".
     */
    private String getStringTime(Integer dur)
    {
        // Math.ceil gets an int already truncated by dur/60, so minutes round down: 59 gives 0:59
        // and 60 gives 1:00.
        Integer min = (int) Math.ceil(dur/60);
        Integer sec = dur-min*60;
        return min.toString()+":"+(sec < 10 ? "0" : "")+sec.toString();
    }
    
    public void addListenerProgressBar()
    {
        progressBar = null;
        // The seek bar works in milliseconds: its max is getDuration and its progress is
        // getCurrentPosition.
        seekBar = (SeekBar) mainActivity.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Seeks only when the user lets go of the thumb, not on every move.
                mp.seekTo(seekBar.getProgress());
            }
        });


        seekBar.setMax(mp.getDuration());
        seekBar.setProgress(0);

        durationTop = (TextView) mainActivity.findViewById(R.id.toEnd);

        // Moves the seek bar along with playback until this player is released or replaced
        final MediaPlayer player = mp;
        // Updates the bar every 2 seconds while playing. The loop exits once mp no longer holds
        // the captured player, because releaseMP set it to null or Play made a new one.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true)
                {
                    try {
                        if (mp!=null) {
                            TimeUnit.MILLISECONDS.sleep(2000);
                        }
                        try
                        {
                            if (mp!=null && mp.isPlaying() && seekBar!=null)
                            {
                                seekBar.setProgress(mp.getCurrentPosition());
                            }
                        }
                        catch (IllegalStateException e) {
                            e.printStackTrace();
                        }

                        if (mp!=player)
                        {
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    private String getStringTimeFromMiliseconds(Integer dur)
    {
        Integer min = (int) Math.ceil(dur/60000);
        Integer sec = dur-min*60000;
        return min.toString()+":"+sec.toString();
    }

    public void playNext()
    {

        Integer thisIdInList = mainActivity.adapter.getPosition(currentAudio);
        // Wraps to the first row past the end: in a list of 5, position 4 gives 5, which is not
        // below 5, so index 0 is used.
        Integer nextId = thisIdInList + 1;
        if (mainActivity.arrayOfAudio.size()>nextId)
        {
            mainActivity.adapter.getMyView(nextId);
        }
        else
        {
            mainActivity.adapter.getMyView(0);
        }
    }
    public void playPrev()
    {
        Integer thisIdInList = mainActivity.adapter.getPosition(currentAudio);
        Integer nextId = thisIdInList - 1;
        // There is no backward wrap: at position 0 nothing happens.
        if (nextId >= 0 && mainActivity.arrayOfAudio.get(nextId)!=null)
        {
            mainActivity.adapter.getMyView(nextId);
        }
    }

    public void stop()
    {
        mp.stop();
    }

    public boolean isPlayingNow()
    {
        return mp.isPlaying();
    }
    
    public boolean playNow()
    {
        return mp.isPlaying();
    }
    public void playerPause()
    {
        mp.pause();
    }

    public void playerStart()
    {
        mp.start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false tells MediaPlayer the error was not handled here.
        mp.start();
        return false;
    }


}
