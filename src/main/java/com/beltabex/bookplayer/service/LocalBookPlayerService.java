/*
 * Android service that owns a LocalPlayer, so playback can outlive the activity. Binding also
 * starts the service and drops its foreground notification. showNotification moves it into the
 * foreground with a custom notification whose play/pause and rewind buttons send start intents
 * back to this service. onStartCommand reads those intents and drives the player. onCreate creates
 * the player, and the notification and command code dereference it, so they depend on onCreate
 * having run first.
 */
package com.beltabex.bookplayer.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.RemoteViews;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.activity.main.BookPlayerActivity;
import com.beltabex.bookplayer.model.Book;
import com.beltabex.bookplayer.playback.PlaybackController;
import com.beltabex.bookplayer.util.AppPreferences;

import java.io.IOException;

public class LocalBookPlayerService extends Service {
    public static int NOTIFICATION_ID = 1;
    private final IBinder binder = new LocalBinder();
    public LocalPlayer player;
    /**
     * True only between showNotification and hideNotification, so stopForeground is called once
     * per foreground period.
     */
    public boolean isForeground;
    /**
     * Filled in by PlayerServiceConnection with the activity's handler when a client connects;
     * null before that.
     */
    public Handler handler;
    /**
     * Replaced with a fresh RemoteViews on every buildNotification call.
     */
    RemoteViews notificationViews;

    /**
     * Every override here only calls super, so behaviour is that of PlaybackController; as an
     * inner class it is tied to this service instance.
     */
    public class LocalPlayer extends PlaybackController {
        public LocalPlayer(Context context) {
            super(context);
        }


        @Override
        public void seekBy(int msec) throws IOException {
            super.seekBy(msec);
        }

        @Override
        public Book getBook() {
            return super.getBook();
        }

        @Override
        public void pause() {
            super.pause();
        }

        @Override
        public void releasePlayers() {
            super.releasePlayers();
        }

        @Override
        public void setBook(Book book) {
            super.setBook(book);
        }

        @Override
        public void playAt(int msec) throws IOException {
            super.playAt(msec);
        }
    }

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only classes in this package, such as PlayerServiceConnection, can
         * reach the service through the binder.
         */
        LocalBookPlayerService getService() {
            return LocalBookPlayerService.this;
        }
    }

    public Notification buildNotification(boolean playing) {
        notificationViews = new RemoteViews(getPackageName(), R.layout.abp_notification);

        notificationViews.setImageViewBitmap(R.id.notification_bookCover, player.getBook().getCover());

        // The icon shows the action a tap will perform: pause while playing, play while paused.
        notificationViews.setImageViewResource(R.id.notification_pp, playing ? R.drawable.av_pause_dark : R.drawable.av_play_dark);
        notificationViews.setTextViewText(R.id.notification_book_title, player.book == null ? "" : player.book.title);
        notificationViews.setTextViewText(R.id.notification_book_author, player.book == null ? "" : player.book.author);

        Intent playIntent = new Intent(this, LocalBookPlayerService.class);
        playIntent.putExtra("com.beltabex.bookplayer.button", 0);
        // The two button intents differ only in their extras, which PendingIntent matching
        // ignores. The distinct request codes 0 and -1 keep them as two PendingIntents, so
        // FLAG_UPDATE_CURRENT does not overwrite one button's extra with the other's.
        PendingIntent playPendingIntent = PendingIntent.getService(this, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViews.setOnClickPendingIntent(R.id.notification_pp, playPendingIntent);

        Intent rewindIntent = new Intent(this, LocalBookPlayerService.class);
        rewindIntent.putExtra("com.beltabex.bookplayer.button", -1);
        PendingIntent rewindPendingIntent = PendingIntent.getService(this, -1, rewindIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViews.setOnClickPendingIntent(R.id.notification_rewind, rewindPendingIntent);


        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContent(notificationViews);

        Intent notificationIntent = new Intent(this, BookPlayerActivity.class);
        notificationIntent.putExtra("fromNotification", true);

        // Tapping the notification opens BookPlayerActivity with its declared parent stack behind
        // it, flagged with fromNotification=true.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(BookPlayerActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);

        return builder.build();
    }

    void hideNotification() {
        if (isForeground) {
            isForeground = false;
            stopForeground(true);
        }
    }

    public void showNotification() {
        isForeground = true;
        // The play/pause icon is chosen from the player's playing flag at the moment this is
        // called.
        startForeground(NOTIFICATION_ID, buildNotification(player.playing));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Starting itself keeps the service running as a started service after the last client
        // unbinds; a purely bound service would be destroyed at that point.
        startService(new Intent(this, LocalBookPlayerService.class));

        // A client is now attached, so the foreground notification is not needed while it stays
        // bound.
        hideNotification();

        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new LocalPlayer(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // As on a permanent focus loss: playback stops and both media players are freed.
        player.pause();
        player.releasePlayers();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppPreferences appPrefs = AppPreferences.getInstance(this);
        // Notification buttons: 0 toggles playback, -1 rewinds
        if (intent != null && intent.hasExtra("com.beltabex.bookplayer.button")) {
            // A missing value reads as -2, which matches neither case, so any other value is
            // ignored.
            switch (intent.getIntExtra("com.beltabex.bookplayer.button", -2)) {
                case 0:
                    try {
                        // Exceptions from either button are logged and swallowed, so a failed
                        // toggle or seek does not end the service.
                        player.toggle(-2000);
                    } catch (Exception e) {
                        Log.e("LocalBookPlayerService", e.toString());
                    }
                    break;
                case -1:
                    try {
                        // Rewinds by the preference in milliseconds, e.g. deltaRewindSec 30 gives
                        // seekBy(-30000).
                        player.seekBy(-1000 * appPrefs.deltaRewindSec);
                    } catch (Exception e) {
                        Log.e("LocalBookPlayerService", e.toString());
                    }
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
