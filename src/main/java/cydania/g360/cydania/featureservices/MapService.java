/*
 * Holds one map service record as read from a database row, plus an access token, a visibility
 * flag and a current layer id that getObjectFromCursor never fills. getConnection loads the
 * MapConnection for connectionId through DaoFactory on first use and caches it.
 * getConnectionTypeString reads the type code from that connection and turns it into a label.
 */
package cydania.g360.cydania.featureservices;

import android.database.Cursor;

import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.db.daos.DaoFactory;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class MapService extends AbstractMomentEntity {

	private UUID oid;
	private UUID connectionId;
	/**
	 * Cache for getConnection; null until the first successful lookup. setConnectionId does not
	 * clear it, so once loaded it keeps the old connection even after the id changes.
	 */
	private MapConnection connection;
	private String groupName;
	private String displayName;
	private String layerName;
	private int priority;
	private int zoomMinNative;
	private int zoomMaxNative;

	private String accessToken;
	private boolean clientVisible;
	private String currentLayerId;

	/**
	 * Type codes that getConnectionTypeString compares against the connection's type.
	 */
	public static final int MAPSERVICE_TYPE_WMS = 1;
	public static final int MAPSERVICE_TYPE_WMTS = 2;
	public static final int MAPSERVICE_TYPE_WFS = 4;

	public UUID getOid() {
		return oid;
	}

	public void setOid(UUID oid) {
		this.oid = oid;
	}

	public UUID getConnectionId() {
		return connectionId;
	}

	public void setConnectionId(UUID connectionId) {
		this.connectionId = connectionId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getLayerName() {
		return layerName;
	}

	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getZoomMinNative() {
		return zoomMinNative;
	}

	public void setZoomMinNative(int zoomMinNative) {
		this.zoomMinNative = zoomMinNative;
	}

	public int getZoomMaxNative() {
		return zoomMaxNative;
	}

	public void setZoomMaxNative(int zoomMaxNative) {
		this.zoomMaxNative = zoomMaxNative;
	}

	public MapConnection getConnection()
	{
		if (connection == null)
		{
			// When getById yields null the field stays null, so each later call queries again.
			connection = DaoFactory.getInstance().createMapConnectionDao()
					.getById(connectionId);
		}
		return connection;
	}

	/**
	 * Reads the row the cursor currently points at, finding each column by name; oid and
	 * connection_id are blobs converted to UUIDs by UUIDHelper. The connection itself is not
	 * loaded here.
	 */
	public static MapService getObjectFromCursor(Cursor cur) {
		MapService entity = null;
		entity = new MapService();
		int index;

		index = cur.getColumnIndex("oid");
		entity.setOid(UUIDHelper.ByteArrayToUUID(cur.getBlob(index)));

		index = cur
				.getColumnIndex("connection_id");
		entity.setConnectionId(UUIDHelper.ByteArrayToUUID(cur.getBlob(index)));

		index = cur.getColumnIndex("group_name");
		entity.setGroupName(cur.getString(index));

		index = cur
				.getColumnIndex("display_name");
		entity.setDisplayName(cur.getString(index));

		index = cur.getColumnIndex("layer_name");
		entity.setLayerName(cur.getString(index));


		index = cur.getColumnIndex("priority");
		entity.setPriority(cur.getInt(index));

		// older tables may lack this column
		index = cur.getColumnIndex("zoom_min_native");
		// getColumnIndex returns -1 for a missing column, so this falls back to 0 instead of
		// reading index -1; zoom_max_native below has no such check.
		if (index == -1)
			entity.setZoomMinNative(0);
		else
			entity.setZoomMinNative(cur.getInt(index));

		index = cur.getColumnIndex("zoom_max_native");
		entity.setZoomMaxNative(cur.getInt(index));

		return entity;
	}

	public String getConnectionTypeString()
	{
		// Type 1 and any code other than 2 or 4 fall through to WMS: 2 gives "WMTS", 4 gives
		// "WFS", and 3 gives "WMS". The call triggers the lazy lookup in getConnection.
		String retVal = "WMS";
		switch (getConnection().getConnectionType())
		{
			case MapService.MAPSERVICE_TYPE_WFS:
				retVal = "WFS";
				break;
			case MapService.MAPSERVICE_TYPE_WMTS:
				retVal = "WMTS";
				break;
		}
		return retVal;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(final String accessToken) {
		this.accessToken = accessToken;
	}

	public boolean isClientVisible() {
		return clientVisible;
	}

	public void setClientVisible(final boolean clientVisible) {
		this.clientVisible = clientVisible;
	}

	public String getCurrentLayerId() {
		return currentLayerId;
	}

	public void setCurrentLayerId(final String currentLayerId) {
		this.currentLayerId = currentLayerId;
	}
}
