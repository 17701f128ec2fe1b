/*
 * Drives the settings screen under Robolectric. A playing main screen opens settings through its
 * menu and every row is changed. The test then checks the stored preferences, the crash-report
 * flag, the started download service, the media-button registrations, the skip intervals of the
 * player's buttons and the track order a book edit saves. The MediaButtons shadow records register
 * and unregister calls in a static set; the @Before method clears it, and the test clears it again
 * before returning to the player, so each check sees only registrations made since. A second test
 * checks how seconds are read from each interval item's text and mapped back to an item index.
 */
package com.beltabex.bookplayer.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.beltabex.bookplayer.Device;
import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.activity.bookDetails.BookDetailsActivity;
import com.beltabex.bookplayer.activity.main.BookPlayerActivity;
import com.beltabex.bookplayer.database.BookDatabase;
import com.beltabex.bookplayer.download.service.DownloadService;
import com.beltabex.bookplayer.model.Book;
import com.beltabex.bookplayer.playback.PlaybackController;
import com.beltabex.bookplayer.timer.AppRun;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The settings screen: each row is saved at once and used where the app reads it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SettingsTest.MediaButtons.class)
public class SettingsTest {

    /** Keeps the media-button receivers the app has registered with the audio manager. */
    @Implements(AudioManager.class)
    public static class MediaButtons extends ShadowAudioManager {
        static final Set<ComponentName> registered = new HashSet<>();

        /**
         * Replaces the platform call, so a registration is only recorded here and has no other
         * effect under test.
         */
        @Implementation
        protected void registerMediaButtonEventReceiver(ComponentName receiver) {
            registered.add(receiver);
        }

        /**
         * Removing a receiver that was never added leaves the set unchanged.
         */
        @Implementation
        protected void unregisterMediaButtonEventReceiver(ComponentName receiver) {
            registered.remove(receiver);
        }
    }

    @Before
    public void newInstall() throws Exception {
        // Called before each test and again in the @After method.
        Device.newProcess();
        MediaButtons.registered.clear();
    }

    @After
    public void leaveNoSingletons() throws Exception {
        Device.newProcess();
    }

    @Test
    public void eachRowIsSavedAndUsed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<BookPlayerActivity> main = AppRun.playingBook(false);
        BookPlayerActivity player = main.get();
        // With default settings the running player has registered at least one media-button
        // receiver, which gives the later empty check its meaning.
        assertFalse(MediaButtons.registered.isEmpty());

        shadowOf(player).clickMenuItem(R.id.menu_settings);
        // Robolectric does not start the activity the menu asks for; the intent is captured here
        // and used to build the settings screen by hand.
        Intent intent = shadowOf(player).getNextStartedActivity();
        // The main screen is paused and stopped as it would be when settings covers it, so it can
        // later be restarted and resumed.
        main.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        Device.idle();
        ListView list = (ListView) settings.findViewById(R.id.settings_list);
        // One row each for smart sorting, lock-screen buttons, rewind, fast forward, Wi-Fi only
        // and crash reports, in the order the later indexes use.
        assertEquals(6, list.getChildCount());
        // Both interval spinners show the default of 15 seconds before anything is changed.
        assertEquals(2, Collections.frequency(Device.texts(list), "15 sec"));
        assertTrue(checkBox(list, 0).isChecked());
        assertTrue(checkBox(list, 4).isChecked()); // Wi-Fi only: mobile downloads are off
        // Clears earlier service starts so that getNextStartedService below can only return the
        // one caused by the Wi-Fi toggle.
        shadowOf(app).clearStartedServices();

        // Rows 0 and 1 are toggled through the list's item click, rows 4 and 5 through their check
        // boxes, so both ways of changing a row are covered.
        list.performItemClick(list.getChildAt(0), 0, 0); // smart sorting: off
        list.performItemClick(list.getChildAt(1), 1, 1); // lock-screen buttons: off
        ((Spinner) list.getChildAt(2).findViewById(R.id.settings_option_spinner)).setSelection(0); // rewind 5 sec
        ((Spinner) list.getChildAt(3).findViewById(R.id.settings_option_spinner)).setSelection(3); // ff 30 sec
        checkBox(list, 4).performClick(); // Wi-Fi only: off
        checkBox(list, 5).performClick(); // crash reports: off
        Device.idle();
        assertFalse(checkBox(list, 0).isChecked());

        // Each default passed to the getters is the opposite of the expected value, so a key that
        // was never written fails the assertion instead of passing by default.
        SharedPreferences saved = app.getSharedPreferences("aBP", 0);
        assertFalse(saved.getBoolean("smartNameSorting", true));
        assertFalse(saved.getBoolean("mediaButtons", true));
        assertEquals(5, saved.getInt("deltaRewindSec", 0));
        assertEquals(30, saved.getInt("deltaFFSec", 0));
        // The stored flag has the opposite sense of the row: turning Wi-Fi only off stores true
        // for mobile downloads.
        assertTrue(saved.getBoolean("mobileBookDownload", false));
        assertFalse(saved.getBoolean("enableACRA", true));
        // The crash-report row also writes ACRA's own enable flag, not only the app's preference.
        assertFalse(ACRA.getACRASharedPreferences().getBoolean("acra.enable", true));
        Intent download = shadowOf(app).getNextStartedService();
        // Allowing mobile downloads starts the download service at once.
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());

        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        // Cleared so the check after the restart sees only registrations made once the main screen
        // is back.
        MediaButtons.registered.clear();
        main.restart().resume();
        // Polls until the rebound player has a book that reports itself loaded, before the queued
        // work is drained and the buttons are tried.
        AppRun.until(() -> player.playerService.service.player.getBook() != null
                && player.playerService.service.player.getBook().loaded);
        AppRun.drain();
        assertTrue(MediaButtons.registered.isEmpty()); // the player the screen binds again registers none

        PlaybackController playback = player.playerService.service.player;
        int start = playback.getPosition();
        ViewGroup bar = (ViewGroup) player.findViewById(R.id.buttonsParent);
        bar.getChildAt(3).performClick(); // ff
        AppRun.drain();
        // Fast forward uses the 30 seconds chosen above: start plus 30000 ms, within 500 ms.
        assertEquals(start + 30000, playback.getPosition(), 500);
        bar.getChildAt(1).performClick(); // rewind
        AppRun.drain();
        // Rewind then takes off the chosen 5 seconds: start + 30000 − 5000 = start + 25000.
        assertEquals(start + 25000, playback.getPosition(), 500);

        // an edited book's file-name track order is now plain name order
        int id = player.getCurrentBook().currentBook.id;
        // Navigation item 0 is selected so that the view holding library_grid is shown before the
        // long-press.
        player.getSupportActionBar().setSelectedNavigationItem(0);
        Device.idle();
        ListView library = (ListView) player.findViewById(R.id.library_grid);
        library.getOnItemLongClickListener().onItemLongClick(library, library.getChildAt(0), 0, 0);
        BookDetailsActivity details = Robolectric.buildActivity(BookDetailsActivity.class,
                shadowOf(player).getNextStartedActivity()).setup().get();
        // Tag-number order is chosen first so that the file-name tap is a real change before
        // saving.
        details.findViewById(R.id.orderTagNum).performClick();
        details.findViewById(R.id.orderFileName).performClick();
        shadowOf(details).clickMenuItem(R.id.save);
        // Read back from the database, so the check covers what was stored, not only the in-memory
        // book.
        assertEquals(Book.SortOrder.NAME, BookDatabase.getInstance(app).getBook(id).getTrackSort());
    }

    /** An interval is the first number standing alone in the item's text; each item finds its own row. */
    @Test
    public void intervalIsTheNumberStandingAlone() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsAdapter adapter = new SettingsAdapter(settings);
        String[] items = settings.getResources().getStringArray(R.array.setting_rewind_ff_options_sec);
        // Every item parses to the seconds that map back to its own index, so no two items yield
        // the same number.
        for (int i = 0; i < items.length; i++)
            assertEquals(i, adapter.findOptionIndex(settings.parseSeconds(items[i])));
        // 15 seconds is the third item, index 2.
        assertEquals(2, adapter.findOptionIndex(15)); // the default
        assertEquals(45, settings.parseSeconds("after 45 sec"));
        // "45sec" gives −1: the digits are joined to the word, so no number stands alone; "sec"
        // has no number at all.
        assertEquals(-1, settings.parseSeconds("45sec"));
        assertEquals(-1, settings.parseSeconds("sec"));
    }

    /**
     * getChildAt only reaches rows that are laid out, so the row index is a position among the
     * rows currently drawn.
     */
    static CheckBox checkBox(ListView list, int row) {
        return (CheckBox) list.getChildAt(row).findViewById(R.id.settings_option_checkBox);
    }
}
