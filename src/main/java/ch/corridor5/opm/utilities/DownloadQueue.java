package ch.corridor5.opm.utilities;

import java.util.ArrayList;

/**
 * Queue of tile download requests.
 */
public class DownloadQueue {

    private ArrayList<CachedObject> queue = new ArrayList<CachedObject>();

    /** Maximum queue size. */
    public static final int MAX_SIZE = 30;

    /**
     * Add an object to the front of the queue
     * 
     * @param cachedObject Object to be added.
     */
    public void add(CachedObject cachedObject) {
        synchronized (this.queue) {
            // New requests go to the front, so get() serves the most recently added tile first.
            this.queue.add(0, cachedObject);
            Log.d(this, "QueueSize is " + this.queue.size());
        }
    }

    /**
     * Remove unnecessary objects from queue.
     */
    public void clean() {
        int counter = 0;
        int sizeBefore;
        synchronized (this.queue) {
            sizeBefore = this.queue.size();
            // The index only advances when nothing was removed, because a removal shifts the later
            // items down.
            while (counter < this.queue.size()) {
                if (this.queue.get(counter).isRecycled()) {
                    this.queue.remove(counter);
                } else {
                    counter++;
                }
            }
        }
        // The size read here, outside the lock, only feeds the log message.
        Log.d(this, "QueueSize after clean " + this.queue.size() + " was before " + sizeBefore);
    }

    /**
     * Get and remove the object from the front of the queue.
     * 
     * @return The object from the front of the queue, or null if the queue is empty.
     */
    public CachedObject get() {
        synchronized (this.queue) {
            CachedObject object;
            if (this.queue.size() > 0) {
                Log.d(this, "QueueSize is " + (this.queue.size() - 1));
                object = this.queue.remove(0);
            } else {
                object = null;
            }
            return object;
        }
    }

    public void clear() {
        synchronized (this.queue) {
            this.queue.clear();
        }
    }

    /**
     * Not synchronized, so the value can be outdated while other threads add or remove.
     */
    public int size() {
        return this.queue.size();
    }

}
