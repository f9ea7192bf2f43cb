/*
 * Base class for screen tests. Before each test it starts a MediaServer and an AppHost, takes the
 * AudioService from the host, and builds the screen; after each test it closes the server. The
 * helpers act as a user would, tapping rows, clicking views and picking menu or context entries,
 * and each action runs the host so the services answer before the test asserts.
 */
package com.mivorio.dev614087.app1006430;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives one audio screen as a user would, with its services run by an AppHost and its media
 * served by a MediaServer.
 */
abstract class AudioScreenTest<T extends Activity> {
    private final Class<T> screenClass;
    MediaServer server;
    AppHost host;
    AudioService player;
    ActivityController<T> controller;

    AudioScreenTest(Class<T> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void open() throws Exception {
        this.server = new MediaServer();
        this.host = new AppHost();
        this.player = this.host.service(AudioService.class);
        this.start();
    }

    @After
    public void close() {
        this.server.close();
    }

    T start() {
        this.controller = Robolectric.buildActivity(this.screenClass).setup();
        // setup takes the activity through create, start and resume. Running the host then lets
        // the services answer whatever the screen asked for while starting.
        this.host.run();
        return this.controller.get();
    }

    T screen() {
        return this.controller.get();
    }

    <V extends View> V view(int id) {
        return this.screen().findViewById(id);
    }

    String text(int id) {
        return ((TextView) this.view(id)).getText().toString();
    }

    RecyclerView list() {
        return this.view(R.id.recycler);
    }

    View row(int position) {
        RecyclerView list = this.list();
        // The list is measured and laid out at 480 by 800 so that its view holders exist. A
        // position outside that area has no holder, so findViewHolderForAdapterPosition returns
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String rowTitle(int position) {
        return ((TextView) this.row(position).findViewById(R.id.row_title)).getText().toString();
    }

    void tap(int position) {
        this.row(position).performClick();
        this.host.run();
    }

    void click(int id) {
        this.view(id).performClick();
        this.host.run();
    }

    void menu(int id) {
        shadowOf(this.screen()).clickMenuItem(id);
        this.host.run();
    }

    // The entry of the row's context menu in the group, or null when the menu does not offer it.
    MenuItem contextItem(int position, int group) {
        // The builder collects the entries the row adds when its context menu is created, and the
        // first entry whose group matches is returned.
        ContextMenuBuilder menu = new ContextMenuBuilder(this.screen());
        this.row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    void choose(int position, int group) {
        // Passes the found entry to the screen as a long-press menu selection would, then runs the
        // host.
        this.screen().onContextItemSelected(this.contextItem(position, group));
        this.host.run();
    }

    // Grants or refuses this app the right to change system settings.
    void allowWriteSettings(boolean allowed) {
        AppOpsManager ops = this.screen().getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), this.screen().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    // Presses the positive button of the dialog on top.
    void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        this.host.run();
    }

    // The text of a view in the dialog on top.
    String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog.findViewById(id);
        // A hidden view is reported as null, which lets tests tell a hidden field apart from an
        // empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
