package com.mivorio.dev614087.app1006430;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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
 * Starts the app under Robolectric from the home screen and prints what the screen shows. An
 * argument names a screen (its title or class name) to open from the home list.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    public static void main(String[] args) {
        System.setProperty("app.screen", args.length > 0 ? String.join(" ", args) : "");
        Result result = JUnitCore.runClasses(AppLauncher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        print(home);
        String screen = System.getProperty("app.screen", "");
        if (screen.isEmpty()) {
            return;
        }
        ListView list = home.findViewById(R.id.screens);
        for (int i = 0; i < HomeActivity.SCREENS.length; i++) {
            if (screen.equals(HomeActivity.SCREENS[i].getSimpleName()) || screen.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                Intent intent = shadowOf(home).getNextStartedActivity();
                print(Robolectric.buildActivity(HomeActivity.SCREENS[i].asSubclass(Activity.class), intent).setup().get());
                return;
            }
        }
        throw new IllegalArgumentException("No screen named " + screen + " in the home list");
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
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
