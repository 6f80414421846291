/*
 * A folder picker. onCreate reads the start folder and the optional floor folder from the intent,
 * wires the list and the choose button, then calls fill for the start folder. fill is the only
 * place that changes the shown folder. It rebuilds two parallel collections, the File list behind
 * the rows and the adapter's labels, so a row's position indexes both. Tapping a row refills the
 * list with that row's File, and the button returns currentDir's path. fill needs folderAdapter
 * and currentPath to be set first, which is why it runs last in onCreate.
 */
package com.telletor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the subfolders of the folder in the "path" extra. A row enters its folder, the ".." row
 * goes up, but never above the "noMorePath" extra when it is given. The button returns the folder
 * shown, with RESULT_OK, in the "GetPath" extra.
 */
public class FileChooser extends AppCompatActivity {

    private File currentDir;
    /**
     * Null when the floor extra is absent, so dir.equals(noMorePath) is false and every folder
     * that has a parent gets a ".." row.
     */
    private File noMorePath;
    private TextView currentPath;
    /**
     * The Files behind the rows, index for index with folderAdapter's labels; when a ".." row is
     * shown, its parent folder is entry 0.
     */
    private ArrayList<File> folders = new ArrayList<>();
    private ArrayAdapter<String> folderAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_chooser);

        currentPath = (TextView) findViewById(R.id.currentPath);
        if (getIntent().hasExtra("noMorePath")) {
            noMorePath = new File(getIntent().getStringExtra("noMorePath"));
        }

        folderAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = (ListView) findViewById(R.id.folders);
        list.setAdapter(folderAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes folders directly because fill adds each File and its label in
                // the same order.
                fill(folders.get(position));
            }
        });

        Button choose = (Button) findViewById(R.id.choose);
        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("myLog", "Выбрана папка: " + currentDir.getPath());
                Intent intent = new Intent();
                intent.putExtra("GetPath", currentDir.getPath());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // The "path" extra is required here: new File(null) throws NullPointerException.
        fill(new File(getIntent().getStringExtra("path")));
    }

    private void fill(File dir) {
        currentDir = dir;
        currentPath.setText(dir.getPath());
        folders.clear();
        folderAdapter.clear();
        // A ".." row needs a parent and a folder other than the floor. For example, with floor
        // /music, at /music there is none, but at /music/Rock it leads back to /music.
        if (dir.getParentFile() != null && !dir.equals(noMorePath)) {
            folders.add(dir.getParentFile());
            folderAdapter.add("..");
        }
        // listFiles returns null when dir can't be read or isn't a folder, which leaves at most
        // the ".." row.
        File[] files = dir.listFiles();
        if (files != null) {
            // Files in one folder compare by path, so this is name order; for example, Pop comes
            // before Rock. Plain files are skipped below.
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    folders.add(file);
                    folderAdapter.add(file.getName());
                }
            }
        }
    }
}
