/*
 * Declares a single callback that receives a MosysTableChanges object.
 */
package dravaria.android.aMobis.mosys;

public interface IMosysSyncInfo
{
	public void MosysTableChanges(MosysTableChanges changes);
}
