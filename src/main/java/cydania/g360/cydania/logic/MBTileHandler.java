/*
 * Serves raster map tiles from one MBTiles SQLite file held by a lazily created shared instance.
 * initDB opens the file read-only, replacing any open one, and fills a JSON config from the
 * METADATA table plus a tile count and file size. getMBTile then looks tiles up by coordinate, and
 * the zoom getters read the config. releaseDB closes the file, drops the config and empties the
 * stored file path preference, so initDB must run again before tiles are served.
 */
package cydania.g360.cydania.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.util.FileHelper;
import cydania.g360.util.Logger;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MBTileHandler
{

	/**
	 * Preference key whose value releaseDB resets to an empty string.
	 */
	public static final String PREFERENCE_MBTILE_FILEPATH = "MBTILES_FILEPATH";

	private SQLiteDatabase mbTilesDB;
	private JSONObject mbTilesConfig;
	private static final String TAG = "MBTILES";
	private String dbName;
	private String dbPath;
	private static MBTileHandler instance = null;
	private HashMap<String, byte[]> tileCash;

	public static MBTileHandler getInstance()
	{
		if (instance == null)
		{
			instance = new MBTileHandler();
		}
		return instance;
	}

	/**
	 * Closes any open database first, so when the path is empty or the file is missing the old
	 * database is gone and isInit reports false.
	 */
	public boolean initDB(String mbTilePathToDBFile, Context context)
	{
		try
		{
			// check if db was alrdy init
			if (mbTilesDB != null)
			{
				if (mbTilesDB.isOpen())
				{
					mbTilesDB.close();
				}
			}
			if (!TextUtils.isEmpty(mbTilePathToDBFile))
			{
				File dbFile = new File(mbTilePathToDBFile);
				if (dbFile != null && dbFile.exists())
				{

					SQLiteDatabase tmpMbTilesDB =
							SQLiteDatabase.openDatabase(mbTilePathToDBFile, null,
									SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

					// init tmpDB
					if (tmpMbTilesDB != null && tmpMbTilesDB.isOpen())
					{
						dbPath = mbTilePathToDBFile;
						dbName = dbFile.getName();
						mbTilesDB = tmpMbTilesDB;

						// read db content
						readMBTilesConfig(context);
						tileCash = new HashMap<>();
						return true;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Requires an open database. Each METADATA row maps its first column to its second; the tile
	 * count and formatted file size are added under count and size. Either query's failure is only
	 * logged, so a file lacking one table still gets the other entries.
	 */
	public void readMBTilesConfig(Context context) throws Exception
	{
		if (mbTilesDB == null || !mbTilesDB.isOpen())
		{
			throw new Exception("MB TILES DB NOT INIT!");
		}
		else
		{
			long queryStartTime = System.currentTimeMillis();
			mbTilesConfig = new JSONObject();
			Cursor cursor = null;
			try
			{
				cursor = mbTilesDB.rawQuery("SELECT * from METADATA", null);
				if (cursor != null)
				{
					if (cursor.getCount() > 0)
					{
						while (cursor.moveToNext())
						{
							try
							{
								mbTilesConfig.put(cursor.getString(0), cursor.getString(1));
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
							for (int i = 0; i < cursor.getColumnCount(); i++)
							{
								Log.d(TAG, "OOL: " + cursor.getColumnName(i) + " VAL: " + cursor.getString(i));
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
			Log.d(TAG, "DURATION: " + (System.currentTimeMillis() - queryStartTime));

			Log.d(TAG, "QUERY TABLE TILES: ");
			queryStartTime = System.currentTimeMillis();
			try
			{
				cursor = mbTilesDB.rawQuery("SELECT count(1) from tiles", null);
				if (cursor != null)
				{
					if (cursor.getCount() > 0)
					{
						while (cursor.moveToNext())
						{
							for (int i = 0; i < cursor.getColumnCount(); i++)
							{
								Log.d(TAG, "NUM TILES: " + cursor.getString(i));
								mbTilesConfig.put("count", cursor.getString(i));
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}

			File file = new File(dbPath);
			mbTilesConfig.put("size", FileHelper.getFileSizeString(context, file.length()));
			Log.d(TAG, "DURATION: " + (System.currentTimeMillis() - queryStartTime));

		}
	}

	/**
	 * Returns the tile's bytes, or null when no row matches or the query throws, including when no
	 * database has been initialised.
	 */
	public byte[] getMBTile(Coordinate tileCoordinate, Context context)
	{
		long queryStartTime = System.currentTimeMillis();
		// MBTiles stores rows in TMS order, so the y coordinate is flipped
		double flippedYCoordinate = getTileRowWithDiff(tileCoordinate.Y.doubleValue(), tileCoordinate.Z.intValue());
		String row = String.valueOf(flippedYCoordinate);
		String column = String.valueOf(tileCoordinate.X);
		String zoom = String.valueOf(tileCoordinate.Z.intValue());
		byte[] imgBlob = null;
		Cursor cursor = null;
		try
		{
			cursor =
					mbTilesDB
							.rawQuery(
									"SELECT tile_data FROM tiles WHERE tile_row = ? AND tile_column = ? AND zoom_level = ?",
									new String[]
											{ row, column, zoom });

			if (cursor != null)
			{
				if (cursor.getCount() > 0)
				{
					// Only the first matching row is used.
					cursor.moveToFirst();
					imgBlob = cursor.getBlob(cursor.getColumnIndex("tile_data"));
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		long dbLoadDur = System.currentTimeMillis() - queryStartTime;
		Logger.info("DB LOAD DUR: " + dbLoadDur + " ms. BITMAP FOUND: " + (imgBlob != null) + ((imgBlob != null) ? " SIZE: " + FileHelper.getFileSizeString(context, imgBlob.length) : ""));
		return imgBlob;
	}

	/**
	 * Converts between XYZ and TMS rows as 2^zoom - row - 1; for example zoom 3, row 2 gives 8 - 2
	 * - 1 = 5, and the mapping is its own inverse.
	 */
	private double getTileRowWithDiff(double row, int zoom)
	{
		return Math.pow(2, zoom) - row - 1;
	}

	public boolean isInit()
	{
		return mbTilesDB != null && mbTilesDB.isOpen();
	}

	public JSONObject getJsonConfig()
	{
		return mbTilesConfig;
	}

	public String getDBPath()
	{
		return dbPath;
	}

	/**
	 * Leaves the handler uninitialised; commit writes the emptied path synchronously.
	 */
	public void releaseDB(Context ctx)
	{
		if (mbTilesDB != null)
		{
			if (mbTilesDB.isOpen())
			{
				try
				{
					mbTilesDB.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		if (mbTilesDB != null)
		{
			mbTilesDB = null;
		}
		mbTilesConfig = null;
		if (tileCash != null)
		{
			tileCash.clear();
		}
		tileCash = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		prefs.edit().putString(PREFERENCE_MBTILE_FILEPATH, "").commit();


	}

	/**
	 * The name is the file's last path segment, recorded by initDB.
	 */
	public String getFileName()
	{
		if (isInit())
		{
			return dbName;
		}
		else
		{
			return "N/A";
		}
	}

	/**
	 * Returns -1 when not initialised, or when "minZoom" (or else "minzoom") is missing or not
	 * numeric in the metadata.
	 */
	public int getMinZoom()
	{

		if (isInit() && mbTilesConfig != null)
		{
			try
			{
				// Metadata values were stored as strings, so getInt relies on JSONObject
				// converting numeric text such as "14"; the camel-case key wins when both exist.
				return mbTilesConfig.has("minZoom") ? mbTilesConfig.getInt("minZoom") : mbTilesConfig.getInt("minzoom");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * Returns -1 when not initialised, or when "maxZoom" (or else "maxzoom") is missing or not
	 * numeric in the metadata.
	 */
	public int getMaxZoom()
	{
		if (isInit() && mbTilesConfig != null)
		{

			try
			{
				return mbTilesConfig.has("maxZoom") ? mbTilesConfig.getInt("maxZoom") : mbTilesConfig.getInt("maxzoom");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return -1;
	}

}
