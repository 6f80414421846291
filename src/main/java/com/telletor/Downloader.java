/*
 * Runs as a started service that downloads queued audio files in the background. A polling thread,
 * started in the constructor and interrupted in onDestroy, looks about every 5 seconds for an
 * audio row that is neither in process nor downloaded. It hands that row to a new thread that
 * calls DownloadFile.doInBackground directly. The worker marks the row in process, streams the URL
 * to the row's path while writing a percentage into progress, then flags the row downloaded or
 * deletes it on any exception. countThreed is the shared slot counter: the poller raises it before
 * starting a worker and the worker lowers it when done.
 */
package com.telletor;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

public class Downloader extends Service {

    /**
     * The poller starts when the object is built, not in onCreate, and it stops only through the
     * interrupt sent by onDestroy.
     */
    public Downloader()
    {
        // The polling loop runs until the service is destroyed. Each pass sleeps 5 seconds first, so
        // a queued row is picked up within about 5 seconds once a slot and a network are available.
        poller = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true)
                {
                    // An interrupt that arrives while a pass is working sets the thread's
                    // interrupt flag, so the next sleep throws at once and the loop ends here.
                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // A new download starts only while countThreed is below maxThreed and some
                    // network reports connected. At most one row is started per pass.
                    if (countThreed<maxThreed && hasConnection(getApplicationContext()))
                    {

                        // SQLiteOpenHelper hands back its already open database after the first
                        // call, so reassigning the shared db field each pass does not open a new
                        // connection.
                        db = dbHelper.getWritableDatabase();
                        // Both flags are bound as the string "0". Rows with inProcess 1 or
                        // download 1 are skipped, so a row is offered only while both stay 0.
                        selection="inProcess = ? AND download = ?";
                        selectionArgs= new String[] {"0","0"};
                        final Cursor c = db.query("audio", null, selection, selectionArgs, null, null, null);

                        Log.d("myLog", "COUNT: " + c.getCount());

                        if (c!=null)
                        {
                            // Only the first matching row is taken. The cursor stays open and is
                            // closed by the worker after it reads the columns, or closed here when
                            // nothing matched.
                            if (c.moveToFirst()) {

                                // The slot is counted before the worker starts, under the same
                                // monitor the worker uses to release it, so the next pass already
                                // sees it as taken.
                                synchronized (Downloader.this) { countThreed++; }

                                Thread uThread = new Thread(new Runnable() {
                                    // Arguments go in the order id, url, title, artist, path,
                                    // which doInBackground reads as sUrl[0] to sUrl[4]. Calling
                                    // doInBackground directly runs the download on uThread rather
                                    // than through AsyncTask.execute.
                                    public void run() {downloadFile.doInBackground(Integer.toString(c.getInt(c.getColumnIndex("id"))),
                                            c.getString(c.getColumnIndex("url")),
                                            c.getString(c.getColumnIndex("title")),
                                            c.getString(c.getColumnIndex("artist")),
                                            c.getString(c.getColumnIndex("path")));
                                        c.close();
                                    }
                                });

                                uThread.start();
                            }
                            else
                            {
                                c.close();
                                Log.d("myLog", "Немає що качати!!!");
                            }
                        }
                        else
                        {
                            Log.d("myLog", "Немає що качати!!!");
                        }
                    }
                    else
                    {
                        // Also reached when no network is connected, not only when all slots are
                        // busy.
                        Log.d("myLog", "Запущено 3 потоки!!! - це максимум");
                    }
                }
            }
        });
        poller.start();
    }

    @Override
    public void onDestroy() {
        poller.interrupt();
        super.onDestroy();
    }



    int status=0;
    /**
     * Upper bound for countThreed; with 3, at most three workers run at once.
     */
    int maxThreed=3;

    /**
     * Written only inside synchronized (Downloader.this) blocks; the poller's check reads it
     * without the lock.
     */
    int countThreed=0;
    Thread poller;

    String selection=null;
    String selectionArgs[]=null;

    SQLiteDatabase db = null;
    DBHelper dbHelper = new DBHelper(this);
    DownloadFile downloadFile = new DownloadFile();

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Returns true as soon as Wi-Fi, then mobile, then the active network reports connected. A
     * null entry for a type is skipped, and false means none of the three is connected.
     */
    public static boolean hasConnection(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            return true;
        }

        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetwork != null && mobileNetwork.isConnected()) {
            return true;
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        }

        return false;
    }

    /**
     * Creates the audio table in database myDB at version 1. onUpgrade is empty, so raising the
     * version leaves the schema as it is.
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
            db.execSQL("create table audio (" + "id integer primary key autoincrement," + "audioId integer,"
                    + "title text," + "artist text," + "duration integer," + "url text," + "download integer, inProcess integer,progress integer,path text" + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private class DownloadFile extends AsyncTask<String, Integer, String> {


        @Override
        protected String doInBackground(String... sUrl) {

            // sUrl[0] is the row id that the poller formats with Integer.toString.
            int id = Integer.parseInt(sUrl[0]);
            db = dbHelper.getWritableDatabase();
            // Setting inProcess to 1 keeps later passes of the poller from selecting this row
            // again.
            db.execSQL("UPDATE audio SET inProcess = 1 WHERE id = "+id+";");

            Log.d("myLog", "To DOWNLOAD: " + sUrl[0] + " "+sUrl[1] + " "+sUrl[2] + " "+sUrl[3] + " "+sUrl[4]);

            Log.d("myLog", "Start DOWNLOADER!!!"+ sUrl[0]);

            int countProgressWrites=0;
            int progressTmp=0;
            try {
                URL url = new URL(sUrl[1]);
                // This connection is opened only to read the content length; the bytes come
                // through a second connection from url.openStream.
                URLConnection conexion = url.openConnection();
                conexion.connect();


                // A length of 0 makes the percentage division below throw ArithmeticException,
                // which ends in the catch and deletes the row.
                int lenghtOfFile = conexion.getContentLength();

                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = new FileOutputStream(sUrl[4]);

                byte data[] = new byte[1024];

                long total = 0;

                int count;

                while ((count = input.read(data)) != -1)
                {

                    total += count;
                    // The percentage is computed in long arithmetic: 51200 of 102400 bytes gives
                    // 50.
                    publishProgress((int) ((total * 100) / lenghtOfFile));
                    int currentProgress=(int) ((total * 100) / lenghtOfFile);

                    // The row is updated only when the whole percentage changes, so a file read in
                    // thousands of 1024-byte chunks costs at most about 100 progress writes.
                    if (progressTmp!=currentProgress)
                    {


                        ContentValues cv = new ContentValues();
                        cv.put("progress", currentProgress);
                        db.update("audio", cv, "id = ?",
                                new String[] { Integer.toString(id) });
                        progressTmp = currentProgress;

                        Log.d("myLog", "Progress: " + currentProgress + " AUDIO ID: " + Integer.toString(id));

                        countProgressWrites++;
                    }


                    output.write(data, 0, count);

                }

                db.execSQL("UPDATE audio SET download = 1, inProcess = 0 WHERE id = "+id+";");

                output.flush();
                output.close();
                input.close();

                    synchronized (Downloader.this) { countThreed--; }

            } catch (Exception e) {
                Log.d("myLog", "EXCEPTION::: " + e.toString());

                // Any failure removes the row from the table, so the poller does not pick it up
                // again.
                db.execSQL("DELETE FROM audio WHERE id = "+id+";");
                e.printStackTrace();
                synchronized (Downloader.this) { countThreed--; }
            }

            return null;
        }
    }
}
