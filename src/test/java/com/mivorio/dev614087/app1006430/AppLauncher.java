/*
 * Runs the app from a command line as a JUnit test under Robolectric and dumps the visible text of
 * each screen it reaches. main passes the chosen screen and row through system properties to
 * start. start opens the home screen, then optionally one screen from its list, then optionally
 * taps one row. host.run follows each step so that services and tasks settle before the view tree
 * is printed.
 */
package com.mivorio.dev614087.app1006430;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric from the home screen, with its services run by an AppHost and
 * its streams and feeds served by a MediaServer, and prints what the screen shows. The arguments
 * name a screen (its title or class name) to open from the home list, then optionally a row of
 * its list to tap.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    public static void main(String[] args) {
        // System properties carry the arguments because JUnitCore builds the test instance itself.
        // An empty value means stopping at that step.
        System.setProperty("app.screen", args.length > 0 ? args[0] : "");
        System.setProperty("app.row", args.length > 1 ? args[1] : "");
        Result result = JUnitCore.runClasses(AppLauncher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit status is 0 only when every test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // The server stays up for the whole run and is closed afterwards, even when run throws.
        try (MediaServer server = new MediaServer()) {
            this.run(new AppHost());
        }
    }

    private void run(AppHost host) {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        host.run();
        print(home);
        String screen = System.getProperty("app.screen", "");
        if (screen.isEmpty()) {
            return;
        }
        ListView list = home.findViewById(R.id.screens);
        for (int i = 0; i < HomeActivity.SCREENS.length; i++) {
            // A screen matches by its class's simple name or by the home list's entry at the same
            // index.
            if (screen.equals(HomeActivity.SCREENS[i].getSimpleName()) || screen.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                // Robolectric records the started activity but does not launch it, so it is built
                // here from the captured intent.
                Intent intent = shadowOf(home).getNextStartedActivity();
                Activity opened = Robolectric.buildActivity(HomeActivity.SCREENS[i].asSubclass(Activity.class), intent).setup().get();
                host.run();
                print(opened);
                String row = System.getProperty("app.row", "");
                if (!row.isEmpty()) {
                    RecyclerView rows = opened.findViewById(R.id.recycler);
                    // The row is an adapter position, and a value that is not a number throws
                    // NumberFormatException.
                    rows.findViewHolderForAdapterPosition(Integer.parseInt(row)).itemView.performClick();
                    host.run();
                    print(opened);
                }
                return;
            }
        }
        // Reached only when no entry of the home list matched.
        throw new IllegalArgumentException("No screen named " + screen + " in the home list");
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // An ImageButton has no text, so its content description stands in, in brackets. One
        // without a description matches none of the branches and prints nothing.
        if (view instanceof ImageButton && view.getContentDescription() != null) {
            System.out.println("[" + view.getContentDescription() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println("[page " + ((WebView) view).getUrl() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
