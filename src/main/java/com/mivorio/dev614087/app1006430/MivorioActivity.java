/*
 * onCreate calls the subclass's setContentView, then installs the toolbar and the Up arrow
 * according to the overridable switches. onPostCreate reports the toolbar colour and schedules
 * onDelayedAdLoad one second later on the main thread, and onDestroy cancels that post. Up
 * navigation asks getSupportParentActivityIntent, which walks getParentClassNamesArray through
 * findReachableParent. Subclasses change the behaviour by overriding the hooks, whose defaults
 * turn everything off except the toolbar.
 */
package com.mivorio.dev614087.app1006430;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every screen: sets the content and the toolbar, offers Up to the first reachable parent
 * screen, and posts the delayed ad load once.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable per activity, so onDestroy removes exactly this post.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            MivorioActivity.this.onDelayedAdLoad();
        }
    };

    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * With no parents by default, findReachableParent returns null.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * False by default, so Up is neither shown nor redirected unless a screen overrides this.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    // Called once the toolbar is set up, with the toolbar's colour (-1 for none) and -1 for the
    // text colour, which then comes from the toolbar theme.
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    /**
     * The inflater and flag are unused here; this passes only the menu to the standard
     * onCreateOptionsMenu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The content must be set before findViewById can find the toolbar.
        this.setContentView();
        if (this.isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
            // A layout without R.id.toolbar keeps the theme's own action bar, if it has one.
            if (toolbar != null) {
                this.setSupportActionBar(toolbar);
            }
        }
        // The Up arrow is shown only when an action bar exists.
        if (this.isParentReachable() && this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setToolbarTitle(int resId) {
        // Falls back to the activity title when no support action bar was installed.
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle(resId);
        } else {
            this.setTitle(resId);
        }
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        if (this.isToolbarEnabled()) {
            // Passes the theme's colorPrimary, as ThemeAttrs looks it up, together with -1 for the
            // text colour.
            this.onToolbarSwatchReady(ThemeAttrs.getColor(this, R.attr.colorPrimary), -1);
        }
        // Posted once per instance; a recreated activity is a new instance and posts its own.
        this.handler.postDelayed(this.delayedAdLoad, 1000);
    }

    @Override
    public void onDestroy() {
        this.handler.removeCallbacks(this.delayedAdLoad);
        super.onDestroy();
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        // Worked out on every call; a null answer falls back to the parent declared in the
        // manifest, through super.
        String parent = this.isParentReachable() ? findReachableParent(this) : null;
        if (parent != null) {
            return new Intent().setClassName(this, parent);
        }
        return super.getSupportParentActivityIntent();
    }

    // The first parent class name that is not this screen and is an activity of this app, or null.
    static String findReachableParent(MivorioActivity activity) {
        for (String name : activity.getParentClassNamesArray()) {
            // Skips the screen's own class, so Up never points at itself.
            if (name.equals(activity.getClass().getName())) {
                continue;
            }
            try {
                // Throws for a name that is not declared as an activity in this app's package.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException notDeclared) {
                // Not a screen of this app; try the next one.
            }
        }
        return null;
    }

    /**
     * Tells whether a screen can navigate up to a parent, answering once per navigation style. Each
     * screen class keeps its own instance.
     */
    public static class ReachabilityChecker {
        /**
         * Answers are cached per style string, null included; the activity asked first fixes the
         * answer that later activities get for that style.
         */
        private final Map<String, Boolean> answers = new HashMap<>();

        public ReachabilityChecker() {
        }

        public boolean isReachable(MivorioActivity activity, String style) {
            Boolean answer = this.answers.get(style);
            if (answer == null) {
                answer = findReachableParent(activity) != null;
                this.answers.put(style, answer);
            }
            return answer;
        }
    }
}
