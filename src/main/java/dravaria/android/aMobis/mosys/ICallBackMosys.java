/*
 * Declares the callbacks an implementer receives as a sync runs: start and finish notices for each
 * stage, new or extra data, errors, messages and per-table change reports. The two nested enums
 * describe the table-change callbacks.
 */
package dravaria.android.aMobis.mosys;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Vector;

public interface ICallBackMosys
{
	void MosysNewConfig();
	void MosysStandby();
	void MosysServerConnectionAccepted();
	void MosysSyncStarted();
	void MosysSyncAborted();
	void MosysUploadStarted();
	void MosysUploadFinished();
	void MosysDownloadStarted();
	void MosysApplyDownloadDataStarted();
	void MosysApplyDownloadDataFinished();
	void MosysDownloadFinished();
	void MosysProcessCompleted();
	void MosysSyncFinished(boolean md5Differs, boolean reloadAllData);
	void MosysNewData(Bundle bundle);
	void MosysMoreData(ArrayList<MosysMoreDataInfo> moreDataInfo);
	void MosysError(Vector<java.lang.Exception> e);
	void MosysReInit();
	
	void MosysPrepareUploadDataStarted();
	void MosysPrepareUploadDataFinished();
	
	void MosysTableDataModified(String tableName, MosysTypeOfChange typeOfChange);
	/**
	 * currentIndex and maxIndex report how far the given phase has got for that table.
	 */
	void MosysProcessTableChanged(String tableName, MosysTypeOfChange typeOfChange, MosysProcessPhase phase, int currentIndex, int maxIndex);
	void MosysSyncMessage(String message);
	public enum MosysTypeOfChange
	{
		Update,
		Delete
	}
	/**
	 * MosysProcessTableChanged uses this to tell upload progress apart from progress while
	 * applying data.
	 */
	public enum MosysProcessPhase
	{
		Upload,
		ApplyData
	}
}
