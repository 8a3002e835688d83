/*
 * loadContactHead shows a cached bitmap at once, or sets the default head and records the view in
 * pending. requestLoading queues one read per id on a single worker thread. onLoaded, posted back
 * to the main looper, caches the result and fills every view still waiting for that id. The
 * loading set keeps an id from being read twice at once, and stop empties it so late results are
 * dropped.
 */
package com.welvelix.privatespace.contact;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.welvelix.privatespace.contact.model.ContactPhoto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the photos of private contacts in ImageViews. Photos are read on a worker thread and
 * cached by contact id (a contact without photo is cached as null); until a photo is there, and
 * when there is none, the view shows the default head. While paused (e.g. during a fling) no new
 * reads start.
 */
public class ContactHeadLoader {

    private final Context context;
    private final int defaultHeadResId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Long, Bitmap> cache = new HashMap<>();
    /**
     * Weak keys, so a view discarded by its list is not kept referenced here; each view maps to
     * the last id asked for it.
     */
    private final Map<ImageView, Long> pending = new WeakHashMap<>();
    /**
     * Ids with a read queued or running; an id is queued again only after its result arrives.
     */
    private final Set<Long> loading = new HashSet<>();
    private ExecutorService executor;
    private boolean paused;

    public ContactHeadLoader(Context context, int defaultHeadResId) {
        this.context = context.getApplicationContext();
        this.defaultHeadResId = defaultHeadResId;
    }

    public void loadContactHead(ImageView view, long contactId) {
        // A recycled view forgets the contact it showed before, so an older read cannot overwrite
        // it.
        pending.remove(view);
        // Ids of 0 or below are never read.
        if (contactId <= 0) {
            view.setImageResource(defaultHeadResId);
        } else if (cache.containsKey(contactId)) {
            show(view, cache.get(contactId));
        } else {
            view.setImageResource(defaultHeadResId);
            pending.put(view, contactId);
            if (!paused) {
                requestLoading();
            }
        }
    }

    private void show(ImageView view, Bitmap bitmap) {
        if (bitmap == null) {
            view.setImageResource(defaultHeadResId);
        } else {
            view.setImageBitmap(bitmap);
        }
    }

    private void requestLoading() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        // Iterates a copy of the pending ids; two views waiting for the same id share one read.
        for (final Long id : new ArrayList<>(pending.values())) {
            if (loading.add(id)) {
                executor.execute(() -> {
                    ContactPhoto photo = new ContactDataManager(context).getPhoto(id);
                    final Bitmap bitmap = photo != null && photo.hasPhoto() ? photo.getBitmap() : null;
                    mainHandler.post(() -> onLoaded(id, bitmap));
                });
            }
        }
    }

    private void onLoaded(long id, Bitmap bitmap) {
        // Results arriving after stop, which clears loading, are dropped.
        if (!loading.remove(id)) {
            return;
        }
        cache.put(id, bitmap);
        for (ImageView view : new ArrayList<>(pending.keySet())) {
            Long wanted = pending.get(view);
            // Unboxes the wanted id, so equal ids match whatever Long objects hold them.
            if (wanted != null && wanted == id) {
                pending.remove(view);
                show(view, bitmap);
            }
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        if (!pending.isEmpty()) {
            requestLoading();
        }
    }

    /** Forgets the cached photos, so changed photos are read again. */
    public void clear() {
        cache.clear();
    }

    public void clearCache() {
        clear();
    }

    /** Ends the worker and drops the pending views. */
    public void stop() {
        if (executor != null) {
            // A new executor is created on the next request after this.
            executor.shutdownNow();
            executor = null;
        }
        pending.clear();
        loading.clear();
    }

    public void release() {
        stop();
    }
}
