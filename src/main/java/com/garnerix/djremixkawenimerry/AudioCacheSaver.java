/*
 * Saves a registered cache map on the IntentService worker thread. onStartCommand first promotes
 * the service to the foreground, then the base class queues the intent, and onHandleIntent finds
 * the map by file name, writes it and reports the result as a local broadcast.
 * startWorkInForeground is shared with AudioCacheUpdater, which passes its own id and icon.
 * onDestroy sets the cancelled flag that the worker checks just before writing.
 */
package com.garnerix.djremixkawenimerry;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * directory, then broadcasts SAVED, CANCELLED or ERROR with the same FILENAME.
 *
 * The service is started with startForegroundService, so every start goes into the foreground at
 * once; the notification goes away when the service stops.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Differs from the download notification's id, so stopping this service does not remove the
     * download notification.
     */
    static final int NOTIFICATION_ID = 0xCA5E;

    /** Set when the service is stopped before a save is written. */
    private volatile boolean cancelled;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Called on every start, before the intent goes to the base class, because a service
        // started through startForegroundService must call startForeground soon after.
        startWorkInForeground(this, NOTIFICATION_ID, android.R.drawable.ic_menu_save);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Puts a service started with startForegroundService into the foreground, with a notification
     * on the audio cache's channel.
     */
    static void startWorkInForeground(Service service, int notificationId, int icon)
    {
        // Built on the application context with channel id "audio_cache". setOnlyAlertOnce keeps a
        // repeated startForeground with the same id from alerting again.
        Notification notification = new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(icon)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        // One id per service means a new start replaces its notification rather than adding
        // another.
        service.startForeground(notificationId, notification);
    }

    @Override
    public void onDestroy()
    {
        // volatile because the main thread writes it while the worker thread reads it.
        cancelled = true;
        super.onDestroy();
    }

    /**
     * A name with no registered map gives ERROR, as does a failed write.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        String fileName = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.FILENAME");
        // The map must already be registered with AudioCacheService; this service never reads one
        // from disk.
        AudioCacheMap map = AudioCacheService.findCache(fileName);

        if (map == null)
        {
            broadcast("com.garnerix.djremixkawenimerry.AudioCacheSaver.broadcast.ERROR", fileName);
            return;
        }

        // Checked once before writing; a stop during the write does not interrupt it.
        if (cancelled)
        {
            broadcast("com.garnerix.djremixkawenimerry.AudioCacheSaver.broadcast.CANCELLED", fileName);
            return;
        }

        try
        {
            // The file's content is replaced with the map's current entries.
            map.write(this, fileName);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            broadcast("com.garnerix.djremixkawenimerry.AudioCacheSaver.broadcast.ERROR", fileName);
            return;
        }

        broadcast("com.garnerix.djremixkawenimerry.AudioCacheSaver.broadcast.SAVED", fileName);
    }

    private void broadcast(String action, String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(action);
        // Receivers must list CATEGORY_DEFAULT in their filters to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnerix.djremixkawenimerry.extra.FILENAME", fileName);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
