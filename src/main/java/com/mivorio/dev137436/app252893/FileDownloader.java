/*
 * Downloads one URL per queued intent to a file or directory and reports each stage as a
 * broadcast. onHandleIntent reads the extras and calls downloadFile, which holds a Wi-Fi lock,
 * opens the connection through HttpHelper and writes the file while a DownloadProgressListener
 * sends PROGRESS broadcasts. The stages are DOWNLOADING, then PROGRESS, then DOWNLOADED, ERROR or
 * CANCELLED. A cancel intent is handled in onStartCommand outside the worker queue. It sets the
 * shared volatile cancelled flags, which onProgress then hands back to its caller, and the current
 * fromUri is what cancel requests are matched against.
 */
package com.mivorio.dev137436.app252893;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * URL of the intent being handled. A cancel request arriving in onStartCommand reads it from
     * another thread, hence volatile.
     */
    private volatile String fromUri;
    /**
     * Set by a matching cancel request or by onDestroy. Once set, onHandleIntent sends a cancelled
     * broadcast instead of the downloaded one.
     */
    private volatile boolean cancelled;
    /**
     * Listener of the current download, exposed so a cancel request can flag the transfer already
     * running.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        fromUri = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.ACCEPT_HEADER");
        Collection<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev137436.app252893.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true. With false, an existing target file is returned without
        // making any request.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app252893.extra.OVERWRITE", true);

        // A missing source or target gives an error broadcast, and no download is attempted.
        if (fromUri == null || toPath == null)
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters));
        else {

            // When an IOException occurs, downloadFile sends its own error broadcast and returns
            // null, so nothing more is sent here.
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);

            if (cancelled)
                sendCancelledBroadcast(fromUri);
            else if (file != null) {
                // Autoplay is read only for a finished download and passed through unchanged to
                // receivers.
                boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app252893.extra.AUTOPLAY", false);
                sendDownloadedBroadcast(fromUri, file.getAbsolutePath(), autoPlay);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev137436.app252893.FileDownloader.action.CANCEL")) {
                String cancelFromUrl = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FROM_URI");
                // A cancel without a URL cancels whatever is running. One with a URL must equal
                // the current URL, and an empty URL matches nothing.
                if (cancelFromUrl == null || cancelFromUrl.length() > 0 && cancelFromUrl.equals(fromUri)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    sendCancelledBroadcast(fromUri);
                    // Stopping the service leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
                // A cancel intent is not queued: handled as a download it would have no target
                // and turn the cancelled entry into an error.
                return START_NOT_STICKY;
            }
        }

        // All other intents go to the IntentService queue and are handled one at a time on its
        // worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Destroying the service stops a running transfer through the same flags as an explicit
        // cancel.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if ((fromUri == null) || (toPath == null)) {
            return null;
        }

        // The target path may name a file or an existing directory.
        File file = new File(toPath);
        // For a directory target, a file name is guessed from the source URL; a null guess throws
        // instead of returning null.
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, fileName);
        }

        if (!overwrite && file.exists())
            return file;

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // A full Wi-Fi lock keeps the radio up for the length of the transfer.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");

        boolean success = false;

        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in the finally block frees the
                // lock however many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }

            String filePath = file.getAbsolutePath();
            // Receivers get the resolved absolute path, including any file name guessed from the
            // URL.
            sendDownloadingBroadcast(fromUri, filePath);

            // A new listener is made for each download. The field lets cancel requests reach it,
            // and the local copy is what the transfer uses.
            progressListener = new DownloadProgressListener(fromUri);
            DownloadProgressListener listener = progressListener;
            if (fromUri == null)
                throw new IllegalArgumentException("spec cannot be null");
            HttpURLConnection connection = HttpHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // A content type on the unacceptable list is raised as a FileNotFoundException, so
                // it ends up as an error broadcast carrying that message.
                if (unacceptableMimeTypes != null && HttpHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes))
                    throw new FileNotFoundException("Unacceptable content-type.");
                HttpHelper.downloadToFile(connection, file, listener);
            }

            success = true;
        } catch (IOException ex) {
            ex.printStackTrace();
            sendErrorBroadcast(fromUri, ex.getMessage());
        } finally {
            // The isHeld check covers the case where acquire threw and the lock was never taken.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return success ? file : null;
    }

    /**
     * Turns transfer callbacks into PROGRESS broadcasts and answers each one with the current
     * cancel flag.
     */
    private final class DownloadProgressListener implements HttpHelper.ProgressListener {
        private String fromUri;
        volatile boolean cancelled;
        /**
         * Running sum of the values given to addTotalBytes, sent as TOTAL_BYTES.
         */
        private long bytesDownloaded;

        DownloadProgressListener(String url) {
            fromUri = url;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Nothing is broadcast once cancelled. The returned true is what signals the caller to
            // stop.
            if (!cancelled)
                sendProgressBroadcast(fromUri, progressBytes, bytesDownloaded);
            return cancelled;
        }

        @Override
        public final void addTotalBytes(long bytes) {
            bytesDownloaded += bytes;
        }
    }

    /**
     * Each broadcast carries the DEFAULT category and the FROM_URI extra, so receivers can tie it
     * to a download.
     */
    private void sendErrorBroadcast(String fromUri, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev137436.app252893.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev137436.app252893.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev137436.app252893.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(broadcast);
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev137436.app252893.FileDownloader.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev137436.app252893.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev137436.app252893.extra.TO_PATH", toPath);
        sendBroadcast(broadcast);
    }

    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev137436.app252893.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev137436.app252893.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev137436.app252893.extra.PROGRESS_BYTES", progressBytes);
        broadcast.putExtra("com.mivorio.dev137436.app252893.extra.TOTAL_BYTES", totalBytes);
        sendBroadcast(broadcast);
    }

    private void sendCancelledBroadcast(String fromUri) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev137436.app252893.FileDownloader.broadcast.CANCELLED");
        broadcast.putExtra("com.mivorio.dev137436.app252893.extra.FROM_URI", fromUri);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, boolean autoPlay) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev137436.app252893.FileDownloader.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev137436.app252893.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev137436.app252893.extra.TO_PATH", toPath);
        broadcast.putExtra("com.mivorio.dev137436.app252893.extra.AUTOPLAY", autoPlay);
        sendBroadcast(broadcast);
    }
}
