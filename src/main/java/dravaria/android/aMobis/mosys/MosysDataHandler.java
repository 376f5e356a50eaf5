package dravaria.android.aMobis.mosys;

import dravaria.android.aMobis.db.MosysDB;
import dravaria.android.aMobis.dualClient.ApplicationLog;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.StringHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * reads the Mosys XML Stream
 */
public class MosysDataHandler  extends  DefaultHandler {


    /**
     * SAX handler that applies one sync response stream to the local database while it is parsed.
     * Rows and deletes are written as their end tags arrive, so an exception thrown partway
     * through leaves every earlier row already applied.
     */
    public static final String TAG = "mobis_MosysDataHandler";
	private boolean _isInitSync;
	private MosysDeleteList _allDeletesFromServer;
	private Hashtable<String, MosysTableStatistic> _tableStats;
	private MosysTableStatistic _currentStat;
	private HashMap<String, Vector<MosysSyncItem>> _uploadList;
	private ICallBackMosys _caller;
	private MosysDB _dba;
	private boolean _isDbGuidAsString;
	ElementType _currentElementType = ElementType.Unknown;



    /**
	 * counting the rows from the current table
	 */
	private int _counter;
    private String _currentTableName;
	
	//Stores the to-be-added row
	private ArrayList<MosysCell> _row;
	
	//Used for parsing the text in Tag v
	private boolean _isNull;
	private boolean _binValue;
	
	//Culture used by the database adapter to convert the text values
	private String _culture;
		
	private Vector<MosysSyncItem> _tableSyncItemList;
	private Vector<MosysSyncItem> _tableSyncItemDeletesList = null;
	
	//Build the text-value keywords
	private StringBuilder _text = new StringBuilder();

	private MosysTableChanges _rowChanges;
	
	/**
	 * Becomes true once any full row, partial row (outside an initial sync) or non-empty delete
	 * list has been handled in the current document.
	 */
	public boolean HasMosysDataUpdates() {
		return _hasMosysDataUpdates;
	}

	private boolean _hasMosysDataUpdates = false;
	
	private int _restartSyncSec;
	
	/**
	 * Stays 0 until a restartSec element has been read; it is not reset by startDocument.
	 */
	public int get_restartSyncSec() {
		return _restartSyncSec;
	}

	/**
	 * Null until a moredata element starts; each moredata element replaces the list with a new
	 * empty one.
	 */
	public ArrayList<MosysMoreDataInfo> get_moreDataTables() {
		return _moreDataTables;
	}

	private ArrayList<MosysMoreDataInfo> _moreDataTables;
	private HashMap<String, String> _currentAttributes;
	
	private int _totalTableWithServerDataCount;
	private long _totalInsertTime;
	private long _totalDeleteTime;
	
	public int get_totalInserts() {
		return _totalInserts;
	}

	public long get_totalInsertTime() {
		return _totalInsertTime;
	}

	public int get_totalDeletes() {
		return _totalDeletes;
	}

	public long get_totalDeleteTime() {
		return _totalDeleteTime;
	}

	private int _totalInserts;
	private int _totalDeletes;
	private int _tableCounterUpdatesInserts;
	private int _tableCounterDeletes;
	private long _tableUpdatesTime;
	
	ArrayList<String> _columnsToUpdate;
	
	//Enumeration to make an if-query based on which Table-Tag was started
	public enum ElementType
	{
		Unknown,
		
		Tables,
		
		TableDeletes,
		
		TableHeader,
		
		TableUpdates,
		
		Urow,
		
		V,

		Bin,
		
		TablePartialUpdates,
		
		TableLazyLoading,
		
		LazyLoadingMoreData,
		
		LazyLoadingRestartSeconds,
		
		TableName
	}

	boolean _lazyLoadingInfo;
	
	/**
	 * Constructor.
	 * 
	 * @param isInitSync
	 *            true for an initial sync; partial row updates are skipped
	 *            then.
	 * @param deletesFromServer
	 *            the deletes from the server, passed on when deleting rows
	 * @param tableStats
	 *            the table statistics.
	 * @param uploadList
	 *            the sync items per table name
	 * @param caller
	 *            the calling sync instance
	 * @param dba
	 *            the database adapter reference
	 * @param culture
	 *            cultureinfo is needed to convert the text values correctly to
	 *            float or date and so on.
	 * @param rowChanges
	 *            collects the inserted, updated and deleted rows
	 * @param isDbGuidAsString
	 *            whether the database stores guids as strings
	 */
	public MosysDataHandler(boolean isInitSync, MosysDeleteList deletesFromServer,
			Hashtable<String, MosysTableStatistic> tableStats, HashMap<String, Vector<MosysSyncItem>> uploadList, ICallBackMosys caller, MosysDB dba,
			String culture, MosysTableChanges rowChanges, boolean isDbGuidAsString) {
		super();
		_isInitSync = isInitSync;
		_allDeletesFromServer = deletesFromServer;
		_tableStats = tableStats;
		_uploadList = uploadList;
		_caller = caller;
		_dba = dba;
		_culture = culture;
		_rowChanges = rowChanges;
		_isDbGuidAsString = isDbGuidAsString;
		
		// Tracks whether we are inside tablelazyloading, so that t elements elsewhere are treated
		// as plain table names.
		_lazyLoadingInfo = false;
	}
	
	public void startDocument() throws SAXException 
    { 
        // Per-document state is reset here so one handler can parse several streams. _tableStats,
        // _moreDataTables and _restartSyncSec carry over.
        _currentElementType = ElementType.Unknown;
        _hasMosysDataUpdates = false;
        
        _totalInserts = 0;
        _totalDeletes = 0;
        _totalInsertTime = 0;
        _counter = 0;
        _tableSyncItemList = null;
        _tableUpdatesTime = 0;
        _currentStat = null;
        _totalDeleteTime = 0;
        _currentTableName = null;
        _row = null; 
        _isNull = false;
        _binValue = false;
        _tableSyncItemDeletesList = null;
        
        // The tombstone upload list is looked up once per document and passed to every row insert
        // of every table.
        if (_uploadList.containsKey("__mosysTombstone"))
        	_tableSyncItemDeletesList = _uploadList.get("__mosysTombstone");
        
		_tableCounterUpdatesInserts = 0;
		_tableCounterDeletes = 0;
		// Denominator for the progress callbacks. For example, the third tableupdates of 10 tables
		// reports 3 of 10.
		_totalTableWithServerDataCount = _dba.getTablesWithServerDataCount().intValue();
    }


    public void endDocument() throws SAXException {

    }

    public void startElement(String namespaceURI, 
	                            String localName,
	                            String qName, 
	                            Attributes atts)
	    throws SAXException{

		
        //tables = Stuff for all tables
        if ("tables".equals(localName)) 
        {
        	_currentElementType = ElementType.Tables;
        	_currentTableName = null;
        }
        //Deletes for one table
        else if("tabledeletes".equals(localName))
        {
        	_currentElementType = ElementType.TableDeletes;
        	
        	//Only used when callback is provided.
        	//Update progressbar (etc.) view.
        	_currentTableName = atts.getValue(0);
        	
        	// Delete and update counters run separately, so each phase reports its own 1..N
        	// progress.
        	_tableCounterDeletes++;
        	if (_caller != null)
        	{
        		_caller.MosysProcessTableChanged(_currentTableName, ICallBackMosys.MosysTypeOfChange.Delete, ICallBackMosys.MosysProcessPhase.ApplyData, _tableCounterDeletes, _totalTableWithServerDataCount);
        	}
        }
        //Information about one complete table-dataset
        else if ("tableheader".equals(localName)) 
        {
        	_currentElementType = ElementType.TableHeader;
        	
        	//Saving the tablename in a local string (makes it easy to put the counter into to right table
        	String tableStatTableName = atts.getValue(0);

    		//Fill the localName into our data-object
    		MosysTableStatistic tabS = new MosysTableStatistic(tableStatTableName);
    		_tableStats.put(tableStatTableName, tabS);
    		
    		//Save the currentTableName to make it easier to acces it in child-tags
    		_currentTableName = tableStatTableName;
    		
        }
        //Updates for one table
        else if ("tableupdates".equals(localName))
        {
        	_tableCounterUpdatesInserts++;
        	_currentElementType = ElementType.TableUpdates;	
            
        	// The urow end handler branches on this mode, so it must be set before any urow of
        	// this table.
        	_currentUpdateMode = UpdateMode.Full;
        	
        	//Save the currentTableName to make it easier to access it in child-tags
        	_currentTableName = atts.getValue(0);

        	_tableSyncItemList = null;
        	if (_uploadList.containsKey(_currentTableName))
        		_tableSyncItemList = _uploadList.get(_currentTableName);
    	
    		/* Init call back
    		 * Only used when callback is provided.
    		 * Update progressbar (etc.) view.
    		 */
    		if (_caller != null)
    			_caller.MosysProcessTableChanged(_currentTableName, ICallBackMosys.MosysTypeOfChange.Update, ICallBackMosys.MosysProcessPhase.ApplyData, _tableCounterUpdatesInserts, _totalTableWithServerDataCount);

            Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "Tableupdates for table: " + _currentTableName, TAG);

            _tableUpdatesTime = Controller.get().clock_getCurrentTimeMillis();
            
            //Get correct table to fill it with interesting data
            _currentStat = _tableStats.get(_currentTableName);

            //Reset counter
            _counter = 0;
            
            //Database-Adapter has to prepare the correct columnnames
            _dba.prepareInsertCommand(_currentTableName, _dba.getColumnNames(_currentTableName), _culture);
    		
        }
        else if("tablepartialupdates".equals(localName))
		{
			_currentElementType = ElementType.TablePartialUpdates;
			_currentUpdateMode = UpdateMode.Partial;

        	//Save the currentTableName to make it easier to access it in child-tags
			_currentTableName = atts.getValue(0);
			
			// The second attribute lists the columns to update, separated by semicolons. For
			// example, "Name;Qty" gives [Name, Qty].
			String[] tmpCol = atts.getValue(1).split(";");
			
			// Arrays.asList is fixed-size; copying into an ArrayList makes the list resizable.
			_columnsToUpdate = new ArrayList<String>(Arrays.asList(tmpCol));
			
        	_tableSyncItemList = null;
        	if (_uploadList.containsKey(_currentTableName))
        		_tableSyncItemList = _uploadList.get(_currentTableName);

            Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "Partial updates for table: " + _currentTableName, TAG);

            _tableUpdatesTime = Controller.get().clock_getCurrentTimeMillis();

			//Get correct table to fill it with interesting data
			_currentStat = _tableStats.get(_currentTableName);

			//Reset counter
			_counter = 0;

			//Database-Adapter has to prepare the correct columnnames
            _dba.prepareInsertCommand(_currentTableName, _dba.getColumnNames(_currentTableName), _culture);
		}
		//Inserts or updates for one row
        else if ("urow".equals(localName)) 
        {
        	
        	_currentElementType = ElementType.Urow;
        	//Count the inserts (for statistics)
        	_counter++;
        	_totalInserts++;

        	//Reset the row
        	_row = new ArrayList<MosysCell>(); 

        }
        //Column
        else if ("v".equals(localName)) 
        {
        	_currentElementType = ElementType.V;

        	//Initializing for parsing
        	_binValue = false;
        	_isNull = false;
        	
        	//If the current column contains Null add an empty column and do nothing
        	String null_v = atts.getValue("","n");
        	if(null_v != null)
        	{
        		_isNull = true;
        		_row.add(new MosysCell(null,true));
        	}
        }
		else if("bin".equals(localName))
		{
			_currentElementType = ElementType.Bin;

            // Makes the v end handler skip this value; the bin end handler adds it instead.
            _binValue = true;
		}
        else if ("tablelazyloading".equals(localName)) {
        	_currentElementType = ElementType.TableLazyLoading;
        	_lazyLoadingInfo = true;
        }
        else if("moredata".equals(localName))
        {
        	_currentElementType = ElementType.LazyLoadingMoreData;
        	_moreDataTables = new ArrayList<MosysMoreDataInfo>();
        }
        else if("t".equals(localName))
        {
        	if (_lazyLoadingInfo)
        	{
        		// Attributes are only available at the start tag, while the table name arrives
        		// later as text. They are kept until the t end tag.
        		_currentAttributes = ReadAllAttributes(atts);
        	}
        	_currentElementType = ElementType.TableName;
        }
        else if("restartSec".equals(localName))
        {
        	_currentElementType = ElementType.LazyLoadingRestartSeconds;
        }
        //Default
        else
        {
        	_currentElementType = ElementType.Unknown;
        }
    }

    /**
     * Maps attributes by local name. If two share a local name, the later value wins.
     */
    protected HashMap<String, String> ReadAllAttributes(Attributes A)
	{
		int nCount;
		HashMap<String, String> allAttributes = new HashMap<String, String>();
		
		nCount = A.getLength();
		
		for (int i=0; i<nCount;i++)
		{
			allAttributes.put(A.getLocalName(i), A.getValue(i));
		}
		
		return allAttributes;
	}

	public void endElement(String namespaceURI,
                        String localName,
                        String qName) 
    	throws SAXException {

        if ("tableupdates".equals(localName)) 
        {
            _dba.closeInsertCommand();
            Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, " TABLE UPDATE/INSERT TIME FOR UPDATING " + _counter + " RECORDS IN TABLE " + _currentTableName + ": " + (Controller.get().clock_getCurrentTimeMillis() - _tableUpdatesTime) + " MS", TAG);

            _totalInsertTime += Controller.get().clock_getCurrentTimeMillis() - _tableUpdatesTime;
            
            // Listener errors are logged and swallowed, so a failing callback does not abort the
            // sync.
            if(_counter > 0 && _caller!=null)
        	{
        		try
        		{
        			_caller.MosysTableDataModified(_currentTableName, ICallBackMosys.MosysTypeOfChange.Update);
        		}
        		catch(Exception ex)
        		{
        			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, "Error in Event MosysTableDataModified (Update): " + ex.toString(), StringHelpers.StacktraceToString(ex));
        		}
        	}
        }
        else if ("urow".equals(localName)) 
        {
        	if(_currentUpdateMode == UpdateMode.Full) //Normal update mode with full rows (Insert/Update)
        	{
	            int inRows;
	            try
	            {
	            	inRows = _dba.sync_insertOrUpdateSingleRow(_currentTableName, _row, _culture, _isInitSync, false, _tableSyncItemList, _tableSyncItemDeletesList, _isDbGuidAsString,null);
	            }
	            catch(Exception ex)
	            {
			            	
	            	Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, "Error while Insert/Update Row: " +  ex.toString(), StringHelpers.StacktraceToString(ex));
	            	// Wrapping in SAXException stops the parse at this row; earlier rows stay
	            	// written.
	            	throw new SAXException(ex);
	            }
	            
	            //Add a data-set to the Insert/updates statistic
	            if (inRows == 1)
	            {
	            	_currentStat.add_updates();
	            	// The content of the last cell is recorded as the row key. A row with no cells
	            	// throws here.
	            	_rowChanges.addUpdate(_currentTableName, _row.get(_row.size() - 1).getContent());
	            }
	            else
	            {
	            	_currentStat.add_insert();
	            	_rowChanges.addInsert(_currentTableName, _row.get(_row.size() - 1).getContent());
	            }
	            
	            _tableStats.put(_currentTableName, _currentStat);
	            
	            
	            
	            if (!_hasMosysDataUpdates)
	            	_hasMosysDataUpdates = true;
	            
	            //after a row was added -> reset the statement
	            _dba.resetInsertCommand();
        	}
        	else if(_currentUpdateMode == UpdateMode.Partial && !_isInitSync)//Normal update mode with partial rows (Update)
        	{
	            int inRows;
	            try
	            {
	            	inRows = _dba.sync_insertOrUpdateSingleRow(_currentTableName, _row, _culture, _isInitSync, true, _tableSyncItemList, _tableSyncItemDeletesList, _isDbGuidAsString,this._columnsToUpdate);
	            }
	            catch(Exception ex)
	            {
			            	
	            	Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, "Error while partial update row: " +  ex.toString(), StringHelpers.StacktraceToString(ex));
	            	throw new SAXException(ex);
	            }
	            
	            //Add a data-set to the Insert/updates statistic
	            if (inRows > 0)
	            {
	            	_currentStat.add_partialUpdates();
	            	_rowChanges.addUpdate(_currentTableName, _row.get(_row.size() - 1).getContent());
	            }

	            _tableStats.put(_currentTableName, _currentStat);
	            
	            if (!_hasMosysDataUpdates)
	            	_hasMosysDataUpdates = true;
	            
	            //after a row was added -> reset the statement
	            _dba.resetInsertCommand();
        	}
        	
        }
        else if ("v".equals(localName))
        {
        	//If a column is null, its already taken care of in the startElement-Tag
            if (!_isNull)
            {
            	//Binary values are added when the bin tag ends
            	if (!_binValue)
            	{
                _row.add(new MosysCell(this._text.toString(), false));	
            	}
                // Cleared so the next v starts as non-binary even if this one had a bin child.
                _binValue = false;
            }
        }
        else if("bin".equals(localName)){
        	if(!_isNull)
        		_row.add(new MosysCell(this._text.toString(), false));	
        }
        else if ("tabledeletes".equals(localName) && !StringHelpers.IsNullOrEmpty(_text.toString()))
        {
        	
        	String deleted = _text.toString();
        	
        	// Ids are separated by semicolons. For example, "a;b;c" gives 3 deletes.
        	Vector<String> del = StringHelpers.splitString(deleted, ';'); 	
        	// Needs an earlier tableheader for this table, like the update path.
        	MosysTableStatistic _tab = _tableStats.get(_currentTableName);
        	
        	
        	//Update Statistic Information
        	int newDel = del.size();
        	Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, " Delete " + newDel + " dataRow(s) in table " + _currentTableName, TAG);
        	_totalDeletes += newDel;       	
        	
            long _delTime = Controller.get().clock_getCurrentTimeMillis();
            try
            {
            
            	_dba.sync_deleteTableRows(_currentTableName, del, _allDeletesFromServer);
            
            }
            catch(Exception ex)
            {
    			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, "Error while Deleting rows: " +  ex.toString(), StringHelpers.StacktraceToString(ex));
            	throw new SAXException(ex);
            }
            
        	long total = Controller.get().clock_getCurrentTimeMillis() - _delTime;
        	Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, " Delete Record(s) in table: " + total + " ms", TAG);
            
            _totalDeleteTime += total;
            
            
            //Remember the last change for the UI
            for(String guid: del)
            	_rowChanges.addDelete(_currentTableName,guid);
            
            //Add the newly created TableStatistic to the list
            _tab.add_deletes(del.size());
            _tableStats.put(_currentTableName, _tab);
            if (!_hasMosysDataUpdates)
            	_hasMosysDataUpdates = true;

            if (newDel > 0 && this._caller != null)
            {
            	try
            	{
            		this._caller.MosysTableDataModified(_currentTableName, ICallBackMosys.MosysTypeOfChange.Delete);
            	}
            	catch (Exception ex)
            	{
            		Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, "Error in Event MosysTableDataModified (Delete): " + ex.toString(), StringHelpers.StacktraceToString(ex));
            	}
            }
        }
        else if("tablelazyloading".equals(localName))
        {
        	_lazyLoadingInfo = false;
        }
        else if("t".equals(localName))
        {
    		if (_lazyLoadingInfo)
    		{
    			long cnt = 0; 
    			
    			if (_currentAttributes != null && _currentAttributes.containsKey("cnt"))
    			{
    				String cntString = _currentAttributes.get("cnt");
    				
    				if (cntString != null)
    				{
    					// A cnt that is not numeric throws NumberFormatException out of the
    					// parser. A missing cnt leaves the server count at 0.
    					cnt = Long.valueOf(cntString);
    				}
    			}
    			
    			// The text of t is the table name, used both for the local count and for the
    			// entry.
    			long localCount = _dba.getTableCount(this._text.toString());
    			MosysMoreDataInfo mo = new MosysMoreDataInfo();
    			mo.setTableName(this._text.toString());
    			mo.setTableCountClient(localCount);
    			mo.setTableCountServer(cnt);
    			_moreDataTables.add(mo);
    		}
        }
        else if("restartSec".equals(localName))
        {
        	// An empty or non-numeric value throws NumberFormatException out of the parser.
        	_restartSyncSec = Integer.parseInt(this._text.toString());
        }
        //Reset the text-value
       	_text = new StringBuilder();
    }

    public void characters(char[] ch, int start, int length)
    	throws SAXException {
    	
        // The parser may split one text node over several calls, so chunks are appended rather
        // than assigned.
        String lecture = new String(ch, start, length);
        _text.append(lecture);
    }
    
    public enum UpdateMode
	{
    	Full,
    	
    	Partial
	}
    
	/**
	 * Starts as Full; only tableupdates and tablepartialupdates change it.
	 */
	UpdateMode _currentUpdateMode = UpdateMode.Full;
}
