/*
 * Turns one finished import into a library book, and also handles its cleanup and its progress
 * notification. saveBook walks the import's target directory recursively and collects state in
 * instance fields. It sums media durations, keeps the largest image as the cover, and fills album
 * and artist first from MediaMetadataRetriever and then from the ID3v2 and ID3v1 tags of mp3
 * files. It then falls back to the directory name and an empty artist, and stores the book through
 * BookDatabase. saveBook releases the shared retriever after scanning, so a handler supports one
 * saveBook call. removeDeleted and showNotification act on the record's current ImportState.
 */
package com.beltabex.bookplayer.download.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;
import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.activity.bookDetails.BookDetailsActivity;
import com.beltabex.bookplayer.activity.download.DownloadActivity;
import com.beltabex.bookplayer.model.Book;
import com.beltabex.bookplayer.model.FileLister;
import com.beltabex.bookplayer.database.BookDatabase;
import com.beltabex.bookplayer.download.DownloadUtils;
import com.beltabex.bookplayer.download.ImportRecord;
import com.beltabex.bookplayer.download.ImportState;
import com.beltabex.bookplayer.drawing.ReaderDrawables;
import com.beltabex.bookplayer.util.AppPreferences;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class DownloadItemHandler {
    private final BookDatabase database;
    /**
     * One retriever is reused for every media file in the scan, each setDataSource replacing the
     * last; saveBook releases it when the scan ends.
     */
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    private final ImportRecord entry;
    /**
     * Running total in milliseconds, the unit of METADATA_KEY_DURATION, summed over every readable
     * media file in the tree.
     */
    private float duration;
    private String album, artist;
    Context context;
    /**
     * Captured once at construction, so the notification's total does not follow later changes to
     * the record's total size.
     */
    private long totalSize;
    private File coverFile;
    private final AppPreferences settings;

    public DownloadItemHandler(ImportRecord entry, Context context) {
        this.entry = entry;
        this.totalSize = entry.getTotalSize();
        this.context = context;
        database = BookDatabase.getInstance(this.context);
        settings = AppPreferences.getInstance(this.context);
        // Bitmaps are requested here because loadCover falls back to drawables.bitmaps when no
        // image was found.
        drawables = new ReaderDrawables(this.context, true);
    }

    public int saveBook() {
        String path = entry.getTargetPath();
        scanDirectory(path);
        // Release declares IOException on newer platform levels; the result is ignored either way.
        try { retriever.release(); } catch (IOException ignored) { }
        if (album == null || album.isEmpty()) {
            // Fallback name taken from the directory: for a path ending in "/My_Book_12" the text
            // between the last '/' and the last '_' is "My_Book". The last segment must contain an
            // '_', otherwise the end index lies before the start and substring throws.
            album = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('_'));
        }
        if (artist == null) {
            artist = "";
        }
        // Duration is truncated to whole milliseconds, and both sort-order arguments get the same
        // value from the smart-sorting preference.
        return database.saveBook(0, album, artist, path,
                (int) duration,
                settings.smartNameSorting ? Book.SortOrder.SMART.name() : Book.SortOrder.NAME.name(),
                settings.smartNameSorting ? Book.SortOrder.SMART.name() : Book.SortOrder.NAME.name(),
                coverFile != null ?
                        loadCover(coverFile.getAbsolutePath()) :
                        loadCover(null),
                "Active");
    }

    /**
     * With a path, shrinks the image so its height fits BookDetailsActivity.coverHeight scaled by
     * density. For example, height 100 at density 2 on a 400 px image gives 0.5, halving it, while
     * a 100 px image gives 2, which is capped at 1, so covers are never enlarged. Without a path,
     * it takes the first of the random stock covers.
     */
    private Bitmap loadCover(String imgPath) {
        Bitmap cover;
        if (imgPath != null) {
            Bitmap coverSrc = BitmapFactory.decodeFile(imgPath);
            Matrix matrix = new Matrix();
            float scale = BookDetailsActivity.coverHeight * drawables.density
                    / coverSrc.getHeight();
            if (scale > 1) {
                scale = 1.0f;
            }
            matrix.setScale(scale, scale);
            cover = Bitmap.createBitmap(coverSrc, 0, 0, coverSrc.getWidth(),
                    coverSrc.getHeight(), matrix, false);
        } else {
            cover = drawables.bitmaps.pickRandomCovers()[0];
        }
        return cover;
    }

    ReaderDrawables drawables;

    /**
     * Depth-first walk in the order File.list returns, an order the API does not define. So when
     * several media files carry tags, which one supplies album and artist depends on that order.
     */
    private void scanDirectory(String path) {
        File dir = new File(path);
        for (String entryName : dir.list()) {
            File entryFile = new File(path, entryName);
            String entryPath = entryFile.getAbsolutePath();
            if (entryFile.isDirectory()) {
                scanDirectory(entryPath);
            } else {
                String fileNameLower = entryName.toLowerCase(Locale.US);
                // Images are tested first, so a name matching both patterns counts as a cover
                // candidate and is never read as media.
                if (FileLister.IMAGE_PATTERN.matcher(fileNameLower).find()) {
                    // the largest image found is used as the cover
                    if (this.coverFile == null
                            || this.coverFile.length() < entryFile.length()) {
                        this.coverFile = entryFile;
                    }
                } else if (FileLister.MEDIA_PATTERN.matcher(fileNameLower).find()) {
                    // setDataSource throws a runtime exception on a file it cannot open (corrupt or
                    // unreadable), which then adds nothing.
                    try { retriever.setDataSource(entryPath); } catch (RuntimeException e) { continue; }
                    String durationStr = retriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (durationStr != null) {
                        // Files without a duration key add nothing to the total but can still
                        // supply tags below.
                        duration += Float.parseFloat(durationStr);
                    }
                    // Artist comes from the first file that yields a non-empty one. Album artist
                    // is tried only when the artist key is missing, not when it is an empty
                    // string.
                    if (this.artist == null || this.artist.isEmpty()) {
                        String artistName = retriever
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                        if (artistName == null) {
                            artistName = retriever
                                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
                        }
                        this.artist = artistName;
                    }
                    if (this.album == null || this.album.isEmpty()) {
                        this.album = retriever
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    }
                    // Tag parsing with mp3agic runs only for .mp3 names, and only while album or
                    // artist is still empty.
                    if ((this.album == null || this.album.isEmpty()
                            || this.artist == null || this.artist.isEmpty())
                            && fileNameLower.endsWith(".mp3")) {
                        try {
                            Mp3File file = new Mp3File(entryPath);
                            if (file.hasId3v2Tag()) {
                                ID3v2 tag = file.getId3v2Tag();
                                if (this.album == null || this.album.isEmpty()) {
                                    this.album = tag.getAlbum();
                                }
                                // An ID3v2 title stands in for the album when the album frame is
                                // empty. Artist then falls through artist, album artist, composer
                                // and original artist in turn.
                                if (this.album == null || this.album.isEmpty()) {
                                    this.album = tag.getTitle();
                                }
                                if (this.artist == null || this.artist.isEmpty()) {
                                    this.artist = tag.getArtist();
                                }
                                if (this.artist == null || this.artist.isEmpty()) {
                                    this.artist = tag.getAlbumArtist();
                                }
                                if (this.artist == null || this.artist.isEmpty()) {
                                    this.artist = tag.getComposer();
                                }
                                if (this.artist == null || this.artist.isEmpty()) {
                                    this.artist = tag.getOriginalArtist();
                                }
                            }
                            // ID3v1 is consulted only for fields still empty after ID3v2.
                            if ((this.album == null || this.album.isEmpty()
                                    || this.artist == null || this.artist.isEmpty())
                                    && file.hasId3v1Tag()) {
                                ID3v1 tag = file.getId3v1Tag();
                                if (this.album == null || this.album.isEmpty()) {
                                    this.album = tag.getAlbum();
                                }
                                if (this.artist == null || this.artist.isEmpty()) {
                                    this.artist = tag.getArtist();
                                }
                            }
                        } catch (IOException | InvalidDataException | UnsupportedTagException e) {
                            // A parse failure only logs; whatever the retriever already supplied
                            // is kept.
                            Log.w("Media Tags", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * FAILED removes the downloaded files but keeps the import row. TO_BE_DELETED removes both the
     * files and the row.
     */
    public void removeDeleted() {
        ImportState state = entry.getState();
        if (state == ImportState.FAILED || state == ImportState.TO_BE_DELETED) {
            DownloadUtils.deletePath(entry.getTargetPath());
        }
        if (state == ImportState.TO_BE_DELETED) {
            database.deleteImport(entry.getImportId());
        }
    }

    /**
     * The notification id is the import id plus 100, so the cancel and notify calls for one record
     * address the same notification.
     */
    public void showNotification() {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (entry.getState() == ImportState.TO_BE_DELETED) {
            notificationManager.cancel(entry.getImportId() + 100);
        } else {
            // Sizes are rounded to the nearest MiB by adding half a MiB before dividing. For
            // example, 1,572,864 bytes plus 524,288 gives 2,097,152, which shows as 2M. Progress
            // is passed in KiB so that large byte counts fit in an int.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    context)
                    .setSmallIcon(R.drawable.ic_action_download_dark)
                    .setContentTitle(entry.getSourceFileName())
                    .setContentText(
                            String.format("%s  %dM/%dM", entry.getState()
                                            .getLabel(context),
                                    (entry.getTotalDownloaded() + 512 * 1024) / (1024 * 1024),
                                    (totalSize + 512 * 1024) / (1024 * 1024)))
                    .setProgress((int) (totalSize / 1024),
                            (int) (entry.getTotalDownloaded() / 1024), false)
                    .setWhen(0);
            // The notification stays after being tapped; it goes away when showNotification runs
            // with TO_BE_DELETED.
            builder.setAutoCancel(false);
            builder.setContentIntent(createPendingIntent());
            notificationManager.notify(entry.getImportId() + 100,
                    builder.build());
        }
    }

    private PendingIntent createPendingIntent() {
        Intent resultIntent = new Intent(context, DownloadActivity.class);
        resultIntent.putExtra("selected_navigation_item", 1);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(DownloadActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every download notification share one
        // PendingIntent, whose extras are updated in place. The built back stack puts
        // DownloadActivity's declared parents under it.
        return stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
