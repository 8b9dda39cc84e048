/*
 * Runs the app's first screen under Robolectric from a plain main method, then prints which
 * fragment is current and an indented tree of the visible views with their texts. main hands the
 * class to JUnit and turns the result into an exit status; the single test creates a Host,
 * launches the activity, prints, and finally stops the host.
 */
package com.lorrirex.stockrefill;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (mvn -q test-compile exec:exec): runs the app under Robolectric, with the host's
 * Bluetooth on and the stand-ins attached, and prints what its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // JUnitCore honours the @RunWith runner, so Robolectric builds the Android environment
        // even when started from main rather than by a test tool.
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // Status 1 whenever any failure was reported, so a calling build or script sees the run
        // fail.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Host host = new Host();
        MainActivity activity = Host.launch();
        System.out.println("Screen: " + Host.current(activity).getClass().getSimpleName());
        print(activity.findViewById(android.R.id.content), "");
        host.stop();
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped with its whole subtree, so invisible or gone
        // branches print no lines.
        if (view.getVisibility() != View.VISIBLE) return;
        String line = indent + view.getClass().getSimpleName();
        // Buttons and edit fields extend TextView, so their text is printed too.
        if (view instanceof TextView) line += " \"" + ((TextView) view).getText() + "\"";
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Each level indents two more spaces, e.g. the content root at no indent and its first
            // child at two spaces.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
