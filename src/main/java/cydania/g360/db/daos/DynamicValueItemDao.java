/*
 * Reads rows of the DynamicValue table into Item objects and decodes a Base64 icon column into a
 * Bitmap. The int_param and org_unit_oid columns are read only when the query returns them, so
 * narrower selects still map.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.BitmapFactory;

import cydania.g360.data.value.Item;

import dravaria.android.aMobis.io.Base64Coder;
import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class DynamicValueItemDao extends AbstractDao<Item, UUID> {

	@Override
	protected String getTableName() {
		return "DynamicValue";
	}

	@Override
	protected Item getObject(Cursor c) {
		UUID oid = UUIDHelper.ByteArrayToUUID(c.getBlob(c
				.getColumnIndex("oid")));
		String key = c.getString(c.getColumnIndex("key"));
		// The value column becomes the item's name, which the Item constructor takes before key.
		String name = c.getString(c.getColumnIndex("value"));
		String description = c.getString(c.getColumnIndex("description"));
		// Only an integer of exactly 1 marks the default item.
		boolean defaultItem = c.getInt(c.getColumnIndex("default")) == 1;

		Item item = new Item(oid, name, key, defaultItem, description);

		item.setPriority(c.getInt(c.getColumnIndex("priority")));
		item.setColor(c.getString(c.getColumnIndex("color")));

		// A NULL icon leaves the item without one. Otherwise the decoded bytes go to
		// BitmapFactory, which returns null when they do not form an image.
		final String base64Icon = c.getString(c.getColumnIndex("icon"));
		if (base64Icon != null) {
			byte[] icon = Base64Coder.decode(base64Icon);
			item.setIcon(BitmapFactory.decodeByteArray(icon, 0, icon.length));
		}

		if (c.getColumnIndex("int_param") != -1) {
			item.setIntParam(c.getInt(c.getColumnIndex("int_param")));
		}

		// org_unit_oid must be both present and non-NULL before it is converted to a UUID.
		if (c.getColumnIndex("org_unit_oid") != -1
				&& !c.isNull(c.getColumnIndex("org_unit_oid"))) {
			item.setOrg_unit_oid(UUIDHelper.ByteArrayToUUID(c.getBlob(c
					.getColumnIndex("org_unit_oid"))));
		}

		return item;
	}

	@Override
	protected ContentValues entityToContentValues(Item entity) {
		// inserts are not supported
		return null;
	}

}
