/*
 * Builds one custom notification for the player and keeps it updated. The constructor prepares the
 * builder and a tap intent that opens MainActivity. It also prepares a RemoteViews layout whose
 * next, exit and play/pause buttons send broadcasts to Receiver; nothing is shown until a setter
 * runs. Each setter changes the shared remoteView and reposts the whole notification under id
 * 10001, replacing the previous one, and notificationCancel removes it by the same id.
 */
package com.telletor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

public class NotificationPanel {

    private Context parent;
    private MainActivity mainActivity;
    private NotificationCompat.Builder nBuilder;
    private NotificationManager nManager;
    private RemoteViews remoteView;


    public NotificationPanel(Context context)
    {
        parent = context;



        // setAutoCancel(false) keeps the notification up after the user taps it.
        nBuilder= new NotificationCompat.Builder(context)
                .setContentTitle("Скачать музыку с ВК")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLights(Color.RED, 1, 1)
                .setAutoCancel(false);

// Creates an Intent for the Activity
        Intent notifyIntent =
                new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
// Creates the PendingIntent
        PendingIntent notifyPendingIntent =
                PendingIntent.getActivity(
                        context,
                        0,
                        notifyIntent,
                        0
                );

        nBuilder.setContentIntent(notifyPendingIntent);

        // remoteView must be set before setListeners runs, because setListeners attaches the click
        // intents to this field rather than to its argument.
        remoteView = new RemoteViews(context.getPackageName(), R.layout.notificationview);

        setListeners(remoteView);
        nBuilder.setContent(remoteView);

        nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }


    public void setListeners(RemoteViews view)
    {
        Log.d("myLog", "SetListeners");

        Intent nextIntent = new Intent(parent, Receiver.class);
        nextIntent.setAction("nextTrack");
        // All three PendingIntents use request code 0, but their actions differ, so the system
        // keeps them as separate intents instead of reusing one.
        PendingIntent intentBroadcastNext = PendingIntent.getBroadcast(parent, 0, nextIntent, 0);
        remoteView.setOnClickPendingIntent(R.id.nextNotification, intentBroadcastNext);

        Intent exitIntent = new Intent(parent, Receiver.class);
        exitIntent.setAction("exit");
        PendingIntent intentBroadcastExit = PendingIntent.getBroadcast(parent, 0, exitIntent, 0);
        remoteView.setOnClickPendingIntent(R.id.exit, intentBroadcastExit);

        Intent pauseIntent = new Intent(parent, Receiver.class);
        pauseIntent.setAction("pause");
        PendingIntent intentBroadcastPause = PendingIntent.getBroadcast(parent, 0, pauseIntent, 0);
        remoteView.setOnClickPendingIntent(R.id.playPause, intentBroadcastPause);
    }

    public void notificationCancel()
    {
        // 10001 is the id used by every notify call in this class.
        nManager.cancel(10001);
    }


    public void setTitle(String titleSet)
    {
        Log.d("myLog", "Set title");
        remoteView.setTextViewText(R.id.titleNotification, titleSet);

        nBuilder.setContent(remoteView);
        // Each text setter posts at once, so setting the title and then the artist posts twice.
        nManager.notify(10001, nBuilder.build());
    }

    public void setArtist(String artistSet)
    {
        Log.d("myLog", "Set artist");
        remoteView.setTextViewText(R.id.artist, artistSet);
        nBuilder.setContent(remoteView);
        nManager.notify(10001, nBuilder.build());
    }

    public void setMainActivity(MainActivity activity)
    {
        mainActivity = activity;
    }

    public void setPlayIcon()
    {
        // setInt invokes setBackgroundResource on the button when the notification's views are
        // applied.
        remoteView.setInt(R.id.playPause,"setBackgroundResource", R.drawable.play_white);
        nBuilder.setContent(remoteView);
        nManager.notify(10001, nBuilder.build());
    }

    public void setPauseIcon()
    {
        remoteView.setInt(R.id.playPause,"setBackgroundResource", R.drawable.pause_white);
        nBuilder.setContent(remoteView);
        nManager.notify(10001, nBuilder.build());
    }

}
