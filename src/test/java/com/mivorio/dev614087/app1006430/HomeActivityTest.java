/*
 * Starts HomeActivity, clicks the Website entry at the end of its screens list, and follows the
 * captured intent into Website760270. It then checks the Up target of both screens.
 */
package com.mivorio.dev614087.app1006430;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void listsTheScreensAndOpensTheTappedOneWhoseUpReturnsHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.screens);
        // The website entry is expected last, so its position is count - 1.
        int web = list.getCount() - 1;
        assertEquals("Website", list.getAdapter().getItem(web));

        // No row view is passed; the position and the id are both the last index.
        list.performItemClick(null, web, web);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Website760270.class.getName(), started.getComponent().getClassName());

        // Built from the captured intent, as the system would start it.
        Website760270 screen = Robolectric.buildActivity(Website760270.class, started).setup().get();
        assertEquals(HomeActivity.class.getName(), screen.getSupportParentActivityIntent().getComponent().getClassName());
        // The home screen is its own parent, so it offers no Up.
        assertNull(home.getSupportParentActivityIntent());
    }
}
