/*
 * Downloads provider image URLs into an app-private disk cache, with one file per URL named by a
 * hash, and binds them into ImageViews with Glide. bind shows whatever is already cached at once,
 * then queues obtain on a two-thread pool and posts a reload to the main thread only if the view
 * still belongs to that call. obtain serializes work per URL through 64 lock stripes, while all
 * cache directory checks and writes share the static DISK_LOCK across instances. A failed fetch
 * writes a ".missing" file holding the time before which that URL is not retried, and before each
 * write the oldest images are deleted to stay under BUDGET. close sets the closed flag that
 * background work checks, stops the pool and drops pending main-thread posts.
 */
package de.eldanex.auroratv;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

final class ProviderImages implements AutoCloseable {
    /**
     * 256 × 1024 × 1024 = 268,435,456 bytes, counting ".img" files only.
     */
    static final long BUDGET = 256L * 1024 * 1024;
    private static final Object DISK_LOCK = new Object();
    /**
     * Static, so the same URL maps to the same stripe in every instance; different URLs may share
     * a stripe and then simply wait for each other.
     */
    private static final Object[] FETCH_LOCKS = new Object[64];

    static {
        for (int index = 0; index < FETCH_LOCKS.length; index++) {
            FETCH_LOCKS[index] = new Object();
        }
    }

    private final Activity activity;
    private final Transport transport;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Two daemon threads with room for 120 queued tasks; further tasks are rejected, and bind
     * catches that.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(120), runnable -> {
        Thread thread = new Thread(runnable, "Aurora-provider-images");
        thread.setDaemon(true);
        return thread;
    });
    private final RequestScope requests = new RequestScope();
    private final File directory;
    final AtomicLong networkRequests = new AtomicLong();
    final AtomicLong diskHits = new AtomicLong();
    final AtomicLong failures = new AtomicLong();
    volatile String lastFailure = "";
    /**
     * Volatile because worker threads and main-thread callbacks read it after close sets it.
     */
    private volatile boolean closed;

    ProviderImages(Activity activity) {
        this(activity, url -> Playlist.fetchProvider(url, 8_388_608));
    }

    ProviderImages(Activity activity, Transport transport) {
        this.activity = activity;
        this.transport = transport;
        directory = new File(activity.getFilesDir(), "provider-images-v1");
    }

    /**
     * A snapshot only: a task can be queued right after it returns true.
     */
    boolean idle() {
        return worker.getActiveCount() == 0 && worker.getQueue().isEmpty();
    }

    /**
     * Depends only on the URL hash and does not check whether the file exists.
     */
    File file(String url) {
        return new File(directory, ChannelStore.seriesHash(url) + ".img");
    }

    /**
     * A zero-length file counts as not cached.
     */
    File stored(String url) {
        File file = file(url);
        return file.exists() && file.length() > 0 ? file : null;
    }

    /**
     * The URL is normalized first, and requests to two metadata API hosts are refused before any
     * lock is taken.
     */
    File obtain(String url, boolean allowNetwork) throws Exception {
        String safeUrl = Playlist.httpUrl(url);
        String host = URI.create(safeUrl).getHost();
        if ("api.themoviedb.org".equalsIgnoreCase(host) || "api.tvmaze.com".equalsIgnoreCase(host)) {
            throw new IOException("Externe Metadaten-API deaktiviert.");
        }
        // Masking clears the sign bit so the modulo is never negative: a hash of -5 becomes
        // 2,147,483,643, which gives stripe 59.
        synchronized (FETCH_LOCKS[(safeUrl.hashCode() & Integer.MAX_VALUE) % FETCH_LOCKS.length]) {
            return obtainLocked(safeUrl, allowNetwork);
        }
    }

    private File missing(String url) {
        return new File(directory, ChannelStore.seriesHash(url) + ".missing");
    }

    /**
     * A missing or unreadable marker means the URL is not paused.
     */
    private boolean paused(String url) {
        try (DataInputStream input = new DataInputStream(new FileInputStream(missing(url)))) {
            return input.readLong() > System.currentTimeMillis();
        } catch (Exception ignored) {
            return false;
        }
    }

    // Records when a failed URL may be fetched again.
    private void failed(String url, Exception error) {
        // Nothing is recorded during shutdown or after an interrupt, so cancelled fetches do not
        // block later retries.
        if (closed || Thread.currentThread().isInterrupted()) {
            return;
        }
        synchronized (DISK_LOCK) {
            try {
                if (!directory.exists() && !directory.mkdirs()) {
                    return;
                }
                AtomicFile atomic = new AtomicFile(missing(url));
                FileOutputStream writer = null;
                try {
                    writer = atomic.startWrite();
                    // An HTTP 404 pauses the URL for 86,400,000 ms (24 hours); any other failure
                    // pauses it for 15 minutes (900,000 ms).
                    long pause = error instanceof Playlist.SourceException
                            && ((Playlist.SourceException) error).safeReason.startsWith("HTTP 404:")
                            ? 86_400_000L : 15 * 60_000L;
                    new DataOutputStream(writer).writeLong(System.currentTimeMillis() + pause);
                    atomic.finishWrite(writer);
                } catch (Exception ignored) {
                    if (writer != null) {
                        atomic.failWrite(writer);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The cache check and the write each hold DISK_LOCK, but the download between them does not,
     * so other URLs can use the cache meanwhile. The offline and pause checks throw before the
     * try, so they never extend a pause.
     */
    private File obtainLocked(String url, boolean allowNetwork) throws Exception {
        synchronized (DISK_LOCK) {
            File stored = stored(url);
            if (stored != null) {
                diskHits.incrementAndGet();
                //noinspection ResultOfMethodCallIgnored
                stored.setLastModified(System.currentTimeMillis());
                return stored;
            }
        }
        if (!allowNetwork) {
            throw new IOException(AppText.text("ui.image_not_saved_yet"));
        }
        if (paused(url)) {
            throw new IOException("Bildabruf pausiert.");
        }
        networkRequests.incrementAndGet();
        try {
            byte[] bytes = transport.get(url);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Only the header is decoded to get the size; undecodable data gives non-positive
            // dimensions and is rejected, as is 10,000 × 8,000, which is 80 million pixels, over
            // the 64 million limit.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 16_000 || bounds.outHeight > 16_000
                    || (long) bounds.outWidth * bounds.outHeight > 64_000_000) {
                throw new IOException(AppText.text("ui.invalid_image"));
            }
            synchronized (DISK_LOCK) {
                if (closed || Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException();
                }
                // The file may have appeared while the download ran outside the disk lock; that
                // copy is reused.
                File newlySaved = stored(url);
                if (newlySaved != null) {
                    return newlySaved;
                }
                if (!directory.exists() && !directory.mkdirs()) {
                    throw new IOException(AppText.text("ui.image_storage_unavailable"));
                }
                // Requires room for the image plus 32 MiB to spare.
                if (StorageSpace.allocatable(activity, directory) < bytes.length + 32L * 1024 * 1024) {
                    throw new IOException("Zu wenig Bildspeicher.");
                }
                trim(bytes.length);
                AtomicFile atomic = new AtomicFile(file(url));
                FileOutputStream output = null;
                try {
                    output = atomic.startWrite();
                    output.write(bytes);
                    atomic.finishWrite(output);
                } catch (Exception error) {
                    if (output != null) {
                        atomic.failWrite(output);
                    }
                    throw error;
                }
                //noinspection ResultOfMethodCallIgnored
                missing(url).delete();
                return file(url);
            }
        } catch (Exception error) {
            // Every failure after the pause check, including an invalid image or low storage, sets
            // a new pause before the error is rethrown.
            failed(url, error);
            throw error;
        }
    }

    /**
     * Counts the incoming size plus all cached images and deletes the least recently modified
     * first until the total fits. For example, 255 MiB cached plus 2 MiB incoming gives 257 MiB,
     * so the oldest files go until it is at most 256 MiB. A failed delete does not reduce the
     * total.
     */
    private void trim(long incoming) {
        File[] files = directory.listFiles((parent, name) -> name.endsWith(".img"));
        if (files == null) {
            return;
        }
        long size = incoming;
        for (File file : files) {
            size += file.length();
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            if (size <= BUDGET) {
                return;
            }
            long length = file.length();
            //noinspection ResultOfMethodCallIgnored
            if (file.delete()) {
                size -= length;
            }
        }
    }

    void bind(ImageView target, String imageUrl, int widthPx, int heightPx) {
        bind(target, imageUrl, "", widthPx, heightPx);
    }

    void bind(ImageView target, String imageUrl, String thumbnailUrl, int widthPx, int heightPx) {
        // A fresh token in the view's tag lets the later callback tell whether this view has since
        // been bound to another image.
        Object token = new Object();
        target.setTag(token);
        Glide.with(activity).clear(target);
        target.setImageResource(R.drawable.app_icon);
        if (closed) {
            return;
        }
        String displayUrl = imageUrl == null ? "" : imageUrl;
        if (!displayUrl.isEmpty()) {
            // Glide loads the cached file for the main URL if there is one, and falls back to the
            // thumbnail's cached file on error.
            RequestBuilder<Drawable> request = Glide.with(activity).load(file(displayUrl))
                    .override(widthPx, heightPx)
                    .placeholder(R.drawable.app_icon)
                    .error(R.drawable.app_icon);
            if (thumbnailUrl != null && !thumbnailUrl.isEmpty()) {
                request = request.error(Glide.with(activity).load(file(thumbnailUrl))
                        .override(widthPx, heightPx).error(R.drawable.app_icon));
            }
            request.into(target);
        }
        // Queued even when imageUrl is empty, so a thumbnail alone can still be fetched.
        RequestScope scope = requests.child();
        try {
            worker.execute(() -> scope.run(() -> {
                File local = null;
                // The set removes a thumbnail equal to the main URL and keeps the order, so the
                // main image is tried first and the first success wins.
                for (String candidate : new LinkedHashSet<>(Arrays.asList(imageUrl, thumbnailUrl))) {
                    if (candidate == null || candidate.isEmpty()) {
                        continue;
                    }
                    try {
                        local = obtain(candidate, true);
                        break;
                    } catch (Exception error) {
                        failures.incrementAndGet();
                        // Keeps only the latest failure, overwriting earlier ones.
                        lastFailure = error instanceof Playlist.SourceException
                                ? ((Playlist.SourceException) error).safeReason
                                : error.getClass().getSimpleName();
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        }
                    }
                }
                File finalLocal = local;
                main.post(() -> {
                    // Drops the result if the view was rebound, the activity is gone, closing has
                    // begun, or no candidate succeeded.
                    if (closed || activity.isDestroyed() || target.getTag() != token || finalLocal == null) {
                        return;
                    }
                    Glide.with(activity).load(finalLocal).override(widthPx, heightPx)
                            .placeholder(R.drawable.app_icon).error(R.drawable.app_icon).into(target);
                });
            }));
        } catch (RejectedExecutionException ignored) {
            // A full queue or a stopped pool skips the download; the unused child scope is closed.
            scope.close();
        }
    }

    @Override
    public void close() {
        // The flag is set first so running tasks and posted callbacks bail out before the pool is
        // interrupted and pending posts are removed.
        closed = true;
        requests.close();
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }

    /**
     * Fetches raw bytes for a URL; the second constructor takes it so the download source can be
     * replaced.
     */
    interface Transport {
        byte[] get(String url) throws Exception;
    }
}
