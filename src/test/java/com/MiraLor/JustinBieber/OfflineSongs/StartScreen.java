package com.MiraLor.JustinBieber.OfflineSongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts a player screen under Robolectric as Android starts a launcher activity, with the
 * services it starts running, and prints what it shows: its rows, then the info dialog of the
 * first row after touching it. The screen is named by the system property screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "AudioplayerActivity");
        AndroidHost host = new AndroidHost();
        Activity screen = open(host, Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class));
        System.out.println(screen.getTitle() + ": " + name);
        List<String> rows = rows(screen);
        for (int i = 0; i < rows.size(); i++) System.out.println("  " + (i + 1) + ". " + rows.get(i));
        System.out.println("touching row 1:");
        AlertDialog info = touch(host, screen, 0);
        System.out.println("  [" + shadowOf(info).getTitle() + "]\n  " + shadowOf(info).getMessage().toString().replace("\n", "\n  "));
    }

    /* Opens a screen and waits until it lists its playlist */
    static Activity open(AndroidHost host, Class<? extends Activity> screen) throws Exception {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        host.await(() -> !rows(activity).isEmpty());
        return activity;
    }

    /* The texts of the rows that the screen shows */
    static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.playlist);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(((TextView) list.getChildAt(i)).getText().toString());
        return rows;
    }

    /* Touches a row: the progress dialog shows, then goes; returns the info dialog, or null */
    static AlertDialog touch(AndroidHost host, Activity screen, int row) throws Exception {
        ((RecyclerView) screen.findViewById(R.id.playlist)).getChildAt(row).performClick();
        ShadowActivity shadow = shadowOf(screen);
        if (!(shadow.getDialogById(3) instanceof ProgressDialog) || !shadow.getDialogById(3).isShowing()) {
            throw new AssertionError("no progress dialog");
        }
        host.await(() -> shadow.getDialogById(3) == null);
        return (AlertDialog) shadow.getDialogById(2);
    }
}
