/*
 * Handles one download request at a time on the IntentService worker thread. Every broadcast is
 * built by createBroadcast from the request, so receivers match replies by FROM_URI and TO_PATH.
 * DOWNLOADED also passes the AUTOPLAY flag and the PendingIntent through. The connection is closed
 * in every outcome. The target file is deleted on failure only once this request has opened it for
 * writing.
 */
package com.quatelin.offline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH and reports to AudioCacheService's FileDownloaderReceiver:
 * DOWNLOADING, PROGRESS as the bytes come, then DOWNLOADED or ERROR. An error status, a content
 * type from UNACCEPTABLE_MIME_TYPES or an I/O failure ends in ERROR with no partial file left.
 */
public class FileDownloader extends IntentService {

    /**
     * Set in onCreate because the service's Context is not attached yet in the constructor.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // DOWNLOADING is sent before the URL is parsed or any connection is made.
        broadcastManager.sendBroadcast(createBroadcast(
                "com.quatelin.offline.FileDownloader.broadcast.DOWNLOADING", intent));
        String fromUri = intent.getStringExtra("com.quatelin.offline.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.quatelin.offline.extra.TO_PATH"));
        HttpURLConnection connection = null;
        boolean fileOpened = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept",
                    intent.getStringExtra("com.quatelin.offline.extra.ACCEPT_HEADER"));
            // getResponseCode sends the request and reads the status line. Codes of 400 and above,
            // client and server errors, fail the download; lower codes go on.
            int responseCode = connection.getResponseCode();
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException(responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                    "com.quatelin.offline.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ';' is compared, trimmed and lower-cased: "Text/HTML;
            // charset=UTF-8" becomes "text/html". List entries must be lower case to match. A
            // missing header or a missing list skips the check.
            if (contentType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(
                    contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
            }
            // getContentLength is -1 when the length is unknown or does not fit an int, and
            // receivers then get TOTAL_BYTES -1.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            InputStream in = connection.getInputStream();
            // FileOutputStream truncates any existing file, so fileOpened is set right after it.
            // An error before this point leaves an earlier file at TO_PATH alone; an error after
            // it deletes the partial file.
            OutputStream out = new FileOutputStream(file);
            fileOpened = true;
            try {
                byte[] buffer = new byte[8192];
                // One PROGRESS broadcast is sent per read, each read at most 8192 bytes. A
                // 20000-byte body read in full chunks reports 8192, 16384, then 20000.
                for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                    progressBytes += read;
                    Intent progressIntent = createBroadcast(
                            "com.quatelin.offline.FileDownloader.broadcast.PROGRESS", intent);
                    progressIntent.putExtra("com.quatelin.offline.extra.PROGRESS_BYTES", progressBytes);
                    progressIntent.putExtra("com.quatelin.offline.extra.TOTAL_BYTES", totalBytes);
                    broadcastManager.sendBroadcast(progressIntent);
                }
            }
            finally {
                // The streams are closed before DOWNLOADED is sent. A close failure goes to the
                // catch just like a read failure.
                out.close();
                in.close();
            }
            Intent downloadedIntent = createBroadcast(
                    "com.quatelin.offline.FileDownloader.broadcast.DOWNLOADED", intent);
            downloadedIntent.putExtra("com.quatelin.offline.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.quatelin.offline.extra.AUTOPLAY", false));
            // Passed through unchanged, and it may be null.
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.quatelin.offline.extra.AUTOPLAY_INTENT");
            downloadedIntent.putExtra("com.quatelin.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
        catch (IOException e) {
            if (fileOpened) {
                file.delete();
            }
            Intent errorIntent = createBroadcast(
                    "com.quatelin.offline.FileDownloader.broadcast.ERROR", intent);
            // toString gives the exception class and message, for example "java.io.IOException:
            // 404 Not Found: " followed by the URL.
            errorIntent.putExtra("com.quatelin.offline.extra.ERROR_MESSAGE", e.toString());
            broadcastManager.sendBroadcast(errorIntent);
        }
        finally {
            if (connection != null) {
                // disconnect runs after both success and failure.
                connection.disconnect();
            }
        }
    }

    /**
     * Every broadcast carries CATEGORY_DEFAULT, FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
     */
    private Intent createBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatelin.offline.extra.FROM_URI",
                request.getStringExtra("com.quatelin.offline.extra.FROM_URI"));
        intent.putExtra("com.quatelin.offline.extra.TO_PATH",
                request.getStringExtra("com.quatelin.offline.extra.TO_PATH"));
        intent.putExtra("com.quatelin.offline.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.quatelin.offline.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }
}
