package dravaria.android.aMobis.mosys;

/**
 * Sync Item that contains id and timestamp 
 */
public class MosysSyncItem {
	public String Id; 
	/**
	 * Stays -1 when no timestamp was given.
	 */
	public long Timestamp = -1; 
	
	public MosysSyncItem() {}

	public MosysSyncItem(String id) {
		Id = id;
	}
	
	public MosysSyncItem(String id, long ts) {
		Id = id;
		Timestamp = ts;
	}
}
