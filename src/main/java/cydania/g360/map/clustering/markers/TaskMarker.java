package cydania.g360.map.clustering.markers;

import cydania.g360.data.task.TaskSlot;

/**
 * A task slot at its task address. The mode is the map mode the marker was made for; pool
 * markers come from the task pool.
 */
public class TaskMarker extends ClusterMarker {

	private final TaskSlot taskSlot;
	private final int mode;
	private boolean pool;

	public TaskMarker(double latitude, double longitude, TaskSlot taskSlot) {
		this(latitude, longitude, taskSlot, 0);
	}

	public TaskMarker(double latitude, double longitude, TaskSlot taskSlot, int mode) {
		super(latitude, longitude);
		this.taskSlot = taskSlot;
		this.mode = mode;
	}

	public TaskSlot getTaskSlot() {
		return taskSlot;
	}

	public int getMode() {
		return mode;
	}

	public boolean isPool() {
		return pool;
	}

	public void setPool(boolean pool) {
		this.pool = pool;
	}
}
