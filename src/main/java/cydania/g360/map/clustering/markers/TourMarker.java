package cydania.g360.map.clustering.markers;

import cydania.g360.data.task.TaskSlot;

/**
 * A stop of a tour; the index is the stop's 0-based place in the tour.
 */
public class TourMarker extends TaskMarker {

	private int index;

	public TourMarker(double latitude, double longitude, TaskSlot taskSlot, int mode) {
		super(latitude, longitude, taskSlot, mode);
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
