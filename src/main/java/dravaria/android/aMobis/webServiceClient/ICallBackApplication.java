/*
 * Receives the outcome of an application request: a success flag, any error, and a Vector of
 * SyncBeanResult values.
 */
package dravaria.android.aMobis.webServiceClient;

import dravaria.android.aMobis.webServiceData.sync.SyncBeanResult;

import java.util.Vector;

/**
 * Callback of aMobisService.ApplicationRequestWithCallback.
 */
public interface ICallBackApplication {
	public void ApplicationRequestCallback(boolean result, Exception error, Vector<SyncBeanResult> syncBeanResults);
}
