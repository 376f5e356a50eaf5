/*
 * Describes one external geo data table and its load state. getExternalGeoObjectDao builds a fresh
 * DAO aimed at the database named by the controller's "GeoBaseMapPublicationName" property and at
 * this table. The object and category counts are queried through that DAO on first use and then
 * cached. The sync progress counters are only stored here; other code sets them.
 * hasExternalGeoDataLoaded compares them only when the sync object for the same publication still
 * reports more data.
 */
package cydania.g360.cydania.daos;

import cydania.g360.db.daos.DaoFactory;
import cydania.g360.db.daos.GeoObjectDao;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.webServiceData.sync.SyncObjectMosys;

public class GeoExternalData
{
    private String tableName;
    /**
     * -1 means "not yet counted". Once a query has filled a count, later calls return the cached
     * value until a setter replaces it.
     */
    private int externalObjectsCount = -1;
    private int externalObjectPointCount = -1;
    private int externalCategoryCount = -1;
	private long externalDataSyncCurrent;
	private long externalDataSyncTotal;
	
	public GeoExternalData(String tableName)
    {
        this.tableName = tableName;
	}
	
    public String getTableName()
    {
        return tableName;
    }
	
	/**
	 * Each call creates a new DAO, so callers should not expect shared state between calls.
	 */
	public GeoObjectDao getExternalGeoObjectDao()
    {
        String dbName = Controller.get().GetProperty("GeoBaseMapPublicationName");
		GeoObjectDao dao = DaoFactory.getInstance().createGeoObjectDao();
        dao.setAlternativeDataBaseName(dbName);
        dao.setAlternativeTableName(tableName);
		return dao;
	}
	
    public int getExternalObjectsCount()
    {
        if (externalObjectsCount == -1)
        {
            externalObjectsCount = getExternalGeoObjectDao().countObjectsForProject(null);
        }
        return externalObjectsCount;
    }

    public int getExternalCategoryCount()
    {
        if (externalCategoryCount == -1)
        {
            // The category count is the number of ids returned with no filter. A zero result is
            // cached like any other value.
            externalCategoryCount = getExternalGeoObjectDao().getCategor_ids(null).size();
        }
        return externalCategoryCount;
    }
	
	public boolean hasExternalGeoDataLoaded()
	{
        // The cast throws ClassCastException if the registered sync object is not a
        // SyncObjectMosys.
        SyncObjectMosys sync = ((SyncObjectMosys) Controller.get().getSyncObject(
                Controller.get().GetProperty("GeoBaseMapPublicationName")));
        if (!sync.isMoreDataAvailable())
        {
            return true;
        } else
        {
            // For example, 40 of 40 counts as loaded, while 39 of 40 does not. Both counters start
            // at 0, so before any setter runs this yields true.
            return (externalDataSyncCurrent == externalDataSyncTotal) ? true : false;
        }
	}

	public long getExternalDataSyncCurrent()
	{
		return externalDataSyncCurrent;
	}

	public long getExternalDataSyncTotal()
	{
		return externalDataSyncTotal;
	}

    public void setExternalDataSyncCurrent(long externalDataSyncCurrent)
    {
        this.externalDataSyncCurrent = externalDataSyncCurrent;
    }

    public void setExternalDataSyncTotal(long externalDataSyncTotal)
    {
        this.externalDataSyncTotal = externalDataSyncTotal;
    }

    public void setExternalObjectPointCount(int externalObjectPointCount)
    {
        this.externalObjectPointCount = externalObjectPointCount;
    }

    public void setExternalObjectsCount(int externalObjectsCount)
    {
        this.externalObjectsCount = externalObjectsCount;
    }
}
