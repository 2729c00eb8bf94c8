/*
 * Saves ticket PDFs by URL into a tickets folder of the app's files directory, one download at a
 * time on a single background thread, and tells the caller on the main thread when a file is in
 * place. getTicketFile maps a URL to its path, download checks that path and a shared set of URLs
 * in progress before queueing save, and removeDownloadedFiled empties the folder. The file on disk
 * and the pending set together decide whether a call starts a download.
 */
package com.landaza.generic.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.landaza.generic.interfaces.TicketDownloadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads each ticket PDF once into the app's storage.
 */
public class TicketDownloadManager {
    private static final String TICKET_DIR = "tickets";
    /**
     * One worker thread, so queued downloads run one after another in the order they were asked
     * for.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * URLs queued or downloading; an entry is removed on the main thread once its download ends,
     * whatever the outcome.
     */
    private static final Set<String> pending = new HashSet<>();

    /**
     * The file a ticket URL is saved to, whether or not it is downloaded yet.
     */
    public static File getTicketFile(Context context, String url) {
        // Named by the URL's hash in hex: a hash of 255 gives tickets/ff.pdf, and a negative hash
        // prints as eight hex digits because toHexString is unsigned.
        return new File(new File(context.getFilesDir(), TICKET_DIR), Integer.toHexString(url.hashCode()) + ".pdf");
    }

    /**
     * Calls done on the main thread once the ticket is saved; does nothing when it is already
     * saved or on its way.
     */
    public static void download(Context context, final String url, final TicketDownloadCallback callback) {
        final File file = getTicketFile(context, url);
        // A saved file ends the call before the set is touched; add returns false when the URL is
        // already pending, so a second call during a download returns without a callback.
        if (file.exists() || !pending.add(url)) {
            return;
        }
        // Built on the calling thread but bound to the main looper, so the result is handled on
        // the main thread.
        final Handler mainThread = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final boolean saved = save(url, file);
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // Removed before the callback, so after a failure the next download call
                        // for the same URL starts again.
                        pending.remove(url);
                        if (saved) {
                            callback.done();
                        }
                    }
                });
            }
        });
    }

    public static void removeDownloadedFiled(Activity activity) {
        // listFiles returns null when the folder was never created, which the check below skips.
        File[] files = new File(activity.getFilesDir(), TICKET_DIR).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static boolean save(String url, File file) {
        // Data goes to a .part file first, so an interrupted download never leaves a file at the
        // final path that download would take as already saved.
        File partial = new File(file.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Integer division keeps the class of the status: 200 and 206 pass, 304 or 404 give 3
            // or 4 and return false without writing anything.
            if (connection.getResponseCode() / 100 != 2) {
                return false;
            }
            // Creates the tickets folder on the first download.
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            // The file counts as saved only if the rename succeeds; a failed rename returns false
            // and leaves the .part file.
            return partial.renameTo(file);
        } catch (Exception e) {
            // Any failure, from the URL to the stream copy, is logged and turned into false.
            Log.i("TICKET", "Download failed: " + url + " " + e);
            // Removes the partly written data so the next attempt starts clean.
            partial.delete();
            return false;
        }
    }
}
