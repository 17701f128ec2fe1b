package com.beltabex.bookplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;

import com.beltabex.bookplayer.download.service.DownloadService;
import com.beltabex.bookplayer.stubs.DropboxServer;
import com.dropbox.core.android.AuthActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.function.BooleanSupplier;

/**
 * The Dropbox side of a run: a folder of this machine served as the account by the stand-in server
 * of stubs/, the SDK's two API hosts sent to it, and the sign-in answered as the Dropbox app would.
 * Also runs the DownloadService starts the app asks for, as Android runs an IntentService.
 */
public class DropboxAccount {
    /**
     * The server accepts this token and answerSignIn hands it to the app, so the two always match.
     */
    public static final String TOKEN = "sl.stand-in-token-0001";
    /**
     * Through this property, the URL handler installed once per JVM finds the current server's
     * port.
     */
    static final String PORT = "bookplayer.dropbox.port";

    public final File folder;
    private final DropboxServer server;

    private DropboxAccount(File folder) throws IOException {
        this.folder = folder;
        server = new DropboxServer(folder, TOKEN);
        // A new server may get a new port, so the property is set on every open and reopen.
        System.setProperty(PORT, String.valueOf(server.getPort()));
    }

    /** Serves folder as the account; call before the app starts. Also starts the app as a new process would. */
    public static DropboxAccount open(File folder) throws Exception {
        // Statics are reset before the server starts, so nothing from an earlier test sees the new
        // account.
        newProcess();
        installHosts();
        // Without registered figures, StatFs queries for these folders would report no space.
        for (File dir : RuntimeEnvironment.getApplication().getExternalFilesDirs(null))
            realStorage(dir);
        return new DropboxAccount(folder);
    }

    /** The account served again (after close), as when Dropbox can be reached again. */
    public DropboxAccount reopen() throws IOException {
        return new DropboxAccount(folder);
    }

    public void close() {
        // The property is cleared first, so calls after close fail with ConnectException instead
        // of reaching a stopped port.
        System.clearProperty(PORT);
        server.stop();
    }

    /** The device's storage figures for dir (Robolectric's StatFs knows none): this machine's own. */
    static void realStorage(File dir) {
        dir.mkdirs();
        // registerStats takes int block counts, so large disks are clamped at Integer.MAX_VALUE.
        ShadowStatFs.registerStats(dir, (int) Math.min(Integer.MAX_VALUE, dir.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) Math.min(Integer.MAX_VALUE, dir.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) Math.min(Integer.MAX_VALUE, dir.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
    }

    /** The statics a new process would start without (Robolectric keeps them across tests). */
    static void newProcess() {
        Device.newProcess();
        // AuthActivity keeps the last sign-in result in a static.
        AuthActivity.result = null;
    }

    /**
     * Sends https://api.dropboxapi.com and content.dropboxapi.com to the stand-in; every other URL
     * keeps the JVM's own handler. URL takes one factory per JVM, and Robolectric loads test classes
     * once per sandbox, so the port is looked up in a system property on each call.
     */
    static synchronized void installHosts() throws IOException {
        // URL.setURLStreamHandlerFactory throws when called a second time in a JVM. System
        // properties outlive Robolectric's sandboxes, so this marks the install.
        if (System.getProperty(PORT + ".hosts") != null)
            return;
        // This URL is built before the factory is set, so it keeps the JVM's own https handler.
        // new URL(https, spec) below reuses that handler instead of coming back here.
        final URL https = new URL("https://www.dropbox.com/");  // holds the JVM's https handler
        // Returning null leaves every other protocol with the JVM's default handler.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return openConnection(u, null);
            }

            @Override
            protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
                if (u.getHost().equals("api.dropboxapi.com") || u.getHost().equals("content.dropboxapi.com")) {
                    String port = System.getProperty(PORT);
                    if (port == null)
                        throw new java.net.ConnectException("the Dropbox stand-in is not running");
                    // getFile keeps both path and query. The connection goes to plain http on
                    // loopback with no proxy.
                    return new URL("http", "127.0.0.1", Integer.parseInt(port), u.getFile()).openConnection(Proxy.NO_PROXY);
                }
                URL real = new URL(https, u.toExternalForm());
                return proxy == null ? real.openConnection() : real.openConnection(proxy);
            }

            @Override
            protected int getDefaultPort() {
                // The port that https URLs without one report.
                return 443;
            }
        });
        System.setProperty(PORT + ".hosts", "installed");
    }

    /** Answers the Dropbox sign-in the app started, as the Dropbox app does: the token in AuthActivity.result. */
    public static void answerSignIn() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), started.getComponent().getClassName());
        AuthActivity.result = new Intent()
                .putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, TOKEN)
                .putExtra(AuthActivity.EXTRA_UID, "4242");
    }

    /**
     * The decoder's part for a downloaded book: the durations of the audio it will find under
     * target, read from the same files in the account (the download copies them byte for byte,
     * named by Dropbox's lower-case paths).
     */
    public void decoderKnows(File target, String remoteFolder) throws IOException {
        register(new File(folder, remoteFolder), target);
    }

    private static void register(File source, File target) throws IOException {
        File[] files = source.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            // Locale.ROOT keeps lower-casing independent of the default locale.
            File to = new File(target, files[i].getName().toLowerCase(java.util.Locale.ROOT));
            if (files[i].isDirectory())
                register(files[i], to);
            else if (files[i].getName().endsWith(".wav") && Device.decodes(files[i], to.getAbsolutePath()))
                ShadowMediaMetadataRetriever.addMetadata(to.getAbsolutePath(),
                        MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(Device.wavDurationMs(files[i])));
        }
    }

    /**
     * Runs the DownloadService starts the app has asked for, one after another as Android runs an
     * IntentService (onHandleIntent on its worker thread), while the main looper goes on. Returns
     * how many ran.
     */
    public static int runDownloadService() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        int runs = 0;
        // Every started service is taken off the queue. Those that are not DownloadService are
        // dropped unrun.
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            if (intent.getComponent() == null || !DownloadService.class.getName().equals(intent.getComponent().getClassName()))
                continue;
            ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, intent)
                    .create().startCommand(0, ++runs);
            // An IntentService stops itself after its work, so that marks the end of this run.
            await(() -> shadowOf(service.get()).isStoppedBySelf());
            // Each service is destroyed before the next is built, so only one runs at a time.
            service.destroy();
            Device.idle();
        }
        return runs;
    }

    /** Waits for the AsyncTasks started so far (they run one after another), then lets their results in. */
    public static void awaitBackground() {
        assertTrue("timed out", Device.drain(20));
    }

    /** Lets the main looper and the background threads go on until cond holds (at most 20 s). */
    public static void await(BooleanSupplier cond) {
        // The condition is checked after an idle before the deadline applies, so it is always
        // tried at least once.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Device.idle();
            if (cond.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
