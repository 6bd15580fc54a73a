/*
 * Prints the start screen's title and each row of its list to standard output, one indented line
 * per row, and asserts nothing.
 */
package com.melvilia.dupahit;

import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host: opens the start screen and prints what it shows.
 * Run it with `mvn -q test -Dtest=StartScreen` (its name keeps it out of the plain test run).
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void show() {
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list is the first child of the content view, the same lookup the station tests use
        // to find a station row.
        ListAdapter rows = ((ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0)).getAdapter();
        System.out.println(start.getTitle());
        for (int i = 0; i < rows.getCount(); i++) {
            System.out.println("  " + rows.getItem(i));
        }
    }
}
