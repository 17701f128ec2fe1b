/*
 * Starts the app under Robolectric with native graphics, saves a screenshot of its main screen and
 * checks its action bar tabs and the ppButton view.
 */
package com.beltabex.bookplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.app.ActionBar;

import com.beltabex.bookplayer.activity.main.BookPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The README's start: the app as Android starts it, its main screen saved to target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startsToMainScreen() throws Exception {
        // Must come before launch, so the app's billing bind finds the store service.
        Device.install();
        BookPlayerActivity activity = Device.launch().get();
        Device.screenshot(activity, new File("target/start.png"));
        // Printed to help when an assertion below fails.
        System.out.println("Screen texts: " + Device.texts(activity.getWindow().getDecorView()));

        ActionBar bar = activity.getSupportActionBar();
        // The main screen shows three tabs, the first titled with section 1's string.
        assertEquals(3, bar.getTabCount());
        assertEquals(activity.getString(R.string.title_section1), bar.getTabAt(0).getText());
        assertNotNull(activity.findViewById(R.id.ppButton));
    }
}
