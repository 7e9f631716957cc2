/*
 * Requests are handled one at a time on the IntentService worker thread, which is why the current
 * intent can sit in a field. Every broadcast, errors included, echoes the request's FROM_URI,
 * TO_PATH and AUDIO_CACHE_FILENAME, so receivers can tie it to a download. The steps run in order:
 * check whether the target exists, connect, check the status and content type, then stream into
 * the .part file with a progress broadcast per chunk. Finally the file is renamed into place and
 * DOWNLOADED is sent.
 */
package com.calsavo.mohdevesp;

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
import java.util.List;

/**
 * Downloads FROM_URI to TO_PATH and broadcasts DOWNLOADING, PROGRESS as bytes arrive, then
 * DOWNLOADED; or ERROR with ERROR_MESSAGE, leaving no file at TO_PATH. The bytes go to a
 * partial file first, which replaces TO_PATH only when complete.
 */
public class FileDownloader extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Set at the start of each request and read by broadcast; this works only because the
     * IntentService handles one intent at a time.
     */
    private Intent request;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        request = intent;
        String fromUri = intent.getStringExtra("com.calsavo.mohdevesp.extra.FROM_URI");
        File target = new File(intent.getStringExtra("com.calsavo.mohdevesp.extra.TO_PATH"));
        // An existing file is refused unless OVERWRITE is set. The check comes before DOWNLOADING,
        // so receivers see only ERROR in that case.
        if (target.exists() && !intent.getBooleanExtra("com.calsavo.mohdevesp.extra.OVERWRITE", false)) {
            broadcastError("File exists: " + target);
            return;
        }
        broadcast(new Intent("com.calsavo.mohdevesp.FileDownloader.broadcast.DOWNLOADING"));
        // Writing to a sibling .part file means TO_PATH never holds a half-written download.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.calsavo.mohdevesp.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Any code from 400 up counts as a failure; lower codes go on to be read as the body.
            if (code >= 400) {
                broadcastError("HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("com.calsavo.mohdevesp.extra.UNACCEPTABLE_MIME_TYPES");
            // The media type is compared without its parameters and in lower case, so "text/html;
            // charset=utf-8" becomes "text/html". List entries must be lower case to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcastError("Unacceptable content type: " + type);
                return;
            }
            // This is -1 when the server sends no length, and it is passed on in TOTAL_BYTES
            // unchanged.
            long total = connection.getContentLengthLong();
            long bytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // There is one PROGRESS broadcast per read of up to 8192 bytes, so a
                    // 20000-byte body gives at least three.
                    broadcast(new Intent("com.calsavo.mohdevesp.FileDownloader.broadcast.PROGRESS")
                            .putExtra("com.calsavo.mohdevesp.extra.PROGRESS_BYTES", bytes)
                            .putExtra("com.calsavo.mohdevesp.extra.TOTAL_BYTES", total));
                }
            }
            // renameTo reports failure by returning false rather than throwing, so the failure is
            // turned into an IOException here.
            if (!part.renameTo(target)) {
                throw new IOException("Unable to move " + part + " to " + target);
            }
            broadcast(new Intent("com.calsavo.mohdevesp.FileDownloader.broadcast.DOWNLOADED")
                    .putExtra("com.calsavo.mohdevesp.extra.AUTOPLAY", intent.getBooleanExtra("com.calsavo.mohdevesp.extra.AUTOPLAY", false))
                    .putExtra("com.calsavo.mohdevesp.extra.AUTOPLAY_INTENT", intent.<PendingIntent>getParcelableExtra("com.calsavo.mohdevesp.extra.AUTOPLAY_INTENT")));
        } catch (IOException | RuntimeException e) {
            broadcastError(String.valueOf(e));
        } finally {
            // After a successful rename no .part file remains, so this delete only has an effect
            // after a failure.
            part.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastError(String message) {
        broadcast(new Intent("com.calsavo.mohdevesp.FileDownloader.broadcast.ERROR")
                .putExtra("com.calsavo.mohdevesp.extra.ERROR_MESSAGE", message));
    }

    /**
     * Adds the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME, as given, and sends it locally.
     */
    private void broadcast(Intent broadcastIntent) {
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        for (String extra : new String[]{"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            broadcastIntent.putExtra("com.calsavo.mohdevesp.extra." + extra,
                    request.getStringExtra("com.calsavo.mohdevesp.extra." + extra));
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
