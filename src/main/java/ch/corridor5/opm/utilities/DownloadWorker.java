/*
 * Runs a set of threads, started in the constructor, that all execute run() on this one instance
 * and share a single DownloadQueue. Each thread takes the newest CachedObject from the queue and
 * downloads its tile through the panel's map configuration. It stores the bitmap in the object and
 * asks the panel to redraw. addToQueue pushes to the queue front and wakes one thread; a thread
 * that finds the queue empty waits on this object. The main activity's progress bar is recomputed
 * after each enqueue, clear and download. close() raises the terminate flag and wakes all threads
 * so they leave their loops.
 */
package ch.corridor5.opm.utilities;

import android.graphics.Bitmap;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.view.controls.MapViewable;
import ch.corridor5.opm.view.controls.SimpleMapPanel;

import java.util.ArrayList;

/**
 * Asynchronous tile download with synchronization to the graphical GUI.
 */
public class DownloadWorker implements Runnable {

    /** Number of threads which had been closed. */
    private int endedThreads = 0;

    /** Number of threads running. */
    private int runningThreads = 0;
    /** Map panel the downloaded tiles are drawn on. */
    private MapViewable mapPanel = null;
    /** Download queue. */
    private DownloadQueue downloadQueue = null;
    /** Max queue size is used for progress bar calculation. */
    private double maxQueueSize = 16;
    /** If set, the threads are asked to terminate. */
    private boolean terminateSignal = false;
    /** Set when a tile was queued and no waiting thread may have seen it yet. */
    private boolean wakePending = false;
    /**
     * Filled by the constructor; close() only empties this list and does not join the threads.
     */
    private ArrayList<Thread> threadList = new ArrayList<Thread>();
    
    public DownloadWorker(int threadCount, MapViewable panel) {
        this.mapPanel = panel;
        this.downloadQueue = new DownloadQueue();
        for (int i = 0; i < threadCount; i++) {
            Thread thread = new Thread(this);
            thread.setName("DownloadWorker Thread #" + i);
            threadList.add(thread);
            thread.start();
        }
    }

    public void addToQueue(CachedObject cachedObject) {
        try {
            this.downloadQueue.add(cachedObject);
            // maxQueueSize only grows, starting at 16, and is the denominator of the progress
            // calculation in updateProgress.
            if (this.maxQueueSize < this.downloadQueue.size()) {
                this.maxQueueSize = this.downloadQueue.size();
            }
            updateProgress();
            wakeUp();
        } catch (Exception e) {
            Log.w(this, "Could not add object to queue:", e);
        }
    }

    public int getQueueSize() {
        return this.downloadQueue.size();
    }

    /**
     * Wakes a single waiting thread, or lets the next thread about to wait run again instead.
     */
    private void wakeUp() {
        synchronized (this) {
            // The flag covers a notify sent while no thread is waiting: the next thread that
            // reaches the wait in run() sees it and drains the queue again instead of sleeping.
            wakePending = true;
            notify();
        }
    }

    public void clear() {
        this.downloadQueue.clear();
        updateProgress();
    }

    public void close() {
        // Emptying the queue first makes busy threads see an empty queue; the terminate flag plus
        // notifyAll then ends both the drain loop and the wait.
        clear();
        terminateSignal = true;
        synchronized (this) {
            notifyAll();
        }
        clear();
        threadList.clear();
        mapPanel = null;
    }
    
    @Override
    public void run() {
        // The outer loop alternates between draining the queue and waiting for a wake-up, until
        // terminateSignal is set.
        do {
            runningThreads++;
            do {
                try {
                    CachedObject cachedObject = this.downloadQueue.get();
                    // An empty queue ends the drain loop, and the thread goes on to wait.
                    if (cachedObject == null) break;
                    Bitmap tileBmp = mapPanel.getMapConfig().downloadMapTile(cachedObject.getKey());
                    // The object may have been recycled while its tile was downloading; the fresh
                    // bitmap is then recycled instead of stored.
                    if (!cachedObject.isRecycled()) {
                        cachedObject.setObject(tileBmp, mapPanel.getMapConfig().getCurrentMap().getMapName(), true, true);
                        mapPanel.postInvalidate();
                    } else {
                        if (tileBmp != null) tileBmp.recycle();
                    }
                    // Drops queued objects that were recycled meanwhile, so their tiles are never
                    // downloaded.
                    this.downloadQueue.clean();
                } catch (Exception e) {
                    Log.i(this, "Worker thread exception: ", e);
                }
                updateProgress();
            } while (!terminateSignal);

            runningThreads--;
            try {
                if (!terminateSignal) 
                    synchronized (this) {
                        // A thread sleeps only when no wake-up arrived since the flag was last
                        // cleared. The flag is cleared either way, so one queued tile releases one
                        // wait.
                        if (!wakePending && !terminateSignal) wait();
                        wakePending = false;
                    }
            } catch (Exception e) {
            }
        } while (!terminateSignal);
        endedThreads++;
    }

    private void updateProgress() {
        if (OutdoorAtlasApp.getMainActivity() != null) {
            if (mapPanel instanceof SimpleMapPanel) {
                OutdoorAtlasApp.getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (downloadQueue.size() > 0) {
                            OutdoorAtlasApp.getMainActivity().setSupportProgressBarVisibility(true);
                            // Example: with maxQueueSize 16 and 4 tiles queued, 100/16*4 gives 25,
                            // and the next line scales it to 2500.
                            int progress = (int)Math.min(100, (100/maxQueueSize*downloadQueue.size()));
                            progress = progress * 100;
                            OutdoorAtlasApp.getMainActivity().setSupportProgress(progress);
                        } else {
                            OutdoorAtlasApp.getMainActivity().setSupportProgressBarVisibility(false);
                        }
                    }
                });
            }
        }
    }
}
