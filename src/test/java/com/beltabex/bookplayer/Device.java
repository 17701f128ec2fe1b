package com.beltabex.bookplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltabex.bookplayer.activity.main.BookPlayerActivity;
import com.beltabex.bookplayer.database.BookDatabase;
import com.beltabex.bookplayer.licensing.LicenseManager;
import com.beltabex.bookplayer.pipeline.PipelineThread;
import com.beltabex.bookplayer.stubs.StoreBillingService;
import com.beltabex.bookplayer.util.AppPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The device's part of a run under Robolectric: what Android and the outside services would supply.
 * The store's billing service is the stand-in of stubs/; audio files are registered with the
 * decoder shadows with the duration read from each file's own WAV header; one that holds no WAV is refused.
 */
public class Device {

    /**
     * A new process of the app: drops the singletons of an earlier test or start (Robolectric keeps
     * statics), ends the old pipeline thread, and the store's reported purchase. Stored data stays.
     */
    public static void newProcess() {
        // Robolectric keeps statics between tests, so the old pipeline thread is read through
        // reflection and its looper quit before the field is cleared. Once the field is null, the
        // thread could not be reached.
        PipelineThread old = ReflectionHelpers.getStaticField(PipelineThread.class, "instance");
        if (old != null)
            old.getHandler().getLooper().quit();
        BookDatabase db = ReflectionHelpers.getStaticField(BookDatabase.class, "instance");
        // The open database is closed before its singleton is dropped, so the next getInstance
        // opens the stored file afresh.
        if (db != null)
            db.close();
        for (Class<?> c : new Class<?>[] {PipelineThread.class, BookDatabase.class, AppPreferences.class,
                LicenseManager.class})
            ReflectionHelpers.setStaticField(c, "instance", null);
        // The support library keeps its broadcast manager in its own static, holding receivers of
        // earlier activities.
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        // Null arguments clear the purchase the store reports.
        StoreBillingService.reportPurchase(null, null);
    }

    /** Starts a new process and registers the stand-ins that the device would provide. Call before the app starts. */
    public static void install() {
        newProcess();
        // The action and package must equal those of the app's bind intent, or the bind will not
        // resolve to this service.
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        // The service is built through Robolectric so that its onCreate runs before it is bound.
        StoreBillingService store = Robolectric.setupService(StoreBillingService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                billing, new ComponentName("com.android.vending", StoreBillingService.class.getName()),
                store.onBind(billing));
    }

    /** Starts the app from the manifest's launcher intent and lets the main looper run. */
    public static ActivityController<BookPlayerActivity> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<BookPlayerActivity> controller =
                Robolectric.buildActivity(BookPlayerActivity.class, launcher).setup();
        // setup() takes the activity through resume. idle() then runs what it posted to the main
        // looper.
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets work on other threads (AsyncTasks, the pipeline) reach the main looper: up to tries
     * rounds of a short real sleep and an idle, until cond holds. Returns whether it holds.
     */
    public static boolean until(java.util.function.BooleanSupplier cond, int tries, long sleepMs) {
        // The condition is checked before the first sleep, so one that already holds costs no
        // wait. With tries 0 it is only evaluated once.
        for (int i = 0; i < tries && !cond.getAsBoolean(); i++) {
            try {
                Thread.sleep(sleepMs);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        return cond.getAsBoolean();
    }

    /**
     * Waits up to timeoutSec for the AsyncTasks queued so far (the serial executor runs them one
     * after another), then runs what they posted. Returns whether they finished.
     */
    public static boolean drain(int timeoutSec) {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor queues this behind every task submitted earlier, so the latch opens
        // only after they finish. Tasks submitted later are not waited for.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            boolean finished = done.await(timeoutSec, TimeUnit.SECONDS);
            // The main looper idles even on a timeout, so whatever finished still gets posted.
            idle();
            return finished;
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Registers every WAV file under dir with the decoder shadows; returns their durations (ms). */
    public static List<Integer> registerAudio(File dir) throws IOException {
        List<Integer> durations = new ArrayList<>();
        File[] files = dir.listFiles();
        // listFiles returns null for a missing folder or an unreadable one, which gives no
        // durations.
        if (files == null)
            return durations;
        // Sorted so that durations come back in file-name order, which is track order for the
        // "%02d" names addBook writes.
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                durations.addAll(registerAudio(f));
            } else if (f.getName().toLowerCase().endsWith(".wav") && decodes(f, f.getAbsolutePath())) {
                int ms = wavDurationMs(f);
                String path = f.getAbsolutePath();
                // Both the player and the metadata shadows learn the duration, whichever of the
                // two the app asks. The player prepares with no delay.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                        new ShadowMediaPlayer.MediaInfo(ms, 0));
                ShadowMediaMetadataRetriever.addMetadata(path,
                        MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
                durations.add(ms);
            }
        }
        return durations;
    }

    /**
     * Whether f is a WAV file. When it isn't (junk or a corrupt file), the decoder refuses path as a
     * device's does: setDataSource throws.
     */
    public static boolean decodes(File f, String path) throws IOException {
        // The first 12 bytes hold "RIFF", the size, then "WAVE". A shorter file reads fewer bytes
        // and is refused.
        byte[] head = new byte[12];
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            if (in.read(head) == 12 && new String(head, 0, 4).equals("RIFF") && new String(head, 8, 4).equals("WAVE"))
                return true;
        }
        // The refusal is registered under path, which may differ from f, such as a download
        // target.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path),
                new RuntimeException("setDataSource failed: status = 0x80000000"));
        return false;
    }

    /** The duration of a PCM WAV file, from its header: data size / byte rate. */
    static int wavDurationMs(File f) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            // readFully throws EOFException for files under the 44-byte header.
            byte[] header = new byte[44];
            in.readFully(header);
            ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            // These fixed offsets assume the plain 44-byte layout, with "data" straight after a
            // 16-byte "fmt " chunk, as writeWav writes it.
            int byteRate = b.getInt(28);
            int dataSize = b.getInt(40);
            // With 8 kHz mono 16-bit the byte rate is 16000. For 48000 data bytes, 48000 * 1000 /
            // 16000 = 3000 ms. The long product keeps sizes above about 2 MB from overflowing.
            return (int) (dataSize * 1000L / byteRate);
        }
    }

    /** Writes a silent mono 8 kHz 16-bit WAV file of the given length. */
    public static File writeWav(File f, int ms) throws IOException {
        f.getParentFile().mkdirs();
        // Two bytes per sample: 1500 ms gives 8000 * 2 * 1500 / 1000 = 24000 bytes.
        int rate = 8000, dataSize = (int) (rate * 2L * ms / 1000);
        ByteBuffer b = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 36 + data. The fields are format
        // 1 (PCM), 1 channel, the byte rate, block align 2 and 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes()).put("fmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }
        return f;
    }

    /**
     * A book on the device's storage as a user would have it: a folder of silent WAV tracks of the
     * given lengths (ms), registered with the decoder, saved in the library as an Active book with a stock cover.
     * Returns the book's id.
     */
    public static int addBook(File folder, String title, String author, int... trackMs) throws IOException {
        for (int i = 0; i < trackMs.length; i++)
            writeWav(new File(folder, String.format("%02d %s.wav", i + 1, title)), trackMs[i]);
        registerAudio(folder);
        // The book is saved with id 0. The returned id is the one to pass when saving the same
        // book again.
        return com.beltabex.bookplayer.database.BookDatabase.getInstance(RuntimeEnvironment.getApplication())
                .saveBook(0, title, author, folder.getAbsolutePath(), 0, "SMART", "SMART",
                        android.graphics.BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
                                R.drawable.book_cover_0),
                        com.beltabex.bookplayer.model.Book.STATE_ACTIVE);
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        // createBitmap refuses a zero size, which a window not yet laid out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts of the visible text views under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not visible hides its whole subtree, text views included.
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
