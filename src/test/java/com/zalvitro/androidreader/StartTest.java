/*
 * Checks that the manifest's application class is used and what the first start shows. It also
 * checks that a configuration change keeps a single main fragment and that a second start leaves
 * the drawer closed.
 */
package com.zalvitro.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.view.Gravity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {

    @Test
    public void startsFromTheManifestWithTheMainPageAndTheWrapperInTheDrawerAndKeepsThemWhenTurned() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Reader);
        start();
        assertEquals("Reader", activity.getSupportActionBar().getTitle().toString());
        assertTrue(fragment("mainFragment").isVisible());
        assertEquals("file:///android_asset/content/wrapper/index.html", shadowOf(sideView()).getLastLoadedUrl());
        assertTrue(activity.getDrawerLayout().isDrawerOpen(Gravity.LEFT));
        // Copies the current configuration and swaps its width and height to act as a turn to
        // landscape.
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = turned.screenHeightDp;
        turned.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(turned);
        // After the activity is recreated, exactly one fragment carries the mainFragment tag, so
        // none is added twice.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream().filter(f -> "mainFragment".equals(f.getTag())).count());

        controller.pause().stop().destroy();
        start();
        // Only the first start opens the drawer.
        assertFalse(activity.getDrawerLayout().isDrawerOpen(Gravity.LEFT));
    }
}
