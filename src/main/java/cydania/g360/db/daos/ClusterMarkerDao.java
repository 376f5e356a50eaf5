/*
 * Builds map markers for resources by joining the Resource and Address tables. Each row yields a
 * Resource carrying its main address, wrapped in a ResourceMarker placed at that address's
 * coordinates. The overridden get assembles the join itself, restricting resource types to 9, 1
 * and 11 and defaulting the order to name; getAll, getCount and getById call get.
 * getMarkerForResType runs the same join for a single type, and entityToContentValues yields null.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;

import cydania.g360.data.resources.Resource;
import cydania.g360.data.resources.ResourceAddress;
import cydania.g360.map.clustering.markers.ClusterMarker;
import cydania.g360.map.clustering.markers.ResourceMarker;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.List;
import java.util.UUID;

public class ClusterMarkerDao extends AbstractDao<ClusterMarker, UUID> {

	@Override
	protected String getTableName() {
		// A two-table FROM list with the aliases r and a, which get splices in after From.
		return "Resource r, Address a";
	}

	@Override
	protected String getIdColumn() {
		// Qualified with the alias because both joined tables have an oid column.
		return "r.oid";
	}

	@Override
	protected ClusterMarker getObject(Cursor cursor) {
		//Columns of Resource
		UUID oid = UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor
				.getColumnIndex("r_oid")));
		String name = cursor.getString(cursor.getColumnIndex("name"));
		int rt_oid = cursor.getInt(cursor.getColumnIndex("rt_oid"));

		Resource res = new Resource(oid, name, rt_oid);

		// sortableKey, description and shortName are read only when the result contains them.
		int index = cursor.getColumnIndex("sortableKey");
		if (index != -1) {
			res.setSortableKey(cursor.getString(cursor
					.getColumnIndex("sortableKey")));
		}

		if (cursor.getColumnIndex("description") != -1) {
			res.setDescription(cursor.getString(cursor
					.getColumnIndex("description")));
		}

		if (cursor.getColumnIndex("shortName") != -1) {
			res.setShortName(cursor.getString(cursor
					.getColumnIndex("shortName")));
		}

		// body, main_address_oid, main_contact_oid and pin_code must exist in the result; only
		// their NULL values are skipped.
		if (!cursor.isNull(cursor.getColumnIndex("body")))
			res.setBody(cursor.getString(cursor.getColumnIndex("body")));

		if (!cursor.isNull(cursor.getColumnIndex("main_address_oid")))
			res.setMainAddressOid(UUIDHelper.ByteArrayToUUID(cursor
					.getBlob(cursor.getColumnIndex("main_address_oid"))));

		// Columns of Address
		ResourceAddress adr = new ResourceAddress();
		adr.setCountry(cursor.getString(cursor.getColumnIndex("country")));
		adr.setPostal_code(cursor.getString(cursor
				.getColumnIndex("postal_code")));
		adr.setCity(cursor.getString(cursor.getColumnIndex("city")));
		adr.setStreet(cursor.getString(cursor.getColumnIndex("street")));
		adr.setHouse_number(cursor.getString(cursor
				.getColumnIndex("house_number")));
		adr.setFloor(cursor.getString(cursor.getColumnIndex("floor")));
		adr.setStair_case(cursor.getString(cursor.getColumnIndex("stair_case")));
		adr.setDoor_number(cursor.getString(cursor
				.getColumnIndex("door_number")));

		// Coordinates come from the latAddress and longAddress aliases, and a NULL leaves that
		// coordinate unset on the address.
		if (!cursor.isNull(cursor.getColumnIndex("latAddress")))
			adr.setLatitude(cursor.getFloat(cursor
					.getColumnIndex("latAddress")));

		if (!cursor.isNull(cursor.getColumnIndex("longAddress")))
			adr.setLongitude(cursor.getFloat(cursor
					.getColumnIndex("longAddress")));

		res.setMainAddress(adr);

		if (!cursor.isNull(cursor.getColumnIndex("main_contact_oid")))
			res.setMainContactOid(UUIDHelper.ByteArrayToUUID(cursor
					.getBlob(cursor.getColumnIndex("main_contact_oid"))));

		if (!cursor.isNull(cursor.getColumnIndex("pin_code")))
			res.setPinCode(cursor.getString(cursor.getColumnIndex("pin_code")));

		// The marker sits at the main address coordinates and its title is the resource id as a
		// string.
		ResourceMarker marker = new ResourceMarker(res.getMainAddress().getLatitude(), res.getMainAddress().getLongitude(), res);
		marker.setTitle(res.getId().toString());
		return marker;
	}

	@Override
	public List<ClusterMarker> get(String where, String order, int limit) {
		// Only resource types 9, 1 and 11 are kept, and this filter is always placed first.
		String rtClause = getInListClause("r.rt_oid",
				EntityHelper.entitiesToStringList(new Integer[]{9, 1, 11}));

		// A null or empty order falls back to sorting by name.
		if (TextUtils.isEmpty(order))
			order = "name";

		// A caller's where clause is joined to the type filter with And. For example, where "name
		// like 'A%'" becomes the IN clause plus " And name like 'A%'".
		if (!TextUtils.isEmpty(where))
			where = rtClause + " And " + where;
		else
			where = rtClause;

		String result = String
				.format("Select r.*, r.oid As 'r_oid', a.*, a.latitude As 'latAddress', a.longitude As 'longAddress' From %s Where r.main_address_oid = a.oid And %s order by %s",
						getTableName(), where, order);

		// A limit of 0 or below adds no LIMIT clause, which is what getAll relies on.
		if (limit > 0)
			result += " LIMIT " + limit;

		return getRaw(result);
	}


	@Override
	public List<ClusterMarker> getAll() {
		return get(null, null, 0);
	}

	@Override
	public ClusterMarker getById(UUID id) {

		// Filters on r.oid with the id as a hex blob literal and returns the first marker, or null
		// when nothing matches.
		List<ClusterMarker> result = get(getIdColumn() + "=X'"
				+ UUIDHelper.ToQueryString(id) + "'");

		if (EntityHelper.listIsNullOrEmpty(result))
			return null;

		return result.get(0);
	}

	@Override
	public int getCount() {
		// Counts by loading every marker and taking the list size, so each call runs the full join
		// and builds every object.
		return getAll().size();
	}

	/**
	 * Same join and name order as get, but with a single rt_oid instead of the fixed type list,
	 * and no limit.
	 */
	public List<ClusterMarker> getMarkerForResType(int resType, Handler handler) {
		return getRaw("Select r.*, r.oid As 'r_oid', a.*, a.latitude As 'latAddress', a.longitude As 'longAddress' From Resource r, Address a Where r.main_address_oid = a.oid And r.rt_oid = " + resType + " order by name");
	}

	@Override
	protected ContentValues entityToContentValues(ClusterMarker entity) {
		return null;
	}
}
