/*
 * Builds the menu from two parallel arrays, SCREENS and TITLES, that share indices, so the list
 * position of the tapped title picks the activity class at the same index.
 */
package com.mivorio.dev614087.app1006430;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the screens by their titles and opens the tapped one. Every screen's Up
 * returns here.
 */
public class HomeActivity extends MivorioActivity {
    /**
     * Adding a screen means adding its class here and its title at the same position in TITLES; an
     * entry missing here throws when its title is tapped.
     */
    static final Class<?>[] SCREENS = {
            Audio566328.class,
            Audio566330.class,
            Audio566331.class,
            Audio566335.class,
            Audio566339.class,
            Audio566341.class,
            Audio566344.class,
            Website760270.class};
    static final int[] TITLES = {
            R.string.Audio566328_activity_title,
            R.string.Audio566330_activity_title,
            R.string.Audio566331_activity_title,
            R.string.Audio566335_activity_title,
            R.string.Audio566339_activity_title,
            R.string.Audio566341_activity_title,
            R.string.Audio566344_activity_title,
            R.string.Website760270_activity_title};

    @Override
    protected void setContentView() {
        // MivorioActivity.onCreate calls this before looking up the toolbar, so home_main needs
        // R.id.toolbar for the toolbar to be used and R.id.screens for the list.
        this.setContentView(R.layout.home_main);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Runs after super.onCreate, so the support action bar, if there is one, is already
        // installed.
        this.setToolbarTitle(R.string.app_name);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = this.getString(TITLES[i]);
        }
        ListView list = (ListView) this.findViewById(R.id.screens);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HomeActivity.this.startActivity(new Intent(HomeActivity.this, SCREENS[position]));
            }
        });
    }
}
