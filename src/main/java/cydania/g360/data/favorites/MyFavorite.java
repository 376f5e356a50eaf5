/*
 * Holds a usage record for one favorite entity, keyed by that entity's UUID and tagged with one of
 * the TYPE_ constants. add() bumps the use count and stamps the time from the shared Controller
 * clock, while count and lastModified can also be set directly, for example when restoring stored
 * values.
 */
package cydania.g360.data.favorites;

import cydania.g360.data.AbstractMomentEntity;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.UUID;

public class MyFavorite extends AbstractMomentEntity<UUID> {

	public static final int TYPE_ITEM = 0;
	public static final int TYPE_MA = 1;
	public static final int TYPE_VEHICLE = 2;
	public static final int TYPE_GEO = 3;
	public static final int TYPE_CUSTOMER = 9;
	public static final int TYPE_PLACE = 11;
	public static final int TYPE_TRACKING = 12;
	public static final int TYPE_PROJECT = 13;
	public static final int TYPE_ACTIVITY = 14;

	private int count;
	private long lastModified;
	private int type;


	public MyFavorite(UUID id, int type) {
		super(UUID.class);
		this.setId(id);
		this.type = type;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public int getType() {
		return type;
	}

	/**
	 * Each call counts one more use and sets lastModified to the current clock time in
	 * milliseconds, so both fields always change together.
	 */
	public void add() {
		this.count++;
		this.lastModified = Controller.get().clock_getCurrentTimeMillis();
	}

	@Override
	public String getEntityHistoryType() {
		// not implemented
		return null;
	}

}
