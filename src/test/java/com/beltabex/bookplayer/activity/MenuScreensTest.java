/*
 * Robolectric tests that drive the main screen's menu and the screens it opens: the help page in a
 * WebView and its JavaScript bridges, the About, rate and What's new dialogs, Exit, and the
 * parsing of version names. Each test calls newProcess() and then start() from the licensing test
 * helpers, and reads back the activities the app started through the shadow application. openHelp
 * and chosen check and unwrap those started intents, so a test can go on with the screen or the
 * intent they return. The Exit test follows a result code from a child screen back to the main
 * activity and on to the player service.
 */
package com.beltabex.bookplayer.activity;

import static com.beltabex.bookplayer.licensing.LicenceRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.beltabex.bookplayer.Device;
import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.activity.filebrowser.FileBrowserActivity;
import com.beltabex.bookplayer.activity.help.FontSizeView;
import com.beltabex.bookplayer.activity.help.HelpActivity;
import com.beltabex.bookplayer.activity.main.BookPlayerActivity;
import com.beltabex.bookplayer.database.BookDatabase;
import com.beltabex.bookplayer.model.Book;
import com.beltabex.bookplayer.util.AppPreferences;
import com.beltabex.bookplayer.util.EmailIntentBridge;
import com.beltabex.bookplayer.util.review.ReviewLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Calendar;
import java.util.Scanner;

/** Issue 13: Help, About, rate and review, What's new, email and Exit, from the app's menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
    /**
     * Both the help page's review link and the rate dialog and menu must open this one store URI,
     * so it is checked as a string.
     */
    static final String STORE_PAGE = "market://details?id=com.beltabex.bookplayer";

    @Test
    public void helpOpensAtTheCallingScreensAnchorAndItsButtonsResizeTheText() throws Exception {
        newProcess();
        WebView page = openHelp(start().get());
        ShadowWebView web = shadowOf(page);
        assertEquals("file:///android_asset/help.html", web.getLastLoadedUrl());
        // The "\\A" delimiter makes the Scanner return the whole asset as one token, so the check
        // runs on the full page.
        try (Scanner asset = new Scanner(page.getContext().getAssets().open("help.html"), "UTF-8")) {
            String html = asset.useDelimiter("\\A").next();
            // The later navigateToHash call only works if the asset has both the target id and the
            // function.
            assertTrue(html.contains("id=\"Library\"") && html.contains("function navigateToHash(name)"));
        }
        // Help jumps to its anchor only after the page reports it has loaded, so the last URL
        // changes from the asset to the JavaScript call.
        web.getWebViewClient().onPageFinished(page, web.getLastLoadedUrl()); // as the WebView reports the page loaded
        assertEquals("javascript:navigateToHash('Library');", web.getLastLoadedUrl());

        // The font buttons are found by position, the first child of the WebView parent's second
        // child; a change to the help layout breaks this cast.
        FontSizeView font = (FontSizeView) ((ViewGroup) ((ViewGroup) page.getParent()).getChildAt(1)).getChildAt(0);
        // The private button areas are read by reflection; index 0 matches increaseFont and index
        // 1 decreaseFont, as the calls array gives.
        Rect[] buttons = ReflectionHelpers.getField(font, "buttonRects");
        String[] calls = {"javascript:increaseFont();", "javascript:decreaseFont();"};
        for (int i = 0; i < 2; i++) {
            // performClick carries no position, so a down event at the button's centre comes first
            // to say which button was pressed.
            font.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                    buttons[i].centerX(), buttons[i].centerY(), 0));
            font.performClick();
            assertEquals(calls[i], web.getLastLoadedUrl());
        }
    }

    @Test
    public void helpPagesEmailAndReviewLinksSendTheirIntents() throws Exception {
        newProcess();
        WebView page = openHelp(start().get());
        ShadowWebView web = shadowOf(page);
        // The bridge object registered under this name is called directly, as the page's script
        // would call it.
        EmailIntentBridge email = (EmailIntentBridge) web.getJavascriptInterface("EmailSender");
        email.sendEmailToDeveloper();
        // Each email action starts a chooser, and chosen checks its title before the wrapped
        // intent's address and subject are compared.
        Intent toDeveloper = chosen("Send email with");
        assertEquals("support@beltabex.example", toDeveloper.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Book Player support", toDeveloper.getStringExtra(Intent.EXTRA_SUBJECT));
        email.sendEmailToFriend();
        Intent toFriend = chosen("Share with");
        assertEquals("Try Book Player", toFriend.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(toFriend.getStringExtra(Intent.EXTRA_TEXT).startsWith("I listen to my audiobooks with Book Player"));

        ((ReviewLauncher) web.getJavascriptInterface("GooglePlayAO")).openApplicationReviewPage();
        // Unlike the email actions, the review link starts a VIEW intent with no chooser.
        Intent review = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals(STORE_PAGE, review.getDataString());
    }

    @Test
    public void aboutShowsNameVersionTrialDaysAndCopyrightYears() {
        newProcess();
        BookPlayerActivity activity = start().get();
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        Device.idle();
        // The end year comes from today's calendar, so the expected text follows the clock; on a
        // fresh install the trial shows all 45 days.
        assertEquals("Book Player\nVersion 5.0\n\nTrial version: 45 days left\n\nCopyright © 2014 - "
                + Calendar.getInstance().get(Calendar.YEAR) + " Beltabex|OK", dialogText());
    }

    @Test
    public void rateDialogAppearsOnDayTwentyWithThePlayerBoundAndOpensTheStorePage() throws Exception {
        newProcess();
        // Installed 20.5 days ago, the app counts day 20, which is the value later stored as
        // dayRateDialogShown.
        installedDaysAgo(20.5);
        BookPlayerActivity activity = start().get();
        // The rate dialog must appear with the player service already bound.
        assertNotNull(activity.playerService.service);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("rateUsDialog"));
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) rate.findViewById(R.id.dont_show_checkbox)).setChecked(true);
        // Ticking the box clears the preference at once, before any button is pressed.
        assertFalse(AppPreferences.getInstance(activity).enableRateDialog);
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals(STORE_PAGE, shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(20, AppPreferences.getInstance(activity).dayRateDialogShown);

        // The menu item still opens the store after the dialog was switched off.
        shadowOf(activity).clickMenuItem(R.id.menu_rate);
        assertEquals(STORE_PAGE, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void whatsNewListsOnlyTheEntriesNewerThanTheLastVersionSeenOnce() {
        newProcess();
        // With 4.0 stored as the last version seen, only the 4.5 and 5.0 entries are listed.
        RuntimeEnvironment.getApplication().getSharedPreferences("aBP", 0).edit()
                .putString("previousVersionName", "4.0").commit();
        ActivityController<BookPlayerActivity> first = start();
        assertEquals("What's new|4.5\n\nSleep timer: playback stops at a chosen time, with an optional sound.\n\n"
                + "5.0\n\nBookmark descriptions can be edited, and several bookmarks can be deleted at once in the "
                + "Goto list.\n\n|OK", dialogText());
        // A stored earlier version means the welcome screen is not shown alongside What's new.
        assertNull(first.get().getFragmentManager().findFragmentByTag("welcomeScreen"));
        first.pause().stop().destroy();

        newProcess();
        // After the first launch has shown the list, the next process finds nothing newer to show.
        assertNull(start().get().getFragmentManager().findFragmentByTag("whatsNew"));
    }

    @Test
    public void exitFinishesEveryScreenInTheChainAndStopsThePlayer() throws Exception {
        newProcess();
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "books/Tale");
        int book = Device.addBook(folder, "Tale", "Teller", 3000);
        BookDatabase library = BookDatabase.getInstance(RuntimeEnvironment.getApplication());
        library.saveBook(book, "Tale", "Teller", folder.getAbsolutePath(), 0, "SMART", "SMART",
                Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888), Book.STATE_ACTIVE);
        // The current book is what the player service loads when the main screen starts, so the
        // last check below has a playing book to stop.
        library.setCurrentBook(book); // the book listened to last
        ActivityController<BookPlayerActivity> main = start();
        BookPlayerActivity activity = main.get();
        assertNotNull(activity.playerService.service.player.book);

        activity.openFileBrowser();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        // The main screen is paused and stopped as Android does while the child screen covers it.
        main.pause().stop();
        assertEquals(FileBrowserActivity.class.getName(), browser.getComponent().getClassName());
        FileBrowserActivity child = Robolectric.buildActivity(FileBrowserActivity.class, browser).setup().get();
        shadowOf(child).clickMenuItem(R.id.menu_exit);
        assertTrue(child.isFinishing());
        // Exit from a child screen finishes it with result code 23 for its caller.
        assertEquals(23, shadowOf(child).getResultCode());

        main.restart();
        // Passing code 23 back finishes the main screen too, and destroying it leaves the service
        // to stop itself.
        shadowOf(activity).receiveResult(browser, 23, null);
        assertTrue(activity.isFinishing());
        main.pause().stop().destroy();
        assertTrue(shadowOf(activity.playerService.service).isStoppedBySelf());
    }

    @Test
    public void versionNamesCompareByTheirFourParts() {
        String[] names = {"0", "4.0", "4.5", "5", "5.0.1", "5.1.0.2", "12.0"};
        long[] codes = {0, 4000000, 4050000, 5000000, 5000100, 5010002, 12000000};
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], codes[i], (long) ReflectionHelpers.callStaticMethod(BaseActivity.class,
                    "parseVersionCode", ReflectionHelpers.ClassParameter.from(String.class, names[i])));
    }

    /**
     * Opening help from the main screen must pass the asset's name and the Library anchor; the
     * HelpActivity is then built from that intent, and its WebView is the first child of helpMain.
     */
    static WebView openHelp(BookPlayerActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("help.html", help.getStringExtra("helpFileName"));
        assertEquals("Library", help.getStringExtra("helpAnchor"));
        HelpActivity screen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        return (WebView) ((ViewGroup) screen.findViewById(R.id.helpMain)).getChildAt(0);
    }

    /** The intent offered through the chooser that was started last, with the chooser's title. */
    static Intent chosen(String title) {
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The offered intent travels as the chooser's EXTRA_INTENT parcelable.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
