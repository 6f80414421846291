/*
 * Robolectric tests of FileChooser on a temporary folder tree. The first test walks into Rock,
 * back up with "..", into Pop, and returns Pop. The second checks the ".." row when no floor is
 * given. rows reads the adapter's labels, so the checks see exactly what fill added.
 */
package com.telletor;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void browsesSubfoldersNeverAboveNoMorePathAndReturnsTheChosenOne() throws Exception {
        File top = folder.newFolder("Music");
        new File(top, "Rock/Old").mkdirs();
        new File(top, "Pop").mkdirs();
        // A plain file, left out of the rows because only folders are listed.
        new File(top, "song.mp3").createNewFile();
        Intent intent = new Intent().putExtra("path", top.getPath()).putExtra("noMorePath", top.getPath());
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, intent).setup().get();
        ListView list = (ListView) chooser.findViewById(R.id.folders);

        // At the floor there is no ".." row, and sorting puts Pop before Rock.
        assertEquals(Arrays.asList("Pop", "Rock"), rows(list));
        // Row 1 is Rock. Inside it ".." is row 0 and leads back to Music.
        shadowOf(list).performItemClick(1);
        assertEquals(Arrays.asList("..", "Old"), rows(list));
        assertEquals(new File(top, "Rock").getPath(), ((TextView) chooser.findViewById(R.id.currentPath)).getText().toString());
        shadowOf(list).performItemClick(0);
        assertEquals(Arrays.asList("Pop", "Rock"), rows(list));
        // At Music, row 0 is Pop, which the button then returns.
        shadowOf(list).performItemClick(0);

        chooser.findViewById(R.id.choose).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(new File(top, "Pop").getPath(), shadowOf(chooser).getResultIntent().getStringExtra("GetPath"));
    }

    @Test
    public void withoutNoMorePathTheTopFolderHasAWayUp() throws Exception {
        File top = folder.newFolder("Music");
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class,
                new Intent().putExtra("path", top.getPath())).setup().get();
        // Without noMorePath even an empty top folder lists "..", since it has a parent.
        assertEquals(Arrays.asList(".."), rows((ListView) chooser.findViewById(R.id.folders)));
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getItem returns the label String, not the File.
            rows.add((String) list.getAdapter().getItem(i));
        }
        return rows;
    }
}
