/*
 * A first-in, first-out list of tile positions shared between the view thread and the loader
 * threads. Each change is guarded by locking on the list itself.
 */
package ch.corridor5.opm.utilities;

import ch.corridor5.opm.model.MapPosition;

import java.util.ArrayList;

public class TileQueue {
	private ArrayList<MapPosition> queue = new ArrayList<MapPosition>();
	
	public void add(MapPosition position) {		
		synchronized (queue) {
			this.queue.add(position);
		}
	}
	
	/**
	 * Returns the oldest position, or null when the queue is empty. TileLoader workers take null
	 * as the sign to stop draining.
	 */
	public MapPosition get() {
		MapPosition position = null;		
		synchronized (queue) {
			if (queue.size() > 0) { 
				position = queue.remove(0);
			}
		}		
		return position;
	}
	
	public void clear() {
		synchronized (queue) {
			queue.clear();
		}
	}
	
	public int size() {
		// Reads the count without taking the lock, so the value may already be stale when the
		// caller uses it.
		return this.queue.size();
	}
}
