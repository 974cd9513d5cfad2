/*
 * Downloads one URI to a file for each queued intent and reports status through app-local
 * broadcasts. onHandleIntent reads and checks the extras, then calls downloadFile, which resolves
 * the target file, tries to hold a Wi-Fi lock, broadcasts DOWNLOADING and hands the transfer to
 * Downloader.download together with a ProgressBroadcaster that posts PROGRESS broadcasts.
 * Cancellation comes in through onStartCommand or onDestroy on the main thread. These set volatile
 * flags that the worker thread reads after the transfer and that the progress callback reads while
 * it runs. The fromUri and timestamp fields hold the request being handled, so that cancel intents
 * can be matched against it.
 */
package com.soltevo.moha_lasquale;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    // intent actions
    public static final String ACTION_CANCEL_DOWNLOAD = "com.soltevo.moha_lasquale.FileDownloader.action" + ".CANCEL";

    // broadcast intent actions
    public static final String BROADCAST_DOWNLOADED = "com.soltevo.moha_lasquale.FileDownloader.broadcast" + ".DOWNLOADED";
    /**
     * Every broadcast carries the extras of the request intent, so receivers can tell which
     * request it belongs to.
     */
    public static final String BROADCAST_DOWNLOADING = "com.soltevo.moha_lasquale.FileDownloader.broadcast" + ".DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.soltevo.moha_lasquale.FileDownloader.broadcast" + ".PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.soltevo.moha_lasquale.FileDownloader.broadcast" + ".CANCELLED";
    public static final String BROADCAST_ERROR = "com.soltevo.moha_lasquale.FileDownloader.broadcast" + ".ERROR";

    // intent extra parameters
    public static final String EXTRA_FROM_URI = "com.soltevo.moha_lasquale.extra.FROM_URI";
    public static final String EXTRA_ERROR_MESSAGE = "com.soltevo.moha_lasquale.extra.ERROR_MESSAGE";
    public static final String EXTRA_TO_PATH = "com.soltevo.moha_lasquale.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.soltevo.moha_lasquale.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.soltevo.moha_lasquale.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.soltevo.moha_lasquale.extra.OVERWRITE";
    /**
     * The progress and total byte counts are set only on PROGRESS broadcasts.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.soltevo.moha_lasquale.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.soltevo.moha_lasquale.extra.TOTAL_BYTES";
    /**
     * Read from both download and cancel intents; 0 means absent and turns off the age check in
     * onStartCommand.
     */
    public static final String EXTRA_TIMESTAMP = "com.soltevo.moha_lasquale.extra.TIMESTAMP";

    /**
     * Replaced for each download and stored before the transfer starts, so the main-thread cancel
     * paths can flag the listener that is currently running.
     */
    volatile ProgressBroadcaster progressListener;

    /**
     * Set in onCreate, before any intent is handled; every broadcast method depends on it.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread and read on the worker thread after downloadFile returns, hence
     * volatile.
     */
    private volatile boolean cancelled;

    /**
     * URI of the request being handled; a cancel intent must match it unless the cancel carries no
     * URI.
     */
    private volatile String fromUri;

    private volatile long timestamp;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Returns the written file, or an existing one left in place, or null for missing arguments or
     * an IOException, which has already been broadcast as ERROR. If no file name can be guessed,
     * it throws IllegalArgumentException, which it does not catch.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent)
    {
        if (fromUri == null || toPath == null)
        {
            return null;
        }

        File toFile = new File(toPath);

        // A directory target gets a name guessed from the URI; for example, toPath "/sdcard/dl"
        // with a URI ending in "song.mp3" becomes "/sdcard/dl/song.mp3".
        if (toFile.isDirectory())
        {
            // try to determine the filename
            String filename = URLUtil.guessFileName(fromUri, null, null);

            if (filename == null)
            {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            else
            {
                toFile = new File(toFile, filename);
            }
        }

        // check if the file already exists
        if (!overwrite && toFile.exists())
        {
            // An existing file counts as success without a DOWNLOADING broadcast, so
            // onHandleIntent goes straight to DOWNLOADED.
            return toFile;
        }

        // grab a wifi lock - if we are prohibited from grabbing it (for whatever reason), keep doing what we are doing!
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try
        {
            // reference counted needs to be set to false, to ensure we hold exactly one lock that can be cancelled with only one release call
            if (wifiLock != null)
            {
                wifiLock.setReferenceCounted(false);

                try
                {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e)
                {
                    e.printStackTrace();
                }
            }

            // The DOWNLOADING broadcast goes out before any bytes are fetched, with the same
            // absolute path that DOWNLOADED later reports.
            String toPathCanonical = toFile.getAbsolutePath();
            broadcastDownloading(fromUri, toPathCanonical, originalIntent);
            // The listener gets a copy of the request intent, so its PROGRESS broadcasts carry the
            // same extras.
            progressListener = new ProgressBroadcaster(fromUri, new Intent(originalIntent));
            // Blocks the worker thread until the transfer ends; onProgress is the listener's hook
            // for both reporting progress and asking to stop.
            Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return toFile;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // The exception message goes out as EXTRA_ERROR_MESSAGE and may be null.
            broadcastError(fromUri, e.getMessage(), originalIntent);
            return null;
        }
        finally
        {
            // release the wifi lock if we grabbed it
            if (wifiLock != null && wifiLock.isHeld())
            {
                wifiLock.release();
            }
        }
    }

    /**
     * Copies the extras with putExtras(Intent) rather than getExtras, then writes EXTRA_FROM_URI
     * afterwards so the given URI replaces any URI the intent carried.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent)
    {
        Intent bcIntent = new Intent();
        bcIntent.setAction(BROADCAST_CANCELLED);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
        {
            bcIntent.putExtras(originalIntent);
        }

        bcIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(bcIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPathCanonical, Intent originalIntent)
    {
        // success

        Intent bcIntent = new Intent();
        bcIntent.setAction(BROADCAST_DOWNLOADED);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
        {
            bcIntent.putExtras(originalIntent.getExtras());
        }

        // Written after the copied extras so these values override the request's own.
        bcIntent.putExtra(EXTRA_FROM_URI, fromUri);
        bcIntent.putExtra(EXTRA_TO_PATH, toPathCanonical);
        broadcastManager.sendBroadcast(bcIntent);
    }

    private void broadcastDownloading(String fromUri, String toPathCanonical, Intent originalIntent)
    {
        Intent bcIntent = new Intent();
        bcIntent.setAction(BROADCAST_DOWNLOADING);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
        {
            bcIntent.putExtras(originalIntent.getExtras());
        }

        bcIntent.putExtra(EXTRA_FROM_URI, fromUri);
        bcIntent.putExtra(EXTRA_TO_PATH, toPathCanonical);
        broadcastManager.sendBroadcast(bcIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent)
    {
        // an error occurred

        Intent bcIntent = new Intent();
        bcIntent.setAction(BROADCAST_ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
        {
            bcIntent.putExtras(originalIntent.getExtras());
        }

        bcIntent.putExtra(EXTRA_FROM_URI, fromUri);
        bcIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(bcIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // this will notify the downloader to bail as soon as it returns data
        cancelled = true;

        // Stopping the service flags the running listener too, so a transfer still in progress is
        // told to end at its next progress callback.
        if (progressListener != null)
        {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Cancel intents have already taken effect in onStartCommand; by the time one reaches the
        // queue there is nothing left to do.
        if (ACTION_CANCEL_DOWNLOAD.equals(intent.getAction()))
        {
            return;
        }

        // pull out parameters
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, overwrite defaults to true, so an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // do some basic checks
        if (fromUri == null || toPath == null)
        {
            // fromUri may be null in this error broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // start downloading!
        File outputFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancellation is checked first, so a cancelled request reports CANCELLED even if a file
        // was returned; a null file with no cancel has already produced ERROR.
        if (cancelled)
        {
            broadcastCancelled(fromUri, intent);
        }
        else if (outputFile != null)
        {
            broadcastDownloaded(fromUri, outputFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread while the worker may be mid-download, so a cancel takes effect
        // without waiting in the queue behind the download.
        if (intent != null)
        {
            String action = intent.getAction();

            if (action != null && action.equals(ACTION_CANCEL_DOWNLOAD))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Example: with a running timestamp of 2000, a cancel carrying 1500 is ignored,
                // while 2000, 2500 or 0 is accepted; if the download had no timestamp, any cancel
                // passes. A cancel with no URI matches whatever is running, and an empty URI never
                // matches.
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // if the requested timestamp is older than our current one, then don't allow it
                boolean acceptableTimestamp = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

                // cancel the download if a matching fromUri is supplied (or if no URI is supplied)
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && acceptableTimestamp))
                {
                    // this will notify the downloader to bail as soon as it returns data
                    cancelled = true;

                    if (progressListener != null)
                    {
                        progressListener.cancelled = true;
                    }

                    // Reports the running download's URI, not the cancel intent's, along with the
                    // cancel intent's extras.
                    broadcastCancelled(this.fromUri, intent);
                    // Ending the service leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }

        // The cancel intent is still queued by the superclass and is then skipped at the top of
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    // keeps track of download progress and notifies the UI accordingly
    private final class ProgressBroadcaster implements Downloader.ProgressCallback
    {
        /**
         * Set from the main thread while onProgress runs on the worker thread, hence volatile.
         */
        volatile boolean cancelled;
        /**
         * Stays 0 until setTotalBytes is called, and that 0 is what PROGRESS broadcasts report in
         * the meantime.
         */
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        ProgressBroadcaster(String fromUri, Intent originalIntent)
        {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Example: a 100 MB total gives a 5 MB interval, while a 10 MB total gives 512 KB, which
         * is raised to 2 MB; an unknown total of 0 also gives 2 MB.
         */
        @Override
        public final int getProgressIntervalBytes()
        {
            // try to broadcast the current status once every about 5% - but not less than every 2MB
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        /**
         * Returns true to ask the downloader to stop once cancelled; otherwise it broadcasts the
         * byte counts and returns false to continue.
         */
        @Override
        public final boolean onProgress(long progressBytes)
        {
            if (cancelled)
            {
                // end the downloader quickly
                return true;
            }

            Intent bcIntent = new Intent();
            bcIntent.setAction(BROADCAST_PROGRESS);
            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (originalIntent != null)
            {
                bcIntent.putExtras(originalIntent.getExtras());
            }

            bcIntent.putExtra(EXTRA_FROM_URI, fromUri);
            bcIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            bcIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(bcIntent);
            return false;
        }

        /**
         * The stored total sets the broadcast interval and the TOTAL_BYTES extra.
         */
        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }
    }
}
