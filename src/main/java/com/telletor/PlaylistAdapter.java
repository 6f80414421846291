/*
 * Binds each Playlist to a row inflated from the viewplaylist layout, showing its title and id,
 * tinting the row while it is pressed, and sending a play button tap to the MainActivity set on
 * the adapter. setMainActivity has to run before rows are bound, because each button listener
 * copies the field's value at bind time.
 */
package com.telletor;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class PlaylistAdapter extends ArrayAdapter<Playlist> {
    private MainActivity mainActivity;
    View oneView;

    public PlaylistAdapter(Context context, ArrayList<Playlist> playlist) {
        super(context, 0, playlist);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Playlist playlist = getItem(position);


        // Each call inflates a new row, so the listeners below belong to that row only.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.viewplaylist, parent, false);

        final TextView tvTitle = (TextView) view.findViewById(R.id.title);



         final LinearLayout buttonLayout = (LinearLayout) view.findViewById(R.id.playlistLayout);


        buttonLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                switch (motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        buttonLayout.setBackgroundColor(Color.parseColor("#F2F2F2"));
                        break;
                    case MotionEvent.ACTION_UP:
                        buttonLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        break;
                }

                // Returning true consumes the gesture, so the layout keeps getting the later
                // events, including the ACTION_UP that restores white.
                return true;
            }
        });


        final Button play = (Button) view.findViewById(R.id.playPlaylist);
        // Copied into a final local for the listener, so a row bound before setMainActivity holds
        // null here.
        final MainActivity activity = mainActivity;
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.getAudio("my_audio",playlist.id,"");
            }
        });
        tvTitle.setText(playlist.title+" "+playlist.id);


        return view;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
