/*
 * Drives the app under Robolectric from a list of step names and prints a text snapshot of the
 * screen after each step. run starts the activity and the service it asked for, then alternates
 * take and show. take acts through Device and views. show reads the title, player bar, new toast,
 * snackbar, next started activity and the rows of whichever list is visible. The activity field is
 * replaced on restart, so every helper reads it afresh. text and collect flatten a view tree into
 * its visible texts.
 */
package com.telletor;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): launches the Application and MainActivity under Robolectric
 * as the manifest declares them, starts the download service as Android would, then takes the
 * steps given in -Dsteps (separated by ';') and prints what the screen shows after each:
 * login, cancel-login, restart, scroll, wait, menu:ITEM, search:TEXT, tap:VIEW or tap:VIEW@ROW.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private MainActivity activity;
    /**
     * The last toast printed. Robolectric keeps returning the latest toast, so show compares
     * against this to print each toast only once.
     */
    private String lastToast;

    @Test
    public void run() throws Exception {
        activity = Device.start();
        startService();
        show("start");
        // For example, -Dsteps="login;wait;" gives the steps login and wait; the empty piece after
        // the last ';' is skipped.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.isEmpty()) {
                take(step.trim());
                show(step.trim());
            }
        }
    }

    private void startService() {
        // Only the first pending service intent is built, and only its onCreate runs; null means
        // the activity started no service.
        Intent service = shadowOf(activity).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(Downloader.class, service).create();
        }
    }

    private void take(String step) throws Exception {
        // Text after the first ':'. For a step without ':', indexOf is -1, so arg is the whole
        // step and goes unused.
        String arg = step.substring(step.indexOf(':') + 1);
        if (step.equals("login") || step.equals("cancel-login")) {
            Device.answerLogin(activity, step.equals("login"));
        } else if (step.equals("restart")) {
            activity.finish();
            // launch, unlike Device.start, skips VKSdk.logout. The new activity's service start
            // has to be replayed like the first one.
            activity = Device.launch();
            startService();
        } else if (step.equals("scroll")) {
            ListView list = (ListView) activity.findViewById(R.id.listView);
            // Selecting the last row brings the end of the list into view, the same move
            // OnlineListsTest uses to load the next page.
            list.setSelection(list.getCount() - 1);
        } else if (step.startsWith("menu:")) {
            Device.menu(activity, id(arg));
        } else if (step.startsWith("search:")) {
            ((SearchView) activity.findViewById(R.id.searchField)).setQuery(arg, true);
        } else if (step.startsWith("tap:")) {
            String[] parts = arg.split("@");
            ListView list = shown();
            // tap:NAME@ROW looks for NAME inside a freshly built view of row ROW of the visible
            // list; plain tap:NAME searches the whole window. For example, tap:x@3 builds row 3
            // with getView and clicks its view with id x.
            View root = parts.length > 1
                    ? list.getAdapter().getView(Integer.parseInt(parts[1]), null, list)
                    : activity.getWindow().getDecorView();
            root.findViewById(id(parts[0])).performClick();
        } else if (!step.equals("wait")) {
            throw new IllegalArgumentException("unknown step " + step);
        }
        // The main looper runs 1.5 seconds after each step and 6 seconds after wait, in 50 ms
        // slices, so posted work and answers land before show reads the screen.
        Device.settle(step.equals("wait") ? 6000 : 1500);
    }

    private void show(String step) {
        System.out.println("== " + step);
        System.out.println("title: " + activity.getTitle());
        // The player line is printed only when titleTop shows some text; toEnd's texts are
        // appended to it.
        String playing = text(activity.findViewById(R.id.titleTop));
        if (!playing.isEmpty()) {
            System.out.println("player: " + playing + "  " + text(activity.findViewById(R.id.toEnd)));
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("toast: " + toast);
            lastToast = toast;
        }
        // Null when no snackbar view is in the tree.
        View snackbar = activity.findViewById(R.id.snackbar_text);
        if (snackbar != null && snackbar.isShown()) {
            System.out.println("snackbar: " + text(snackbar));
        }
        // getNextStartedActivity consumes the intent, so each started activity is reported once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("opens: " + started.getComponent().getClassName());
        }
        ListView list = shown();
        ListAdapter rows = list.getAdapter();
        // Each row is built afresh with getView, so rows beyond the screen are printed too.
        for (int i = 0; i < rows.getCount(); i++) {
            System.out.println("  " + i + ". " + text(rows.getView(i, null, list)));
        }
    }

    private ListView shown() {
        // The first visible list of the three wins, in this order; if none is visible, the main
        // list is used.
        for (int id : new int[] {R.id.listView, R.id.listFiles, R.id.listAlbums}) {
            ListView list = (ListView) activity.findViewById(id);
            if (list.getVisibility() == View.VISIBLE) {
                return list;
            }
        }
        return (ListView) activity.findViewById(R.id.listView);
    }

    /** The texts that a view and its children show, joined. */
    private static String text(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        // Invisible or gone views are skipped with their whole subtree, so hidden parts of a row
        // don't appear.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are dropped, so a blank TextView adds no stray separator.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private int id(String name) {
        // getIdentifier returns 0 when no id resource has that name.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}
