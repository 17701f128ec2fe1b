package com.beltabex.bookplayer.licensing;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.beltabex.bookplayer.Device;
import com.beltabex.bookplayer.activity.main.BookPlayerActivity;
import com.beltabex.bookplayer.prefs.EncryptedPreferences;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as a new install in its trial, for the licence and menu tests. The app's
 * singletons outlive a Robolectric test, so they are cleared first. Robolectric's first start keeps
 * the main thread busy for longer than the app's 2 s startup wait, which a device does not: so the
 * app's background tasks (that wait among them) are held until the store has answered, then run.
 */
public class LicenceRun {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    public static final long DAY = 24L * 60 * 60 * 1000;

    public static void newProcess() {
        Device.newProcess();
    }

    /** Writes into the licence's own encrypted state an install of days ago, its welcome seen. */
    public static void installedDaysAgo(double days) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Commits at once below, so the next start() after newProcess() reads these values from
        // storage.
        EncryptedPreferences state = new EncryptedPreferences(app, app.getSharedPreferences("l", 0), "irehkre;djf");
        // Days may be fractional: 35.5 days sets the install 3,067,200,000 ms back. The cast comes
        // after the product so the half day is kept.
        state.putLong("fhgbvtdss", System.currentTimeMillis() - (long) (days * DAY));
        state.putBoolean("hgujhgkjvvuygguf", true);
        state.commit();
    }

    /** Launches the app and returns once the store has answered and the startup wait has ended. */
    public static ActivityController<BookPlayerActivity> start() {
        return start(true);
    }

    /** As start(), on a device with or without the store's billing service. */
    public static ActivityController<BookPlayerActivity> start(boolean store) {
        final List<Runnable> held = new ArrayList<>();
        // Every AsyncTask queued from here on, the startup wait among them, is kept in held
        // instead of running.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        if (store)
            Device.install();
        ActivityController<BookPlayerActivity> activity = Device.launch();
        // Read by reflection. It turns false once the store has answered, and the held tasks have
        // not run yet.
        until(() -> !ReflectionHelpers.<Boolean>getField(activity.get(), "licenseCheckPending"));
        // Restored before the held tasks run, so tasks they queue in turn run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Run in launch order on the pool. Each held Runnable is the task's FutureTask, which the
        // cast below relies on.
        for (Runnable task : held)
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        until(() -> held.stream().allMatch(task -> ((Future<?>) task).isDone()));
        Device.idle();
        return activity;
    }

    public static LicenseManager licence() {
        return LicenseManager.instance;
    }

    /** Idles the main looper until the condition holds, for at most 10 s of real time. */
    public static void until(BooleanSupplier condition) {
        // 200 rounds of 50 ms give the 10 s limit.
        assertTrue("condition not reached", Device.until(condition, 200, 50));
    }

    /** The texts of the dialog shown last. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no dialog this gives "", so startsWith and contains fail as assertions instead of
        // throwing. The texts are joined with "|", which the tests match on.
        return dialog == null ? "" : String.join("|", Device.texts(dialog.getWindow().getDecorView()));
    }
}
