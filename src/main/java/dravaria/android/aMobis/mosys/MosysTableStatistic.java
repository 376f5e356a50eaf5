/*
 * Counts the inserts, updates, deletes and partial updates applied to one table during a sync.
 * Each counter starts at 0 and can be set outright, raised by one, or raised by a given int count
 * that is widened into the long total. toString reports deletes, inserts and updates but leaves
 * out partial updates.
 */
package dravaria.android.aMobis.mosys;

public class MosysTableStatistic {
    long _inserts = 0;
    long _updates = 0;
    long _deletes = 0;
    long _partialUpdates = 0;
    
    String tableName;
    
    public MosysTableStatistic (String tableName){
        this.tableName = tableName;
    }
    
    public long get_inserts() {
        return _inserts;
    }
    public void set_inserts(long _inserts) {
        this._inserts = _inserts;
    }
    public void add_insert () {
        this._inserts ++;
    }
    /**
     * The count is added as given; nothing checks its sign, so a negative count lowers the total.
     */
    public void add_insert (int insertCount) {
        this._inserts += insertCount;
    }
    
    public long get_updates() {
        return _updates;
    }
    public void set_updates(long _updates) {
        this._updates = _updates;
    }
    public void add_updates () {
        this._updates++;
    }
    public void add_updates (int updateCount) {
        this._updates += updateCount;
    }
    
    public long get_deletes() {
        return _deletes;
    }
    public void set_deletes(long _deletes) {
        this._deletes = _deletes;
    }
    public void add_deletes () {
        this._deletes++;
    }
    public void add_deletes (int deleteCount) {
        this._deletes += deleteCount;
    }
    
    public long get_partialUpdates() {
        return _partialUpdates;
    }
    public void set_partialUpdates(long _partialUpdates) {
        this._partialUpdates = _partialUpdates;
    }
    public void add_partialUpdates () {
        this._partialUpdates++;
    }
    public void add_partialUpdates (int partialUpdateCount) {
        this._partialUpdates += partialUpdateCount;
    }
    /**
     * The name of the table, these statistics belong to
     * @return
     */
    public String getTableName() {
        return tableName;
    }
    
    @Override
    public String toString(){
        // For a table ORDERS with 2 deletes, 5 inserts and 1 update this gives "SyncStatistic for
        // table ORDERS:  Deletes: 2 Inserts: 5 Updates: 1", with two spaces after the first colon.
        return "SyncStatistic for table " + tableName + ":  Deletes: " + _deletes + " Inserts: " + _inserts + " Updates: " + _updates;
    }
} // end of class
