package com.telletor;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.api.model.VkAudioArray;
import com.vk.sdk.util.VKUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnTouchListener{
    /**
     * VK permissions requested at login, both from onCreate when no session wakes up and again
     * from userLogOut.
     */
    private String[] scope = {"audio", "photos", "wall"};

    private ListView listAlbums;
    /**
     * Backs both listView and listFiles over arrayOfAudio, so every view mode here shows its data
     * by refilling that one list.
     */
    AudioAdapter adapter;
    /**
     * Wraps fls and gets the player and this activity like adapter, but no list view in this class
     * is given it.
     */
    AudioAdapter adapterFileAudio;

    /**
     * Reassigned each time the download-all dialog opens, and onActivityResult writes the chosen
     * folder into it, so it always refers to the most recently opened dialog.
     */
    TextView pathToSave;
    Button downloadAll;
    ArrayAdapter<String> arrayAdapter;
    /**
     * Set to this in onCreate and used as the Context inside anonymous listeners, where this would
     * refer to the listener.
     */
    public MainActivity act;

    PlaylistAdapter playlistAdapter;

    private AbsListView listView;
    private ListView listFiles;
    private ProgressBar spinner;

    public SearchView searchField;

    /**
     * Gets an "artist title" string for each track received from VK, and is cleared whenever
     * getAudio resets paging.
     */
    ArrayList<String> listToLayout =  new ArrayList<>();
    ArrayList<String> listToLayoutPlaylist =  new ArrayList<>();
    /**
     * Contents depend on the current mode: remote VK tracks, database rows for the queue or
     * downloads, or folder entries followed by known tracks from fill.
     */
    ArrayList<Audio> arrayOfAudio =  new ArrayList<>();
    ArrayList<Playlist> arrayOfPlaylist =  new ArrayList<>();

    ArrayList<Audio> fls = new ArrayList<>();
    /**
     * Collects the folder browser's navigation and folder entries in fill before they are put in
     * front of arrayOfAudio.
     */
    ArrayList<Audio> dir = new ArrayList<>();

    /**
     * Offset of the next VK page, stepped by 30, which matches the count requested per page.
     */
    Integer offset = 0;
    Integer loading = 0;
    /**
     * Restored from the "ownerId" preference in onCreate; 0 means none is stored yet.
     */
    Integer ownerId = 0;
    /**
     * loading is 1 while a page is pending. stop is 1 after a page came back empty.
     */
    Integer stop = 0;

    /**
     * Type string of the list now shown. getAudio compares it with the requested type to decide
     * whether to restart paging, and the scroll listener passes it back in.
     */
    String currentAudioCategory = "my_audio";
    int currentAlbumId = 0;

    DBHelper dbHelper;
    NotificationPanel nPanel;

    public String currentSearch;

    /**
     * Static handle for other classes, set in onStart; getInstance returns null until the first
     * onStart has run.
     */
    private static MainActivity instance;

    /**
     * Always the "<package>_preferences" file, and it is fetched again by several methods below.
     */
    SharedPreferences sPref;

    private int currentViewId = -1;
    /**
     * Sets the layout and remembers its id in currentViewId.
     */
    public void setCurrentViewById(int Id){
        setContentView(Id);
        currentViewId = Id;
    }

    @Override
    protected void onStart() {
        super.onStart();
        instance = this;
    }

    public static MainActivity getInstance(){
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The call-state listener is attached here and removed in onDestroy with LISTEN_NONE.
        telManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        telManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Must exist before the reset of interrupted downloads below and before any getAudio call
        // that reads the table.
        dbHelper = new DBHelper(this);

        // Only created here; they start receiving broadcasts when onResume registers them.
        myReceiver = new MusicIntentReceiver();
        volumeButtonReceiver = new VolumeButtonPressedBroadcast();

        setCurrentViewById(R.layout.activity_main);

        // Logs the first signing-certificate fingerprint that VKUtil reports for this package.
        String fingerprint[] = VKUtil.getCertificateFingerprint(this,this.getPackageName());
        Log.d("myLog", "FINGERPRINTS "+fingerprint[0]);

        act = this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        sPref = getSharedPreferences(getPackageName()+"_preferences", MODE_PRIVATE);

        // A stored, non-zero ownerId is parsed into the field; otherwise the field stays 0, which
        // delays the first load further down.
        if(sPref.getString("ownerId", "") != "" && Integer.parseInt(sPref.getString("ownerId", "")) != 0){
            ownerId = Integer.parseInt(sPref.getString("ownerId", ""));
        }

        // Each playback toggle is written as true only when the key is absent, so values changed
        // in settings survive restarts; the receivers also read these keys with true as default.
        if(!sPref.contains("viewNotice")){
            SharedPreferences.Editor ed = sPref.edit();
            ed.putBoolean("viewNotice", true);
            ed.commit();
        }

        if(!sPref.contains("continueFromCallEnd")){
            SharedPreferences.Editor ed = sPref.edit();
            ed.putBoolean("continueFromCallEnd", true);
            ed.commit();
        }

        if(!sPref.contains("pauseFromHeadphonesDisconected")){
            SharedPreferences.Editor ed = sPref.edit();
            ed.putBoolean("pauseFromHeadphonesDisconected", true);
            ed.commit();
        }

        if(!sPref.contains("continueFromHeadphonesConnected")){
            SharedPreferences.Editor ed = sPref.edit();
            ed.putBoolean("continueFromHeadphonesConnected", true);
            ed.commit();
        }

        if(!sPref.contains("nextPrevOnVolume")){
            SharedPreferences.Editor ed = sPref.edit();
            ed.putBoolean("nextPrevOnVolume", true);
            ed.commit();
        }

        spinner=(ProgressBar)findViewById(R.id.loadingSpinner);
        listView = (AbsListView) findViewById(R.id.listView);

        listFiles = (ListView) findViewById(R.id.listFiles);
        // The file list stays hidden until getMyDownloads shows it.
        listFiles.setVisibility(View.GONE);

        listAlbums = (ListView) findViewById(R.id.listAlbums);

        // adapter is built on the activity context, adapterFileAudio on the application context;
        // both share the one Player instance below.
        adapter = new AudioAdapter(act, arrayOfAudio);
        playlistAdapter = new PlaylistAdapter(act, arrayOfPlaylist);
        adapterFileAudio = new AudioAdapter(getApplicationContext(), fls);

        listFiles.setAdapter(adapter);
        listView.setAdapter(adapter);
        listAlbums.setAdapter(playlistAdapter);
        playlistAdapter.setMainActivity(this);
        adapterFileAudio.setMainActivity(this);
        adapter.setMainActivity(this);
        // player is created by its field initializer, which runs before onCreate, so it is
        // non-null here.
        player.setMainActivity(this);
        player.setTopPlayerInfo();
        adapter.setPlayer(player);
        adapterFileAudio.setPlayer(player);



        // Reads a saved token under the key "token", the same key onActivityResult saves to after
        // a login.
        VKAccessToken.tokenFromSharedPreferences(this, "token");

        // With a woken, logged-in session, user info and "my_audio" are loaded; otherwise
        // VKSdk.login starts, and its result arrives in onActivityResult.
        if(VKSdk.wakeUpSession(this) && VKSdk.isLoggedIn()){
            getUserInfo();

            // With no stored ownerId the first load is posted 2000 ms later on the main thread;
            // with one stored it starts at once.
            if(ownerId == 0) {
                 new Handler().postDelayed(new Runnable() {
                    public void run() {
                        getAudio("my_audio", 0, "");
                    }
                }, 2000);
            }
            else {
                getAudio("my_audio", 0, "");
            }
        }
        else{
            VKSdk.login(this, scope);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle keeps the toolbar's drawer icon in step with the drawer; syncState sets its
        // first state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        // Starts empty, so the first submitted search always differs from it and restarts paging
        // in getAudio.
        currentSearch = "";


        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Load the next page when the list is scrolled close to its end
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // Fires when fewer than 10 rows remain below the visible window: with 60 items, 8
                // visible and the first visible at 45, 60-8-45 = 7 < 10, so a page is requested.
                // loading is set first so scroll callbacks during the request do not start
                // another.
                if (totalItemCount - visibleItemCount - firstVisibleItem < 10) {
                    if (loading == 0) {
                        loading=1;
                        getAudio(currentAudioCategory, currentAlbumId, currentSearch);
                    }
                }
            }
        });
        // The notification panel gets this activity and is cancelled again in onDestroy.
        nPanel = new NotificationPanel(this);
        nPanel.setMainActivity(this);

        // читаем настройки
        sPref = getSharedPreferences(getPackageName()+"_preferences", MODE_PRIVATE);
        // With no stored folder, the public Music directory is stored and created with mkdir,
        // which makes only the last level of the path.
        if(!sPref.contains("path")){
            SharedPreferences.Editor ed = sPref.edit();
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            ed.putString("path", path.toString());
            Log.d("myLog","Записали дефолтну папку");
            if(!path.exists()) {
                path.mkdir();
            }
            ed.commit();
        }
        else{
            Log.d("myLog","Папка для музики: "+sPref.getString("path", ""));
        }

        searchField = (android.support.v7.widget.SearchView)findViewById(R.id.searchField);
        searchField.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.d("myLog", "SEARCH STRING: "+query);
                searchField.clearFocus();
                searchField.isIconfiedByDefault();
                // getAudio runs before currentSearch takes the new query, so it still sees the
                // query differ from currentSearch and restarts at offset 0 with a cleared list.
                getAudio("search", 0, query);
                currentSearch = query;
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        downloadAll = (Button) findViewById(R.id.downloadAll);

        // Opens a dialog with the total track count, the count without duplicates and the target
        // folder; confirming queues those tracks.
        downloadAll.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                LayoutInflater factory = act.getLayoutInflater();

                final View downloadAllLinear = factory.inflate(R.layout.download_all_layout, null);
                TextView countTrackAll = (TextView)downloadAllLinear.findViewById(R.id.countTrackAll);
                TextView countTrack = (TextView)downloadAllLinear.findViewById(R.id.countTrack);
                pathToSave  = (TextView)downloadAllLinear.findViewById(R.id.path);

                LinearLayout pathToSaveSelect = (LinearLayout)downloadAllLinear.findViewById(R.id.pathToSaveAll);

                // The chooser starts in the current save folder; its result comes back under
                // REQUEST_PATH and replaces the folder text in this dialog.
                pathToSaveSelect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(act, FileChooser.class);
                        intent.putExtra("path", getPathToSave() );
                        intent.putExtra("noMorePath", getPathToSave() );

                        startActivityForResult(intent, REQUEST_PATH);

                    }
                });
                countTrackAll.setText("К-во аудиозаписей: "+Integer.toString(arrayOfAudio.size()));
                // save = 0 only counts; nothing is written.
                countTrack.setText("Без дубликатов: "+getCountAudioWithoutDublicate(0,""));
                pathToSave.setText(getPathToSave());
                builder.setView(downloadAllLinear);
                builder.setPositiveButton("Загрузить", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        pathToSave.getText();
                        Log.d("myLog", "Треба зберегти всю фігню в папку: "+pathToSave.getText());
                        // save = 1 queues each counted track into the folder in the dialog, then
                        // redraws the rows.
                        getCountAudioWithoutDublicate(1, pathToSave.getText().toString());
                        adapter.notifyDataSetChanged();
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

        // Rows still marked inProcess = 1 but not downloaded are set back to inProcess = 0 before
        // the Downloader service is started.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("inProcess", 0);
        db.update("audio", cv, "download = ? AND inProcess = ?", new String[] { "0", "1" });

        Intent intentDownloadService = new Intent(MainActivity.this, Downloader.class);
        startService(intentDownloadService);

        // A smart banner is added to the admob layout and an ad request is sent at once.
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        LinearLayout layout = (LinearLayout)findViewById(R.id.admob);
        layout.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    public void onResume() {
        // Registering for ACTION_HEADSET_PLUG also delivers the current sticky headset state
        // straight away, which the resume flag below accounts for.
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(myReceiver, filter);

        // The volume-change action is given as a string; VolumeButtonPressedBroadcast times these
        // broadcasts.
        IntentFilter filterButtonVolume = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(volumeButtonReceiver, filterButtonVolume);
        // Set on every resume, so that the first report after the headset receiver is registered
        // clears this flag; an unplugged one then does not pause playback.
        resume = true;

        super.onResume();
    }

    /**
     * Unregisters exactly the two receivers onResume registered; unregistering one that is not
     * registered would throw IllegalArgumentException, so the two methods must stay paired.
     */
    public void onPause() {
        unregisterReceiver(myReceiver);
        unregisterReceiver(volumeButtonReceiver);
        super.onPause();
    }

    /**
     * Counts the tracks in arrayOfAudio that have no row in the audio table, treating tracks with
     * the same title as one, and with save = 1 queues each one counted. A title is recorded only
     * when its track passes the database check, so with A (queued), A (new), B (new) the result is
     * 2: the second A and B. Artist is ignored, and a NullPointerException on one entry skips only
     * that entry.
     */
    private int getCountAudioWithoutDublicate(int save, String path){
        ArrayList<String> tmpList = new ArrayList<>();
        for(int i=0; i < arrayOfAudio.size(); i++) {
            try{
                if (!tmpList.contains(arrayOfAudio.get(i).title)) {
                    if(getAudioInList(arrayOfAudio.get(i)) == 0){
                        tmpList.add(arrayOfAudio.get(i).title);
                        if(save == 1){
                            toDownloadList(arrayOfAudio.get(i), path);
                        }
                    }
                }
            }catch (NullPointerException e){
            }
        }
        return tmpList.size();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is stopped if it is playing at that moment, and released in any case.
        if (player.mp != null) {
            if (player.mp.isPlaying()) {
                player.mp.stop();
            }
            player.mp.release();
        }
        // Cancels the notification and detaches the call-state listener attached in onCreate.
        nPanel.notificationCancel();
        telManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }
    public void fin(){
        // Closes the activity; public so objects holding it can end it.
        finish();
    }
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only then does the default back action.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so the options menu has nothing in it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        downloadAll.setVisibility(View.VISIBLE);
        int id = item.getItemId();

        if (id == R.id.my_audio) {
            getAudio("my_audio", 0, "");

        } else if (id == R.id.my_playlist) {
            getPlaylist();
        } else if (id == R.id.my_recomendation) {
            getAudio("my_recomendation",0, "");
        } else if (id == R.id.my_popular) {
            getAudio("my_popular",0, "");
        } else if (id == R.id.my_downloads) {
            downloadAll.setVisibility(View.GONE);
            getMyDownloads();
        } else if (id == R.id.my_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.my_downloadAudio) {
            downloadAll.setVisibility(View.GONE);
            getAudio("my_downloadAudio",0, "");
        }else if (id == R.id.my_downloadlist) {
            downloadAll.setVisibility(View.GONE);
            getAudio("my_downloadlist",0, "");
        } else if (id == R.id.exit) {
            // Exit runs userLogOut, which starts the login flow again.
            userLogOut();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Request code for the folder chooser started from the download-all dialog.
     */
    private static final int REQUEST_PATH = 1;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A chosen folder ("GetPath" extra) replaces the text in the last opened download-all
        // dialog. Every result is then also offered to VKSdk, and super handles it only when VKSdk
        // returns false.
        if (requestCode == REQUEST_PATH)
        {
            if (resultCode == RESULT_OK)
            {
                String curFileName = data.getStringExtra("GetPath");
                pathToSave.setText(curFileName);

            }
        }
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                // Saves the token under "token" for the next onCreate, then loads "my_audio" and
                // the user info.
                res.saveTokenToSharedPreferences(act, "token");
                getAudio("my_audio", 0, "");
                getUserInfo();
            }
            @Override
            public void onError(VKError error) {
                Toast toast = Toast.makeText(getApplicationContext(), "Ошибка авторизиции", Toast.LENGTH_SHORT);
                toast.show();
            }
        })) {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Shows the spinner and requests the user's albums. The completion handler clears the playlist
     * adapter, then appends one Playlist per item from response.items, parsing id as an int and
     * reading title. A JSONException is printed, and the albums parsed before it stay in the list.
     */
    protected void getPlaylist(){
        spinner.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        listFiles.setVisibility(View.GONE);
        VKRequest request = VKApi.audio().getAlbums();
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                spinner.setVisibility(View.GONE);
                listAlbums.setVisibility(View.VISIBLE);
                playlistAdapter.clear();
                JSONObject json = response.json;
                try {
                    JSONArray list = json.getJSONObject("response").getJSONArray("items");
                    Log.d("myLog", list.toString());
                    Log.d("myLog", Integer.toString(list.length()));

                    for (int i = 0; i < list.length(); i++) {
                        JSONObject onePlaylist = (JSONObject) list.get(i);
                        Log.d("myLog", onePlaylist.get("id").toString()+" "+onePlaylist.get("title").toString());
                        arrayOfPlaylist.add(new Playlist(
                                Integer.parseInt(onePlaylist.get("id").toString()),
                                onePlaylist.get("title").toString()
                        ));
                    }
                    playlistAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
    /**
     * Loads a list into arrayOfAudio. "my_downloadlist" and "my_downloadAudio" read the local
     * table at once. Any other type sends one VK page request when there is a connection, and when
     * there is none it only hides listAlbums and listFiles. The scroll listener calls it again
     * with the current category, album and query to append the next page.
     */
    public void getAudio(final String type, Integer album, String searchQuery){
        listAlbums.setVisibility(View.GONE);
        listFiles.setVisibility(View.GONE);
        Log.d("myLog", "GETAUDIO!!!");
        final TextView noInternet = (TextView) findViewById(R.id.noInternetText);
        // Local lists are read from the database even offline; noInternet is only shown as a hint.
        if(type == "my_downloadlist" || type == "my_downloadAudio"){
            if(type == "my_downloadAudio"){
                setTitle("Загруженные аудиозаписи");
            }
            else {
                setTitle("Очередь загрузки");
            }
            Log.d("myLog", "INTERNET - NO ISSET!!!");
            currentAudioCategory = type;
            spinner.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            boolean hasConnection = hasConnection(this);
            if(!hasConnection){
                noInternet.setVisibility(View.VISIBLE);
            }

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String selection = "download = ?";
            // download = 0 selects queued rows for "my_downloadlist", and download = 1 selects
            // finished ones for "my_downloadAudio".
            String[] selectionArgs = { (type == "my_downloadlist" ? "0" : "1") };
            Cursor cursor = db.query("audio", null, selection, selectionArgs, null, null, null);
            try {
                // The list is cleared first; an empty queue shows a toast and leaves the list
                // empty, while an empty downloads list just stays empty.
                adapter.clear();
                if(type == "my_downloadlist" && cursor.getCount() <= 0){
                    Toast toast = Toast.makeText(this, "Очередь загрузки пустая", Toast.LENGTH_LONG);
                    toast.show();
                }else{
                while (cursor.moveToNext()) {
                    arrayOfAudio.add(new Audio(
                            cursor.getString(cursor.getColumnIndex("title")),
                            cursor.getInt(cursor.getColumnIndex("duration")),
                            cursor.getString(cursor.getColumnIndex("artist")),
                            cursor.getString(cursor.getColumnIndex("url")),
                            cursor.getInt(cursor.getColumnIndex("audioId"))
                    ));
                }
                }
                adapter.notifyDataSetChanged();
            } finally {
                cursor.close();
            }
        }else if(hasConnection(this)){

            Log.d("myLog", "INTERNET - ISSET!!!");
            noInternet.setVisibility(View.GONE);
            // Paging restarts on a new type, a different album, or a non-empty query that differs
            // from currentSearch. A scroll in search "abc" passes "abc" back with currentSearch
            // "abc", so it appends; submitting "xyz" resets offset, lists, loading and stop and
            // shows the spinner.
            if(currentAudioCategory != type || album != currentAlbumId ||
                    searchQuery != "" && !searchQuery.equals(currentSearch)) {
                offset = 0;
                listToLayout.clear();
                adapter.clear();
                spinner.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                loading = 0;
                stop = 0;
            }
            // An empty list always asks from offset 0, whatever offset had reached.
            if (arrayOfAudio.size() == 0){
                offset = 0;
            }
            // Once a page came back empty, no further requests are sent for this list until a
            // reset clears stop.
            if(stop == 0) {
                Log.d("myLog", "TYPE: " + type + " album: " + album + " OFFSET: " + offset);
                currentAudioCategory = type;
                currentAlbumId = album;

                VKParameters params;
                VKRequest request;
                // Every case asks for 30 tracks at the current offset. Search adds q,
                // auto_complete = 1 and sort = 2, and an unknown type asks only for the first 30
                // of the user's audio without offset.
                switch (type) {
                    case "my_recomendation":
                        setTitle("Рекомендации");
                        params = new VKParameters();
                        params.put("count", "30");
                        params.put("offset", offset);
                        request = VKApi.audio().getRecommendations(params);
                        break;
                    case "my_popular":
                        setTitle("Популярные");
                        params = new VKParameters();
                        params.put("count", "30");
                        params.put("offset", offset);
                        request = VKApi.audio().getPopular(params);
                        break;
                    case "search":
                        setTitle("Поиск :: " + searchQuery);
                        Log.d("myLog", "SEARCHING...." + searchQuery);
                        if (!searchQuery.equals(currentSearch)) {
                            offset = 0;
                        }
                        params = new VKParameters();
                        params.put("count", "30");
                        params.put("offset", offset);
                        params.put("q", searchQuery);
                        params.put("auto_complete", 1);
                        params.put("sort", 2);
                        request = VKApi.audio().search(params);
                        Log.d("myLog", "SEARCHING....222" + searchQuery);
                        break;
                    case "my_audio":
                        // Album 0 asks for the whole audio list; any other id restricts it with
                        // album_id.
                        if (album == 0) {
                            setTitle("Мои аудиозаписи");
                            params = new VKParameters();
                            params.put("count", "30");
                            params.put("offset", offset);
                            request = VKApi.audio().get(params);
                        } else {
                            setTitle("Мой альбом");
                            params = new VKParameters();
                            params.put("count", "30");
                            params.put("album_id", album);
                            params.put("offset", offset);
                            request = VKApi.audio().get(params);
                        }
                        break;
                    default:
                        params = VKParameters.from("count", 30);
                        request = VKApi.audio().get(params);
                        break;
                }
                // Set before sending so scroll callbacks do not send the same page twice while it
                // is pending.
                loading = 1;
                request.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                        spinner.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        // The parsed model is read as a VkAudioArray. An empty page sets stop, and
                        // the "nothing found" toast appears only when the list is also empty, that
                        // is, on the first page.
                        VkAudioArray list = (VkAudioArray) response.parsedModel;

                        if (list.size() == 0) {
                            stop = 1;
                            if (arrayOfAudio.size() == 0) {
                                Toast.makeText(act, "Ничего не найдено", Toast.LENGTH_LONG).show();
                            }
                        }
                        for (VKApiAudio oneAudio : list
                                ) {
                            // Each track goes both to listToLayout as "artist title" and to
                            // arrayOfAudio as an Audio with title, duration, artist, url and id.
                            listToLayout.add(oneAudio.artist + " " + oneAudio.title);
                            arrayOfAudio.add(new Audio(
                                    oneAudio.title,
                                    oneAudio.duration,
                                    oneAudio.artist,
                                    oneAudio.url,
                                    oneAudio.id
                            ));
                        }
                        adapter.notifyDataSetChanged();
                        // loading is cleared on every response. It is what lets the scroll
                        // listener ask for the next page.
                        loading = 0;
                    }

                    @Override
                    public void onError(VKError error) {
                        Log.d("myLog", "SEARCHING....2");
                        super.onError(error);
                        // Error code 6 is VK's too-many-requests error; only that one gets a
                        // toast, and all are logged.
                        if (error.errorCode == 6) {
                            Toast toast = Toast.makeText(getApplicationContext(), "Слишком много запросов в секунду", Toast.LENGTH_LONG);
                            toast.show();
                        }
                        Log.d("myLog", error.toString());
                        // The failed page is asked for again by the next scroll.
                        offset -= 30;
                        loading = 0;
                    }
                });
            }
            // The offset moves on as soon as the request is queued, before the response comes
            // back, and back again if it fails. It runs even when stop is 1. Successive scroll
            // loads therefore ask for offsets 0, 30, 60, and so on.
            offset += 30;
        }
    }

    protected void getUserInfo(){
        // Asks VK for the logged-in user. Names are written only when "userName" is not yet
        // stored. The id goes to the "ownerId" preference while the field is 0; the field itself
        // is not changed here, so the stored id is read back at the next onCreate.
        VKRequest request = VKApi.users().get();
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                VKList<VKApiUser> list = (VKList)response.parsedModel;
                VKApiUser user = list.get(0);
                TextView view = (TextView) findViewById(R.id.username);
                if(user != null){
                    try{
                        if(!sPref.contains("userName")) {
                            SharedPreferences.Editor ed = sPref.edit();
                            ed.putString("userName", user.first_name);
                            ed.putString("userSurName", user.last_name);
                            ed.commit();
                        }
                    }catch (NullPointerException e){
                    }
                }

                if(ownerId == 0){
                    SharedPreferences.Editor ed = sPref.edit();
                    ed.putString("ownerId", Integer.toString(user.id));
                    ed.commit();
                }
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
    private MusicIntentReceiver myReceiver;
    private VolumeButtonPressedBroadcast volumeButtonReceiver;

    // 0 - not in the database, 1 - downloaded, 2 - waiting in the download queue
    public int getAudioInList(Audio audio){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM audio WHERE audioId = '"+audio.id+"';", null);
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex("download")) == 0 ? 2 : 1;
            c.close();
            return status;

        }
        c.close();
        return 0;
    }

    /**
     * Returns the path column of the first row with this audioId, or "" when there is none.
     */
    public String getAudioPath(Audio audio){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM audio WHERE audioId = '"+audio.id+"';", null);
        if (c.moveToFirst()) {
            Log.d("myLog", "Audio find - "+c.getString(c.getColumnIndex("path")));

            String path = c.getString(c.getColumnIndex("path"));
            c.close();
            return path;
        }
        c.close();
        Log.d("myLog", "Audio not found!!!!!!!!!!!!!!!!!!!!!!1");
        return "";
    }

    /**
     * True when any row stores exactly this path string; fill uses it to decide which files are
     * known tracks.
     */
    public boolean audioIssetByPath(String path){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String selection = "path = ?";
        String[] selectionArgs = { path };
        Cursor c = db.query("audio", null, selection, selectionArgs, null, null, null);
        boolean found = c.moveToFirst();
        c.close();
        return found;
    }

    /**
     * Expects a matching row to exist; fill calls it only after audioIssetByPath has returned true
     * for the same path.
     */
    public Audio getAudioObj(String path){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String selection = "path = ?";
        String[] selectionArgs = { path };
        Cursor cursor = db.query("audio", null, selection, selectionArgs, null, null, null);

        cursor.moveToFirst();
        Audio audio = new Audio(
                    cursor.getString(cursor.getColumnIndex("title")),
                    cursor.getInt(cursor.getColumnIndex("duration")),
                    cursor.getString(cursor.getColumnIndex("artist")),
                    cursor.getString(cursor.getColumnIndex("url")),
                    cursor.getInt(cursor.getColumnIndex("audioId"))
        );
        cursor.close();
        return audio;
    }

    /**
     * Inserts a queued row: download = 0, inProcess = 0, progress = 0, with the target path built
     * from the folder and "artist-title". A name over 80 characters is cut to its first 20. Each
     * character other than an ASCII letter, digit, underscore, dot or hyphen becomes "_", so
     * "AC/DC-Back in Black" gives "AC_DC-Back_in_Black.mp3". The folder comes from path, or from
     * the stored setting in the empty-path branch. Closing dbHelper at the end closes its open
     * database; the next getWritableDatabase opens it again.
     */
    public void toDownloadList(Audio audio, String path){

        Log.d("myLog", "To download list: "+audio.artist+" "+audio.title+" "+audio.url);
        sPref = getSharedPreferences(getPackageName()+"_preferences", MODE_PRIVATE);
        String pathToSave;
        if(sPref.contains("path")){
            pathToSave = sPref.getString("path", "");
        }
        else{
            pathToSave = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString();
        }

        ContentValues cv = new ContentValues();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        cv.put("audioId", audio.id);
        cv.put("title", audio.title);
        cv.put("artist", audio.artist);
        cv.put("duration", audio.duration);
        cv.put("url", audio.url);
        cv.put("download", 0);
        cv.put("inProcess", 0);
        cv.put("progress", 0);
        String nameFile = audio.artist+"-"+audio.title;
        if(nameFile.length() > 80){
            nameFile = nameFile.substring(0,20);
        }
        if(path == ""){
            cv.put("path", pathToSave+"/"+nameFile.replaceAll("[^\\w.-]", "_")+".mp3");
        }
        else{
            cv.put("path", path+"/"+nameFile.replaceAll("[^\\w.-]", "_")+".mp3");
        }
        long rowID = db.insert("audio", null, cv);
        Log.d("myLog", "Insert audio to DB: "+rowID);
        dbHelper.close();
    }

    /**
     * Returns true for the first connected network among Wi-Fi, mobile and the active network,
     * else false; being static, it works with any Context.
     */
    public static boolean hasConnection(final Context context)
    {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(CONNECTIVITY_SERVICE);

            NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetwork != null && wifiNetwork.isConnected()){
                return true;
            }
            NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileNetwork != null && mobileNetwork.isConnected())
            {
                return true;
            }

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected())
            {
                return true;
            }
            return false;
    }

    /**
     * Switches to the file list and fills it from the root of the save folder.
     */
    public void getMyDownloads(){
        listView.setVisibility(View.GONE);
        listAlbums.setVisibility(View.GONE);
        listFiles.setVisibility(View.VISIBLE);

        currentDir = new File(getPathToSave());
        currentAudioCategory = "my_downloads";
        fill(currentDir);
    }

    /**
     * Returns the stored "path" setting, or the public Music directory when none is stored.
     */
    public String getPathToSave(){
        sPref = getSharedPreferences(getPackageName()+"_preferences", MODE_PRIVATE);
        String pathToSave;
        if(sPref.contains("path")){
            pathToSave = sPref.getString("path", "");
        }
        else{
            pathToSave = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString();
        }
        return pathToSave;

    }

    /**
     * Starts the VK login flow again with the same scope; its result is handled in
     * onActivityResult.
     */
    public void userLogOut(){

        VKSdk.login(this, scope);
    }

    /**
     * Folder now shown by the browser; currentDirPath holds its path string, set by fill.
     */
    public File currentDir;
    public String currentDirPath;
    /**
     * Rebuilds arrayOfAudio as a folder view. It starts with an up entry (id 3, url = parent path)
     * unless this is the save root, then "Создать папку" (id 1), then one entry per subfolder (id
     * 2), and after those the files in the folder that have a row in the table. Files without a
     * row are left out. When listFiles returns null, the loop throws and the exception is caught,
     * leaving only the navigation entries. The entries are put in front with addAll(0, dir), so
     * folders come before tracks.
     */
    public void fill(File f)
    {
        String pathToSave = getPathToSave();
        currentDirPath = f.getPath();
        File[]dirs = f.listFiles();
        setTitle("Папка: "+f.getName());
        arrayOfAudio.clear();
         dir.clear();
        // Entry for going up to the parent folder
        if(!f.getPath().equals(pathToSave)){
           dir.add(new Audio(
                    "",
                    0,
                    "",
                    f.getParent().toString(),
                    3
            ));
        }
        dir.add(new Audio(
                "Создать папку",
                0,
                "",
                "",
                1
        ));

        try{
            for(File ff: dirs)
            {
                if(ff.isDirectory()){
                    File[] fbuf = ff.listFiles();
                    int buf = 0;
                    if(fbuf != null){
                        buf = fbuf.length;
                    }
                    else buf = 0;

                    Log.d("mylog", "ADD FOLDER !!!!!!!!!!!!!!!!!!!!!!1: "+ff.getName());
                    // For a folder, the duration field carries its entry count (null when it is
                    // empty or cannot be listed) and url carries its absolute path.
                    dir.add(new Audio(
                            ff.getName(),
                            buf == 0 ? null : buf,
                            "",
                            ff.getAbsolutePath(),
                            2
                    ));
                    Log.d("myLog", "Кількість папок + 1: "+Integer.toString(dir.size()));

                }
                else
                {
                    if(audioIssetByPath(ff.getAbsolutePath())){
                        arrayOfAudio.add(getAudioObj(ff.getAbsolutePath()));
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }


        Log.d("myLog", "Кількість папок: "+Integer.toString(dir.size()));
        arrayOfAudio.addAll(0, dir);
        Log.d("myLog", "Notify Data Set Changed");
        adapter.notifyDataSetChanged();
    }

    /**
     * One Player shared by the adapters, the receivers and the call listener.
     */
    Player player = new Player();

    /**
     * Remembers whether the player was playing when an unplug or an incoming call paused it, so
     * only that playback is resumed later.
     */
    boolean playingNow = false;
    boolean resume = false;
    /**
     * Reacts to the headset state extra: 0 means unplugged, 1 plugged. On unplug it pauses if
     * "pauseFromHeadphonesDisconected" is on, unless resume has to be consumed first. On plug it
     * starts the player if "continueFromHeadphonesConnected" is on and either playback was running
     * or pausing on unplug is off. With pause off and continue on, plugging in always starts
     * playback.
     */
    private class MusicIntentReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:

                        if(!resume) {
                            if(sPref.getBoolean("pauseFromHeadphonesDisconected", true)) {
                                playingNow = false;
                                if (player.isPlayingNow()) {
                                    playingNow = true;
                                }
                                player.playerPause();
                            }
                        } else {
                            resume = false;
                        }

                        Log.d("myLog", "Headset is unplugged");
                        break;
                    case 1:
                        resume = false;
                        Log.d("myLog", "Headset is plugged");
                        if(sPref.getBoolean("continueFromHeadphonesConnected", true)){
                            if(playingNow || !sPref.getBoolean("pauseFromHeadphonesDisconected", true)) {
                                player.playerStart();
                            }
                        }
                        break;
                    default:
                        Log.d("myLog", "I have no idea what the headset state is");
                }
            }

        }

    }

    /**
     * Times volume broadcasts with a static Timer ticking every 200 ms from its first run at 0 ms.
     * A tick with a broadcast since the last tick raises i; a tick without one stops the timer as
     * a single press. Seven counting ticks, about 1.2 s of repeated broadcasts, stop it as a hold.
     * A quick press counts 1 on the first tick and stops on the next. Both outcomes are only
     * logged, and the static fields are shared across instances and the timer thread.
     */
    public static class VolumeButtonPressedBroadcast extends BroadcastReceiver{
        final int MAX_ITERATION = 7;
        public static Timer sTimer = null;
        public static boolean sIsAppWorkFinished = true;
        public static int i;
        public static boolean sIsReceived;

        @Override
        public void onReceive(final Context context, final Intent intent) {
            sIsReceived = true;

            // Polls every 200 ms to tell a single press from a held button
            if (sTimer == null && sIsAppWorkFinished) {
                sTimer = new Timer();

                sTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {

                        if (sIsReceived) {
                            i++;
                        } else {
                            Log.d("myLog", "Одиночное нажатие");
                            cancel();
                            sTimer.cancel();
                            sTimer.purge();
                            sTimer = null;
                            i = 0;
                        }

                        if (i >= MAX_ITERATION) {
                            Log.d("myLog", "Удержание");
                            cancel();
                            sTimer.cancel();
                            sTimer.purge();
                            sTimer = null;
                            i = 0;
                        }

                        sIsReceived = false;
                    }
                }, 0, 200);
            }
        }
    }

    /**
     * On ringing, records whether the player was playing and pauses it. On idle it starts the
     * player again only if "continueFromCallEnd" is on and playback had been running. Other states
     * do nothing, and exceptions in either case are swallowed.
     */
    private final PhoneStateListener phoneListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    try {
                        Log.d("myLog", "PAUSE!!!");

                        playingNow = false;
                        Log.d("myLog", "Статус плеера перед паузою: "+player.isPlayingNow());
                        if(player.isPlayingNow()){
                            playingNow = true;
                        }
                        player.playerPause();

                    } catch (Exception e) {
                    }

                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    try {
                        Log.d("myLog", "PLAY!!! Settings continue play: "+sPref.getBoolean("continueFromCallEnd", true)+" playingNow: "+playingNow);
                        if(sPref.getBoolean("continueFromCallEnd", true) && playingNow) {
                            player.playerStart();
                        }

                    } catch (Exception e) {
                    }
            }
        }

    };
    TelephonyManager telManager;

    /**
     * Opens database "myDB" at version 1. download is 0 for queued and 1 for finished rows,
     * inProcess and progress track a running download, and path is the target file. onUpgrade does
     * nothing, so a higher version number leaves the schema as it is.
     */
    class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context) {
            // конструктор суперкласса
            super(context, "myDB", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d("myLog", "--- onCreate database ---");
            // создаем таблицу с полями
            db.execSQL("create table audio (" +
                    "id integer primary key autoincrement," +
                    "audioId integer," +
                    "title text," +
                    "artist text," +
                    "duration integer," +
                    "url text," +
                    "download integer, " +
                    "inProcess integer," +
                    "progress integer," +
                    "path text" +
                    ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
