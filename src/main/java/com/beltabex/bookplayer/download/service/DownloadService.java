/*
 * Downloads the files of pending imports and turns finished imports into library books. For each
 * record from the database it picks storage by source and authenticates it through exists. For
 * each item it then compares the local file length with the expected size, resuming from that
 * length when the remote stream can skip there, copying 4096-byte chunks and saving progress every
 * megabyte. A network check before each item and after each save can end the whole run early. Once
 * all records are processed, a failure schedules a delayed restart through DownloadRetryRunnable,
 * unless the stored next-download time is still in the future.
 */
package com.beltabex.bookplayer.download.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.beltabex.bookplayer.database.BookDatabase;
import com.beltabex.bookplayer.download.DownloadException;
import com.beltabex.bookplayer.download.DownloadStorage;
import com.beltabex.bookplayer.download.DownloadUtils;
import com.beltabex.bookplayer.download.DownloadWriter;
import com.beltabex.bookplayer.download.ImportException;
import com.beltabex.bookplayer.download.ImportItem;
import com.beltabex.bookplayer.download.ImportRecord;
import com.beltabex.bookplayer.download.ImportState;
import com.beltabex.bookplayer.download.NetworkChangeReceiver;
import com.beltabex.bookplayer.download.dropbox.DropboxProvider;
import com.beltabex.bookplayer.util.AppPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class DownloadService extends IntentService {
    private AppPreferences settings;
    /**
     * One buffer serves every read of this run; each chunk is at most 4096 bytes.
     */
    byte[] buffer = new byte[4096];

    // Backoff delay for the given attempt, capped at the last entry.
    private static long retryDelayMillis(int attemptNum) {
        long[] delays = {2000L, 4000L, 8000L, 16000L, 32000L, 64000L, 128000L, 256000L, 512000L, 1024000L};
        // Doubling from 2000 ms: attempt 0 waits 2000 ms, attempt 3 waits 16000 ms, and attempt 10
        // or above stays at 1024000 ms.
        return attemptNum < delays.length ? delays[attemptNum] : delays[delays.length - 1];
    }

    /**
     * Adds one before sending, so a retry after attempt 2 starts a run whose attemptNum is 3.
     */
    public static void startWithAttempt(Context context, int attemptNum) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("attemptNum", attemptNum + 1);
        context.startService(intent);
    }

    public DownloadService() {
        super("DownloadService");
    }

    private boolean isNetworkAllowed() throws ImportException {
        ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        // && binds tighter than ||, so this blocks when there is no active network, or when the
        // network is not Wi-Fi and mobile downloads are off in the settings.
        if ((netInfo == null) || (netInfo.getType() != ConnectivityManager.TYPE_WIFI) && !this.settings.mobileBookDownload) {
            PackageManager pm = this.getPackageManager();
            ComponentName cn = new ComponentName(this.getApplicationContext(), NetworkChangeReceiver.class);
            // The receiver is enabled with DONT_KILL_APP, so it wakes the service when the
            // connection changes.
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            // With no network at all, the receiver is enabled but no wait-for-Wi-Fi broadcast is
            // sent.
            if (netInfo != null) {
                DownloadUtils.sendWaitForWifiBroadcast(this);
            }
            return false;
        } else if (!netInfo.isAvailable()) {
            throw new ImportException("Network not available");
        } else {
            return true;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A first start has no extra and counts as attempt 0.
        int attemptNum = intent.getIntExtra("attemptNum", 0);
        BookDatabase db = BookDatabase.getInstance(this);

        this.settings = AppPreferences.getInstance(this);
        int downloadFailed = 0;
        int errorOccurred = 0;
        // A stored next-download time later than now means a retry is already posted, so this run
        // will not post another.
        boolean delayedRetryScheduled = db.getNextDownloadTs() > System.currentTimeMillis();
        List<ImportRecord> appendTasks = db.getPendingImports();
        DownloadStorage storage = null;
        FileOutputStream os = null;

        for (ImportRecord currentTask : appendTasks) {
            DownloadItemHandler itemHandler = new DownloadItemHandler(currentTask, this);
            itemHandler.removeDeleted();
            boolean appendToLocalFile = false;
            switch (currentTask.getSource()) {
                case DROPBOX:
                    storage = new DropboxProvider(this);
                    break;
                default:
                    storage = null;
            }

            try {
                // Builds the storage's client from the record's token; prepareFile and openWriter
                // depend on it.
                storage.exists(currentTask.getSourceAuthToken());
                ImportItem[] remoteImportItems = currentTask.getImportItems();
                int itemCount = remoteImportItems.length;

                for (int itemIndex = 0; itemIndex < itemCount; ++itemIndex) {
                    ImportItem item = remoteImportItems[itemIndex];
                    // A task that is not ACTIVE stops the item loop, including after an earlier
                    // item broke out of its copy.
                    if (currentTask.getState() != ImportState.ACTIVE) {
                        break;
                    }

                    if (!this.isNetworkAllowed()) {
                        // Returning here ends the run: later records are skipped and no retry is
                        // posted.
                        return;
                    }

                    // Swaps the source folder prefix for the target folder: source /books/a, item
                    // /books/a/cd1/01.mp3 and target /local/a give /local/a/cd1/01.mp3.
                    String currentFilePath = currentTask.getTargetPath() + item.getFilePath().substring(currentTask.getSourcePath().length());
                    File currentFile = new File(currentFilePath);
                    if (!currentFile.getParentFile().exists()) {
                        currentFile.getParentFile().mkdirs();
                    }

                    long currentPosition = 0L;
                    if (currentFile.exists()) {
                        currentPosition = currentFile.length();
                    }

                    // A local file already as long as the expected size counts as done without
                    // contacting Dropbox, and only its progress is saved.
                    if (currentPosition != item.getFileSize()) {
                        if (!storage.prepareFile(item.getFilePath(), item.getFileSize(), item.getRevision())) {
                            // A deleted file or missing revision fails the whole task, and its
                            // remaining items are skipped.
                            currentTask.setState(ImportState.FAILED);
                            db.saveProgress(currentTask, null);
                            itemHandler.removeDeleted();
                            DownloadUtils.sendQueueBroadcast(this);
                            break;
                        } else {
                            DownloadWriter writer = storage.openWriter(item.getFilePath(), item.getRevision());
                            // flush opens the remote stream, which allocate and write need.
                            writer.flush();
                            // Resumes only when a partial file exists and the stream skipped to
                            // its length; short-circuiting means nothing is skipped for an empty
                            // file. Otherwise the download restarts from zero and the file is
                            // truncated.
                            appendToLocalFile = currentPosition > 0L && writer.allocate(currentPosition);
                            if (!appendToLocalFile) {
                                currentPosition = 0L;
                            }

                            item.setBytesDownloaded(currentPosition);

                            try {
                                os = new FileOutputStream(currentFile, appendToLocalFile);
                            } catch (FileNotFoundException e) {
                                writer.close();
                                throw new DownloadException(e.getMessage(), e);
                            }

                            long bytesDownloaded = currentPosition;
                            long lastSaveDownloaded = currentPosition;

                            try {
                                itemHandler.showNotification();

                                int bytesRead;
                                // Repeats until write returns -1 at the end of the remote file.
                                do {
                                    bytesRead = writer.write(this.buffer);
                                    if (bytesRead > 0) {
                                        os.write(this.buffer, 0, bytesRead);
                                        bytesDownloaded += bytesRead;
                                        item.setBytesDownloaded(bytesDownloaded);
                                        // Any received data resets the attempt count, so a later
                                        // failure in this run backs off from 2000 ms again.
                                        attemptNum = 0;
                                    }

                                    // Save progress after every megabyte.
                                    if (bytesDownloaded - lastSaveDownloaded >= 1048576L) {
                                        // With full 4096-byte reads this happens every 256 reads
                                        // (256 times 4096 is 1048576).
                                        db.saveProgress(currentTask, item);
                                        lastSaveDownloaded = bytesDownloaded;
                                        DownloadUtils.sendQueueBroadcast(this);
                                        itemHandler.showNotification();
                                        if (!this.isNetworkAllowed()) {
                                            // Both streams are closed before leaving, so the bytes
                                            // already written stay on disk and the next run
                                            // resumes from the file length.
                                            os.close();
                                            writer.close();
                                            return;
                                        }

                                        if (currentTask.getState() != ImportState.ACTIVE) {
                                            // Leaving the copy loop early still closes both
                                            // streams and saves progress below; the state check in
                                            // the item loop then stops the task.
                                            break;
                                        }
                                    }
                                } while (bytesRead >= 0);

                                os.close();
                                writer.close();
                            } catch (IOException | DownloadException e) {
                                // A failed read or write closes the remote stream and ends in the
                                // backoff retry below, which closes the local file.
                                writer.close();
                                throw new DownloadException(e.getMessage(), e);
                            }

                            // Saved after each copied item, even one cut short by a state change.
                            item.setBytesDownloaded(bytesDownloaded);
                            db.saveProgress(currentTask, item);
                            DownloadUtils.sendQueueBroadcast(this);
                            itemHandler.showNotification();
                        }
                    } else {
                        item.setBytesDownloaded(currentPosition);
                        db.saveProgress(currentTask, item);
                    }
                }

                if (currentTask.completeIfFinished()) {
                    db.saveImportRecord(currentTask);
                }

                itemHandler.removeDeleted();
                if (currentTask.getState() == ImportState.COMPLETED) {
                    // A COMPLETED import becomes a library book: its new book id and LIBRARY state
                    // are saved, then library and queue listeners are notified.
                    int newBookId = itemHandler.saveBook();
                    currentTask.setState(ImportState.LIBRARY);
                    currentTask.setBookId(Integer.valueOf(newBookId));
                    db.saveImportRecord(currentTask);
                    DownloadUtils.sendLibraryBroadcast(this);
                    DownloadUtils.sendQueueBroadcast(this);
                }

                itemHandler.showNotification();
            } catch (DownloadException e) {
                // Closes the most recently opened local file, if any; the loop then moves on to
                // the next record.
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ignored) {
                    }
                }
                // Marks a download failure for the backoff retry; later records are still tried.
                downloadFailed = 1;
            } catch (ImportException e) {
                // Raised by isNetworkAllowed when the active network is unavailable; leads to a
                // fixed 60000 ms retry unless a download also failed.
                errorOccurred = 1;
                continue;
            }
        }

        if (!delayedRetryScheduled) {
            long nextAttempt = 0L;
            // A download failure takes precedence, so backoff wins over the fixed delay.
            if (downloadFailed != 0) {
                nextAttempt = retryDelayMillis(attemptNum);
            } else if (errorOccurred != 0) {
                nextAttempt = 60000;
            }

            if (nextAttempt > 0L) {

                // Storing the time lets runs started before it find delayedRetryScheduled true and
                // post nothing.
                db.setNextDownloadTs(System.currentTimeMillis() + nextAttempt);
                // Posted on the main looper rather than this worker thread; the runnable passes
                // attemptNum, possibly reset to 0, and startWithAttempt adds one.
                new Handler(Looper.getMainLooper()).postDelayed(new DownloadRetryRunnable(this, attemptNum), nextAttempt);
            }
        }
    }
}
