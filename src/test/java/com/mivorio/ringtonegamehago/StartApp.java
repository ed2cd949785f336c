package com.mivorio.ringtonegamehago;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app under Robolectric as its host, and prints what the screen shows. Run it with
 * the README's start command; its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audio421148 screen = host.launch().get();
        System.out.println("Title:  " + screen.getSupportActionBar().getTitle());
        System.out.println("Status: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Track:  " + ((TextView) list.getChildAt(i).findViewById(R.id.playlist_row_title)).getText());
        }
    }
}
