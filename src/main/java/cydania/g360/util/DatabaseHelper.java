/*
 * Reads typed column values from a database Cursor by column name and returns fixed defaults when
 * a column is absent or null. It also writes UUIDs and dates into ContentValues. Dates are stored
 * as whole seconds and read back as milliseconds, so putDate and the date getters form a matching
 * pair.
 */
package cydania.g360.util;

import android.content.ContentValues;
import android.database.Cursor;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.Date;
import java.util.UUID;

public final class DatabaseHelper {

	private static final int INT_DEFAULT = 0;

	/**
	 * A column that does not exist gets index -1 and therefore counts as not null.
	 */
	public static boolean cursorIsNull(Cursor cursor, String columnName) {
		return cursorIsNull(cursor, cursor.getColumnIndex(columnName));
	}

	public static boolean cursorIsNull(Cursor cursor, int columnIndex) {
		return columnIndex != -1 && cursor.isNull(columnIndex);
	}

	/**
	 * Both a missing column and a null value return "", so callers cannot tell them apart from a
	 * stored empty string.
	 */
	public static String cursorGetString(Cursor cursor, String columnName) {
		int columnIndex = cursor.getColumnIndex(columnName);
		if (columnIndex == -1 || cursor.isNull(columnIndex)) {
			return "";
		} else {
			return cursor.getString(columnIndex);
		}
	}

	public static int cursorGetInt(Cursor cursor, String columnName) {
		int columnIndex = cursor.getColumnIndex(columnName);
		if (columnIndex == -1 || cursor.isNull(columnIndex)) {
			return INT_DEFAULT;
		} else {
			return cursor.getInt(columnIndex);
		}
	}

	/**
	 * Same as the two-argument version, but the caller chooses the value returned for a missing or
	 * null column.
	 */
	public static int cursorGetInt(Cursor cursor, String columnName,
			int defaultValue) {
		int columnIndex = cursor.getColumnIndex(columnName);
		if (columnIndex == -1 || cursor.isNull(columnIndex)) {
			return defaultValue;
		} else {
			return cursor.getInt(columnIndex);
		}
	}

	public static long cursorGetLong(Cursor cursor, String columnName) {
		int columnIndex = cursor.getColumnIndex(columnName);
		if (columnIndex == -1 || cursor.isNull(columnIndex)) {
			return 0;
		} else {
			return cursor.getLong(columnIndex);
		}
	}

	public static float cursorGetFloat(Cursor cursor, String columnName) {
		int columnIndex = cursor.getColumnIndex(columnName);
		if (columnIndex == -1 || cursor.isNull(columnIndex)) {
			return 0;
		} else {
			return cursor.getFloat(columnIndex);
		}
	}

	/**
	 * The column holds seconds; a stored 90 becomes a Date 90000 ms after the epoch. The 1000L
	 * keeps the multiplication in long arithmetic.
	 */
	public static Date cursorGetDate(Cursor cursor, String columnName) {
		int columnIndex = cursor.getColumnIndex(columnName);
		if (columnIndex == -1 || cursor.isNull(columnIndex)) {
			return null;
		} else {
			return new Date(cursor.getLong(columnIndex) * 1000L);
		}
	}

	public static long cursorGetDateMillis(Cursor cursor, String columnName) {
		int columnIndex = cursor.getColumnIndex(columnName);
		if (columnIndex == -1 || cursor.isNull(columnIndex)) {
			return 0;
		} else {
			return cursor.getLong(columnIndex) * 1000L;
		}
	}

	/**
	 * Reads a blob and converts it with UUIDHelper, the reverse of putUUID.
	 */
	public static UUID cursorGetUUID(Cursor cursor, String columnName) {

		int columnIndex = cursor.getColumnIndex(columnName);
		if (columnIndex == -1 || cursor.isNull(columnIndex)) {
			return null;
		}
		return UUIDHelper.ByteArrayToUUID(cursor.getBlob(columnIndex));
	}

	public static boolean cursorGetBoolean(Cursor cursor, String columnName) {

		int columnIndex = cursor.getColumnIndex(columnName);
		if (columnIndex == -1 || cursor.isNull(columnIndex)) {
			return false;
		}
		// Integer and string columns are interpreted by ParserHelper.parseBoolean; float and blob
		// columns always give false.
		switch (cursor.getType(columnIndex)) {
		case Cursor.FIELD_TYPE_INTEGER:
			return ParserHelper.parseBoolean(cursor.getInt(columnIndex));
		case Cursor.FIELD_TYPE_STRING:
			return ParserHelper.parseBoolean(cursor.getString(columnIndex));
		default:
			return false;
		}
	}

	public static void putUUID(ContentValues values, String key, UUID uuid) {
		values.put(key, UUIDHelper.UUIDToByteArray(uuid));
	}

	public static void putDate(ContentValues values, String key,
			long dateMillis) {
		// Integer division drops the sub-second part: 1999 ms is stored as 1, and
		// cursorGetDateMillis then returns 1000.
		values.put(key, dateMillis / 1000L);
	}
}
