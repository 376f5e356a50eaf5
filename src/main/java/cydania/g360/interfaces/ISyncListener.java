/*
 * Declares sync callbacks: new info for a type id, a data request for a report id that may throw
 * any Exception, resync and local file sync signals, and checks of task slot changes and contact
 * publication changes.
 */
package cydania.g360.interfaces;

import dravaria.android.aMobis.mosys.MosysTableChanges;
import dravaria.android.aMobis.mosys.MosysTableInfo;

public interface ISyncListener {

    public void onNewSyncInfoReceived(int typeId);

    public void newDataForTypeClick(int reportId) throws Exception;

    public void needsResync();

    public void checkTaskSlotChanges(MosysTableInfo changedElements);

    public void checkContactsPub(MosysTableChanges tc);

    public void needSyncLocalFiles();

}
