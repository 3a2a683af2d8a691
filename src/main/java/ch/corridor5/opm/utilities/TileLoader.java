/*
 * Runs a fixed pool of worker threads that take tile positions from a TileQueue, fill them into a
 * TileCache, and call postInvalidate on the map panel after each one. loadTile is the entry point
 * from the view: a cache miss queues the position and wakes one idle worker. Workers drain the
 * queue, then wait on this object's monitor. close sets terminateSignal, wakes all workers, clears
 * the queue and closes the cache.
 */
package ch.corridor5.opm.utilities;

import ch.corridor5.opm.model.MapNotFoundException;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.view.controls.MapViewable;

import java.util.ArrayList;

public class TileLoader implements Runnable {
	/**
	 * runningThreads counts the workers currently inside the drain loop. It is changed only while
	 * holding this object's lock.
	 */
	private int endedThreads = 0;
	private int runningThreads = 0;
	private MapViewable mapPanel = null;
	private TileQueue tileQueue = null;
	private TileCache tileCache = null;
	private boolean terminateSignal = false;
	private ArrayList<Thread> threadList = new ArrayList<Thread>();

	public TileLoader(int threadCount, MapViewable panel) {
		this.mapPanel = panel;
		this.tileQueue = new TileQueue();
		this.tileCache = new TileCache(panel);
		for (int i = 0; i < threadCount; i++) {
			Thread thread = new Thread(this);
			thread.setName(new StringBuilder("TileLoader Thread #").append(i).toString());
			threadList.add(thread);
			thread.start();
		}
	}

	public void close() {
		terminateSignal = true;

		synchronized (this) {
			this.notifyAll();
		}

		this.clearQueue();

		this.tileCache.close();

		threadList.clear();
		mapPanel = null;
	}

	public CachedObject loadTile(MapPosition position) {
		CachedObject image;

		try {
			image = this.tileCache.getImage(position);

			// Queues a load only on the first request for a key, when getImage returns null, and
			// only when the panel is not scaling. Later requests get the placeholder entry back.
			if (image == null && !mapPanel.isInScaling()) {
				tileQueue.add(position);
				this.wakeUp();
				image = null;
			}
		} catch (MapNotFoundException e) {
			image = null;
		}

		return image;
	}

	public void setCenter(MapPosition position) {
		this.tileCache.setCenter(position);
	}

	public float rescale(float scale) {
		float newScale = this.tileCache.rescale(scale);

		// A changed scale makes any queued positions outdated, so they are discarded.
		if (newScale != scale) {
			this.clearQueue();
		}

		return newScale;
	}

	public TileCache getTileCache() {
		return tileCache;
	}

	public void clearQueue() {
		this.tileQueue.clear();
	}

	/**
	 * Polls every 20 ms and has no timeout. It returns only once a worker has taken the last
	 * position.
	 */
	public void waitForEmptyQueue() {
		while (1 == 1) {
			try {
				Thread.sleep(20);
			} catch (Exception e) {
			}

			if (this.tileQueue.size() == 0) {
				return;
			}
		}
	}

	private void wakeUp() {
		synchronized (this) {
			// Wakes a single waiting worker, and only when fewer than all threads are already
			// draining.
			if (runningThreads < threadList.size()) {
				this.notify();
			}
		}
	}

	public void run() {
		do {
			synchronized (this) {
				runningThreads++;
			}
			do {
				try {
					MapPosition position = this.tileQueue.get();
					if (position == null) {
						// An empty queue ends the drain loop, and the worker goes on to the wait
						// step.
						break;
					}
					this.tileCache.loadTile(position);
					mapPanel.postInvalidate();
				} catch (Exception e) {
					Log.i(this, "Worker thread exception: ", e);
				}
			} while (!terminateSignal);

			try {
				synchronized (this) {
					runningThreads--;
					// Waits only when the queue is still empty and no termination was requested.
					// This covers positions added after the drain loop ended, but before the lock
					// was taken.
					if (!terminateSignal && this.tileQueue.size() == 0) {
						this.wait();
					}
				}
			} catch (Exception e) {
			}
		} while (!terminateSignal);

		endedThreads++;
	}
}
