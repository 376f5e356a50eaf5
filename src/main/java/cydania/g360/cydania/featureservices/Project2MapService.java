/*
 * Link record pairing a project id with a map service id under its own oid. getObjectFromCursor
 * builds it from the current cursor row, converting the three blob columns oid, project_oid and
 * map_service_oid to UUIDs through UUIDHelper.
 */
package cydania.g360.cydania.featureservices;

import android.database.Cursor;

import cydania.g360.data.AbstractMomentEntity;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class Project2MapService extends AbstractMomentEntity
{

	private UUID oid;
	private UUID projectOid;
	private UUID mapServiceOid;

	public UUID getOid()
	{
		return this.oid;
	}

	public void setOid(UUID oid)
	{
		this.oid = oid;
	}

	public UUID getProjectOid()
	{
		return this.projectOid;
	}

	public void setProjectOid(UUID oid)
	{
		this.projectOid = oid;
	}

	public UUID getMapServiceOid()
	{
		return this.mapServiceOid;
	}

	public void setMapServiceOid(UUID oid)
	{
		this.mapServiceOid = oid;
	}

	/**
	 * The cursor must already be positioned on a row; columns are found by name, so their order in
	 * the query does not matter.
	 */
	public static Project2MapService getObjectFromCursor(Cursor cur)
	{
		Project2MapService entity = null;
		entity = new Project2MapService();
		int index;

		index = cur.getColumnIndex("oid");
		entity.setOid(UUIDHelper.ByteArrayToUUID(cur.getBlob(index)));

		index = cur
				.getColumnIndex("project_oid");
		entity.setProjectOid(UUIDHelper.ByteArrayToUUID(cur.getBlob(index)));

		index = cur
				.getColumnIndex("map_service_oid");
		entity.setMapServiceOid(UUIDHelper.ByteArrayToUUID(cur.getBlob(index)));

		return entity;
	}
}
