/*
 * Handles three broadcast actions by driving the player and notification panel of the MainActivity
 * singleton: skipping to the next track, stopping and closing the activity, or toggling pause.
 */
package com.telletor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Receiver extends BroadcastReceiver {

    private MainActivity mainActivity;

    public void onReceive(Context ctx,Intent intent){
        MainActivity activity = MainActivity.getInstance();
        String action=intent.getAction();
        switch (action){
            case "nextTrack":
                activity.player.playNext();
                break;
            case "exit":
                activity.player.stop();
                activity.nPanel.notificationCancel();
                activity.finish();
                break;

            case "pause":
                // Toggles by current state: a playing track is paused and the panel shows the play
                // icon; otherwise playback starts and the panel shows the pause icon.
                if(activity.player.playNow()){
                    activity.player.playerPause();
                    activity.nPanel.setPlayIcon();
                }else {
                    activity.player.playerStart();
                    activity.nPanel.setPauseIcon();
                }
                break;

        }

    }
    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
