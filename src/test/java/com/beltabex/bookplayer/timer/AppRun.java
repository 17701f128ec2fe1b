package com.beltabex.bookplayer.timer;

import android.app.Service;
import android.widget.ListView;

import com.beltabex.bookplayer.Device;
import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.activity.main.BookPlayerActivity;
import com.beltabex.bookplayer.service.LocalBookPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Runs of the app with a book playing, for the timer and settings tests. */
public class AppRun {
    /** A book of two 2-minute tracks, loaded from the Library tab and playing. */
    public static ActivityController<BookPlayerActivity> playingBook(boolean serviceFirst) throws Exception {
        // Every run begins from a fresh install, so only the book added below is in the library.
        Device.install();
        if (serviceFirst)
            Robolectric.buildService(LocalBookPlayerService.class).create().startCommand(Service.START_STICKY, 1);
        File folder = new File("target/books/Timer").getAbsoluteFile();
        Device.addBook(folder, "Timer", "Ann", 120000, 120000);
        ActivityController<BookPlayerActivity> controller = Device.launch();
        BookPlayerActivity activity = controller.get();
        // The play check below reads playerService.service, so wait until the binding arrives.
        until(() -> activity.playerService.service != null);
        ListView library = (ListView) activity.findViewById(R.id.library_grid);
        // Index 0 is the only book in the library, "Timer".
        library.performItemClick(library.getChildAt(0), 0, 0);
        until(() -> activity.getCurrentBook().currentBook != null);
        drain();
        activity.findViewById(R.id.ppButton).performClick();
        until(() -> activity.playerService.service.player.playing);
        drain();
        return controller;
    }

    /** Lets the main looper run until cond holds (at most about 30 s): work comes from other threads. */
    public static void until(BooleanSupplier cond) throws InterruptedException {
        // 600 checks 50 ms apart: 30 s at most.
        Device.until(cond, 600, 50);
    }

    /** Waits for the AsyncTasks queued so far (serial executor), then runs what they posted. */
    public static void drain() throws InterruptedException {
        Device.idle();
        // Runs what the finished tasks posted back to the main looper.
        Device.drain(60);
    }
}
