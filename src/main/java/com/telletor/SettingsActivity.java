/*
 * Shows and edits the app's settings, all kept in the SharedPreferences file named after the
 * package plus "_preferences". onCreate reads the saved folder path and user name into text views
 * and binds five switches, each writing its own boolean key the moment it is toggled. Tapping the
 * path opens FileChooser at the current path, and onActivityResult stores the folder it returns,
 * so the path field, the path text and the saved key stay in step.
 */
package com.telletor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

public class SettingsActivity extends AppCompatActivity {

    String curFileName;
    /**
     * Request code that lets onActivityResult tell the folder chooser's result from any other.
     */
    private static final int REQUEST_PATH = 1;
    TextView pathSave;
    public String path;
    public SettingsActivity settings;
    SharedPreferences sPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4c75a3")));
        // Kept so the anonymous click listener can pass this activity as the Intent's context.
        settings = this;
        setContentView(R.layout.activity_settings);

        pathSave = (TextView) findViewById(R.id.pathSave);

        // This is the file name Android's default shared preferences use, so code reading default
        // preferences sees these same keys.
        sPref = getSharedPreferences(getPackageName() + "_preferences",MODE_PRIVATE);

        // With no saved path the label shows a warning and the chooser starts from the root folder
        // "/".
        if (sPref.contains("path")) {
            String savedText = sPref.getString("path", "");
            pathSave.setText(savedText);
            path = savedText;
        } else {
            pathSave.setText("папка не указана!");
            path = "/";
        }


        TextView userNameSurName = (TextView) findViewById(R.id.userNameSurname);
        // Missing name keys read as empty strings, so with neither saved the label is a single
        // space.
        userNameSurName.setText(sPref.getString("userName","")+" "+sPref.getString("userSurName",""));

        final LinearLayout pathBlock = (LinearLayout) findViewById(R.id.pathBlock);
        // Only tints the block while pressed; returning true keeps the gesture with this listener
        // so ACTION_UP restores the lighter colour.
        pathBlock.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                switch (motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        pathBlock.setBackgroundColor(Color.parseColor("#d9d9d9"));
                        break;
                    case MotionEvent.ACTION_UP:
                        pathBlock.setBackgroundColor(Color.parseColor("#f2f2f2"));
                        break;
                }

                return true;
            }
        });



        pathSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("myLog","Onclick!!!!");
                Intent intent = new Intent(settings, FileChooser.class);
                intent.putExtra("path",path);
                // The chosen folder comes back through onActivityResult under REQUEST_PATH.
                startActivityForResult(intent, REQUEST_PATH);
            }
        });

        Switch viewNotice=(Switch)findViewById(R.id.viewNotice);
        // Each switch reads with a default of true, so a key never written shows as on until the
        // user turns it off.
        viewNotice.setChecked(sPref.getBoolean("viewNotice",true));
        viewNotice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor ed = sPref.edit();
                ed.putBoolean("viewNotice",b);
                // commit writes synchronously, so the value is saved before the callback returns;
                // the other switches follow the same pattern with their own keys.
                ed.commit();
                Log.d("myLog","SET VIEWNotice: "+b);
            }
        });

        Switch continueFromCallEnd=(Switch)findViewById(R.id.continueFromCallEnd);
        continueFromCallEnd.setChecked(sPref.getBoolean("continueFromCallEnd",true));
        continueFromCallEnd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor ed = sPref.edit();
                ed.putBoolean("continueFromCallEnd",b);
                ed.commit();
                Log.d("myLog","SET VIEWNotice: "+b);
            }
        });

        Switch pauseFromHeadphonesDisconected=(Switch)findViewById(R.id.pauseFromHeadphonesDisconected);
        pauseFromHeadphonesDisconected.setChecked(sPref.getBoolean("pauseFromHeadphonesDisconected",true));
        pauseFromHeadphonesDisconected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor ed = sPref.edit();
                ed.putBoolean("pauseFromHeadphonesDisconected",b);
                ed.commit();
                Log.d("myLog","SET VIEWNotice: "+b);
            }

        });

        Switch continueFromHeadphonesConnected=(Switch)findViewById(R.id.continueFromHeadphonesConnected);
        continueFromHeadphonesConnected.setChecked(sPref.getBoolean("continueFromHeadphonesConnected",true));
        continueFromHeadphonesConnected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor ed = sPref.edit();
                ed.putBoolean("continueFromHeadphonesConnected",b);
                ed.commit();
                Log.d("myLog","SET VIEWNotice: "+b);
            }
        });
        Switch nextPrevOnVolume=(Switch)findViewById(R.id.nextPrevOnVolume);
        nextPrevOnVolume.setChecked(sPref.getBoolean("nextPrevOnVolume",true));
        nextPrevOnVolume.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor ed = sPref.edit();
                ed.putBoolean("nextPrevOnVolume",b);
                ed.commit();
                // As with the other switches, the key written here is the one read for the initial
                // state, so the switch reopens as it was left.
                Log.d("myLog","SET VIEWNotice: "+b);
            }
        });



    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled chooser or any other request leaves path and the saved value unchanged.
        if (requestCode == REQUEST_PATH) {
            if (resultCode == RESULT_OK) {
                // The path field follows, so a second tap in the same session opens the chooser
                // at the folder chosen.
                curFileName = data.getStringExtra("GetPath");
                pathSave.setText(curFileName);
                path = curFileName;
                // Saving the path makes the next onCreate show this folder and start the chooser
                // there.
                SharedPreferences.Editor ed = sPref.edit();
                ed.putString("path",curFileName);
                ed.commit();
            }
        }
    }
}
