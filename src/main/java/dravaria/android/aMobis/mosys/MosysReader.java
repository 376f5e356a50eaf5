/*
 * Reads the server's replies for one publication: a server version, a sync status, a configuration
 * that defines the tables, and a data file of row changes. ReadServerVersion, ReadSyncStatus and
 * ReadConfig consume elements from a KXmlParser that the caller has already positioned.
 * ReadSyncDataSAX parses a whole stored file with SAX through MosysDataHandler. The culture that
 * ReadSyncStatus captures is handed to that handler, so the status should be read before the sync
 * data. ReadConfig applies the schema through MosysDB, either by rebuilding the database or by
 * altering it step by step.
 */
package dravaria.android.aMobis.mosys;

import android.text.TextUtils;

import dravaria.android.aMobis.db.DBException;
import dravaria.android.aMobis.db.MosysDB;
import dravaria.android.aMobis.db.mosys.Column;
import dravaria.android.aMobis.db.mosys.DBTable;
import dravaria.android.aMobis.db.mosys.Index;
import dravaria.android.aMobis.dualClient.ApplicationLog;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.VersionInfo;
import dravaria.android.aMobis.util.kXML.parser.KXmlParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses mosys data updates from server 
 *
 */
public class MosysReader {

	private final static String TAG = "mobis_" + MosysReader.class.getSimpleName();
	
	boolean comment = true; 
	
	/**
	 * Set only by ReadSyncStatus from its culture element, and null until then; ReadSyncDataSAX
	 * passes it to MosysDataHandler.
	 */
	private String culture = null;
	
	
	/**
	 * Passed unchanged to MosysDataHandler, so it must be assigned before ReadSyncDataSAX is
	 * called.
	 */
	public ICallBackMosys _caller = null;
	
	long totalParseTime = 0; 
	long totalInsertTime = 0; 
	long totalUpdateTime = 0; 
	long totalDeleteTime = 0;
	
	String _publication = null; 
	/** Database connection object */
	private MosysDB _dba = null;
	
	/** Flag indicating whether guids are stored as String not as byte[]-Array*/
	private boolean _isDbGuidAsString = true; 

	/**
	 * Replaced at the start of every ReadSyncDataSAX call and filled by the handler during
	 * parsing.
	 */
	MosysTableChanges _rowChanges = null;
	
	/** 
	 * Constructor to initialize MosysDataReader
	 * @param publication name of publication to read data for
	 * @param dba MosysDB instance to perform sql operations
	 * @param isDbGuidAsString flag indicating whether id's are stored as string in db
	 */
	public MosysReader(String publication, MosysDB dba, boolean isDbGuidAsString) {
		_publication = publication;
		_dba = dba;
		_isDbGuidAsString = isDbGuidAsString;
		// An empty instance is created here so that getRowChanges does not return null before any
		// sync file has been read.
		_rowChanges = new MosysTableChanges(publication);
	}
	
	/**
	 * Get changed row ids. Method call must be made after ReadSyncDataSAX() 
	 * @return
	 */
	public MosysTableChanges getRowChanges() {
		return _rowChanges;
	}
	
	public VersionInfo ReadServerVersion(KXmlParser parser) throws IOException, XmlPullParserException, dravaria.android.aMobis.util.kXML.parser.XmlPullParserException
	{
		// require throws unless the parser sits on a server-version start tag. Only text that
		// directly follows that tag is used; any other first event, such as a child element or an
		// end tag, yields null.
		parser.require(KXmlParser.START_TAG, "", "server-version");
		if (parser.next() == KXmlParser.TEXT) {
			String temp = parser.getText(); 
			VersionInfo info = new VersionInfo(temp);
			return info;
		}
		return null; 
	}
	
	/**
	 * Walks the children of sync-status and copies each known element into a fresh MosysStatus;
	 * children with other names are not stored. The loop stops when toNextTag reaches an end tag
	 * instead of a start tag, which ends the status element.
	 */
	public MosysStatus ReadSyncStatus(KXmlParser parser) throws IOException, XmlPullParserException, dravaria.android.aMobis.util.kXML.parser.XmlPullParserException {
		MosysStatus ret = new MosysStatus(); 
		parser.require(KXmlParser.START_TAG, "", "sync-status");
		String stat = parser.getAttributeValue(null, "status");
		ApplicationLog.LogLevelInternal loglevel = ApplicationLog.LogLevelInternal.Debug; 
		Controller.logMessageInternal(loglevel, TAG, "MOSYS_STATUS FROM SERVER: " + stat, TAG);
		ret.setStat_status(stat);
		
		while (parser.toNextTag() == KXmlParser.START_TAG)
		{
			String name = parser.getName();
			if (name.equals("errormessage")) {
				String val = parser.next() == KXmlParser.TEXT?  parser.getText() : "";
				ret.setStat_errorMsg(val);
			} else if (name.equals("uid")) {
				String val = parser.next() == KXmlParser.TEXT?  parser.getText() : "";
				// An empty uid element gives "" here, and Long.parseLong then throws
				// NumberFormatException, which reaches the caller; hid and protocol behave the
				// same way.
				ret.setStat_uid(Long.parseLong(val));
			} else if (name.equals("publicationname")) {
				String val = parser.next() == KXmlParser.TEXT?  parser.getText() : "";
				ret.setStat_publicationName(val);
			} else if (name.equals("startdatetime")) {
				// The local attribute must be read while the parser is still on the start tag. It
				// also serves as the startdatetime value when the element has no text.
				String local = parser.getAttributeValue("", "local");
				ret.setStat_localstartdatetime(local);
				String val = parser.next() == KXmlParser.TEXT?  parser.getText() : local;
				ret.setStat_startdatetime(val);
			} else if (name.equals("username")) {
				String val = parser.next() == KXmlParser.TEXT?  parser.getText() : "";
				ret.setStat_friendlyName(val);
			} else if (name.equals("culture")) {
				// Kept in the field as well, so that a later ReadSyncDataSAX can pass it to the
				// data handler.
				culture = parser.next() == KXmlParser.TEXT?  parser.getText() : "";
				ret.setStat_culture(culture);
			} else if (name.equals("minwaittime")) {
				// The numeric limits are set only when text is present; otherwise MosysStatus
				// keeps its int default of 0.
				if (parser.next() == KXmlParser.TEXT) {
					int val = Integer.parseInt(parser.getText());
					ret.setMinWaitTime(val);
				}
			} else if (name.equals("maxwaittime")) {
				if (parser.next() == KXmlParser.TEXT) {
					int val = Integer.parseInt(parser.getText());
					ret.setMaxWaitTime(val);
				}
			} else if (name.equals("maxretries")) {
				if (parser.next() == KXmlParser.TEXT) {
					int val = Integer.parseInt(parser.getText());
					ret.setMaxRetries(val);
				}
			} else if (name.equals("hid")) {
				String val = parser.next() == KXmlParser.TEXT?  parser.getText() : "";
				ret.setStat_hid(Long.parseLong(val));
			} else if (name.equals("protocol")) {
				String val = parser.next() == KXmlParser.TEXT?  parser.getText() : "";
				ret.setProtocol(Integer.parseInt(val));
			}
			// After a value is read, the parser sits on the text. This step moves it to the
			// child's end tag, so that the next toNextTag reaches the following sibling rather
			// than that end tag.
			if (parser.getEventType() != KXmlParser.END_TAG) {
				parser.toNextTag();
			}
		}
		
		return ret;
	}
	
	/**
	 * ReInitNeeded true means the publication's tables are rebuilt from scratch. ReInitTables and
	 * ReInitColumns come only from a successful config check, so they stay null when a rebuild is
	 * forced or the check fails.
	 */
	public class ReadConfigResult
	{
		boolean ReInitNeeded = false;
		ArrayList<String> ReInitTables = null;
		Map<String, ArrayList<String>> ReInitColumns = null;
	}
	
	/**
	 * Read configuration (table schema) from xml stream and initialize sqlite database 
	 * @param parser KXmlParser instance that points to the input data stream
	 * @param publication_id - ID of publication to create config for
	 * @param forceReInit - if true config check is skipped and database is re-initialized
	 * @param parallelSyncsActive - passed on to the config check
	 * @throws DBException
	 * @throws IOException
	 * @throws MosysException
	 * @throws XmlPullParserException
	 * @throws Exception
	 */
	public ReadConfigResult ReadConfig(KXmlParser parser, long publication_id, boolean forceReInit, int parallelSyncsActive) throws DBException, IOException, 
		MosysException, XmlPullParserException, Exception {
		ReadConfigResult ret = new ReadConfigResult();  
		// read config
        // Check which Parser Node we have
		String alias = null;
		// retention time in minutes
		int retentionTime = 0; 
        // Handles the top-level children header, tables and syncvars in document order. The header
        // must come before tables, because the parallelSyncs type (alias) feeds Column.setDatatype
        // and the retention time feeds UpdatePublicationInfo.
        while (parser.toNextTag() == KXmlParser.START_TAG)
        {
        	if (parser.getName().equals("header"))
        	{
        		// Scans every event inside header until its own end tag; nested end tags with
        		// other names do not stop the loop.
        		do 
        		{
        			parser.next();
        			if (parser.getEventType() == KXmlParser.START_TAG && parser.getName().equals("parallelSyncs"))
                	{
            		 alias = parser.getAttributeValue(null, "type");
            	    }
            		else if (parser.getEventType() == KXmlParser.START_TAG && parser.getName().equals("retention"))
            		{
            		// check retentiontime in minutes
            		retentionTime = Integer.parseInt(parser.getAttributeValue(null, "time"));
            		}
        		} while (!(parser.getEventType() == KXmlParser.END_TAG) || (parser.getEventType() == KXmlParser.END_TAG && !parser.getName().equals("header")));
        	}
        	else if (parser.getName().equals("tables"))
        	{
        		// Collects every table definition in document order; both the config check and
        		// table creation work on this list.
        		ArrayList<DBTable> dbt = new ArrayList<DBTable>();
        		do
        		{
        			parser.toNextTag();
        			if (parser.getEventType() == KXmlParser.START_TAG && parser.getName().equals("table"))
        			{
                		DBTable dt = new DBTable(parser.getAttributeValue(null, "name"));
                		dt.setSyncMode(parser.getAttributeValue(null, "syncmode"));
                		dt.setSchema(parser.getAttributeValue(null, "schema"));
                		dt.setConflictPolicy(parser.getAttributeValue(null, "conflictpolicy"));
                		dt.setPkIndexType(parser.getAttributeValue(null, "pkIndexType")); 

                		dbt.add(dt);
                		
        				// Reads the children of one table until its closing table tag.
        				do 
        				{
        					parser.toNextTag();
        	        		if (parser.getEventType() == KXmlParser.START_TAG)
        	        		{
        	                	if (parser.getName().equals("column"))
        	        			{
        	                		// The guid flag given to the constructor decides how guid
        	                		// columns are typed and how their defaults are converted.
        	                		Column c = new Column(parser.getAttributeValue(null, "name"), this._isDbGuidAsString);
        	                		c.setDatatype(alias, parser.getAttributeValue(null, "type"));
        	                		// Boolean.parseBoolean returns false for a missing attribute,
        	                		// so null, unique, primarykey and sync all default to false.
        	                		c.setNullable(Boolean.parseBoolean(parser.getAttributeValue(null, "null")));
        	                		c.setUnique(Boolean.parseBoolean(parser.getAttributeValue(null, "unique")));
        	                		c.setPrimarykey(Boolean.parseBoolean(parser.getAttributeValue(null, "primarykey")));
        	                		c.setSync(Boolean.parseBoolean(parser.getAttributeValue(null, "sync")));
        	                		String defVal = parser.getAttributeValue("", "default");
        	                		if (defVal != null) {
        	                			// A default is converted through
        	                			// Column.convertSQLFunctions only when the attribute is
        	                			// present, using the column type that has just been set.
        	                			c.setDefaultVal(Column.convertSQLFunctions(defVal, this._isDbGuidAsString, c.getDatatype()));
        	                		}
        	                		dt.addColumn(c);
        	                		// Steps off the start tag so that the loop condition sees this
        	                		// column's own end tag, not the table's, and continues.
        	                		parser.next();
        	        			} else if (parser.getName().equals("condition")) {
        	        				parser.next();
        	        			} else if (parser.getName().equals("index")) {
        	        				Index index = new Index();
        	        				index.set_name(parser.getAttributeValue(null, "indexname"));
        	        				index.set_columns(parser.getAttributeValue(null, "columns"));
        	        				index.set_tableName(dt.getTableName());
        	        				String type = parser.getAttributeValue(null, "type");
        	        				index.set_indexType(Index.GetIndexType(type)); 
        	        				// An index without a name or a column list is built but never
        	        				// added to the table.
        	        				if (index.get_name() != null && index.get_columns() != null) {
                    					dt.addIndex(index);
        	        				}
        	        				parser.next();
        	        			} else if (parser.getName().equals("script")) {
        	        				if (parser.next() == KXmlParser.TEXT) {
        	        					dt.setAdditionalTableScript(parser.getText());
        	        				}
        	        			}
        	        		}
        				} while (!(parser.getEventType() == KXmlParser.END_TAG) || (parser.getEventType() == KXmlParser.END_TAG && !parser.getName().equals("table")));
        			}
        		}
        		while (!(parser.getEventType() == KXmlParser.END_TAG) || (parser.getEventType() == KXmlParser.END_TAG && !parser.getName().equals("tables")));
        		
        		// Stays null when forceReInit is set. ReInitNeeded then remains true, so the
        		// incremental branch that reads configCheck is not taken.
        		MosysConfigHelper.ConfigCheckResult configCheck = null; 
        		
        		ret.ReInitNeeded = true;
        		
        		if (!forceReInit) { 
	        		try {
	        			// Compares the parsed tables with what the database already holds. Any
	        			// exception falls back to a full rebuild.
	        			configCheck = new MosysConfigHelper().CheckChanges(_dba, dbt, _publication, parallelSyncsActive);
	        			ret.ReInitNeeded = configCheck.ReInitNeeded;
	        			ret.ReInitTables = configCheck.TablesGetAllData;
	        			ret.ReInitColumns = configCheck.ReInitColumns;
	        		} catch (Exception ex) {
	        			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, "Error while Mosys Config Check: " + ex.toString(), StringHelpers.StacktraceToString(ex));
	        			ret.ReInitNeeded = true; 
	        		}
        		}
        		
        		if (ret.ReInitNeeded) {
        			// A full rebuild first backs up the current database, but only when this
        			// publication already has meta infos.
        			if (_dba.has_MetaInfos(_publication))
	        		{
	        			// backup Database
	        			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "Backup Database...", TAG + ".ReadConfig");
	        			_dba.backupAndCreateNewDatabase();
	        		}
	        		// If upgrading the base tables fails, they are created fresh instead; the
	        		// publication tables are then created on top in either case.
	        		try {
	        			// update Tablestructure over the App-Update
	        			_dba.upgradeTables(); 
	        		} catch (Exception e1) {
	        			// ok, Database Structure has to be created
	        			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e1.toString(), StringHelpers.StacktraceToString(e1));
	        			_dba.createTables(); 
	        		}
	        		
	        		// create tables and indexes
	        		_dba.createTables(dbt, publication_id, true);
        		} else {
        			// The incremental path takes a backup only when tables are recreated or
        			// columns are reinitialised.
        			if ((configCheck.getRecreateTables() != null && configCheck.getRecreateTables().size() > 0) || 
        					(ret.ReInitColumns != null && ret.ReInitColumns.size() > 0)) { 
        				_dba.backupDatabase();
        			}
        			
        			// make changes using ALTER TABLE statements
        			for (String q : configCheck.AlterTableCommands) {
        				_dba.get_db().execSQL(q);
        			}
        			
        			// update any DBTable infos
        			for (DBTable t : configCheck.AlterTables.values()) {
        				_dba.UpdatePublicationTableInfo(t, publication_id);
        			}
        			
        			// drop Indices
        			for (String q : configCheck.DropIndexCommands) {
        				_dba.get_db().execSQL(q);
        			}
        			
        			// drop all tables
        			for (String q : configCheck.DropTableCommands) {
        				_dba.get_db().execSQL(q);
        			}
        			
        			// delete DbTable meta infos
        			for (String tablename : configCheck.DropTables) {
        				_dba.DeletePublicationTableInfo(tablename);
        			}
        			
        			// create all indices
        			for (String q : configCheck.CreateIndexCommands) {
        				_dba.get_db().execSQL(q);
        			}
        			
        			// recreate Tables
        			for (MosysConfigHelper.SchemaCheckInfoTable recreate: configCheck.getRecreateTables()) {
        				// Each recreated table loses its indices and triggers and is renamed to a
        				// temporary name; for a table ORDERS that name is __mosysTmpORDERS.
        				_dba.removeTableIndicesAndTriggers(recreate.OldDbTable.getTableName());
        				String backupTableName = String.format("__mosysTmp%s", recreate.OldDbTable.getTableName());
        				_dba.renameTable(recreate.OldDbTable.getTableName(), backupTableName);
            			
            			// create new table
        				ArrayList<DBTable> newTables = new ArrayList<DBTable>();
        				newTables.add(recreate.NewDbTable);
            			this._dba.createTables(newTables, publication_id, false);
            			if (recreate.CopyData) {
            				// A copy of the old definition is renamed to the temporary name, so
            				// copyTableData reads from the renamed table.
            				DBTable oldDbTable = new DBTable(recreate.OldDbTable); // old table now lives under the backup table name
            				oldDbTable.setTableName(backupTableName);
            				this._dba.copyTableData(oldDbTable, recreate.NewDbTable); // copy data
            				// Commits the copied rows and opens a new transaction before the
            				// temporary table is deleted. This assumes a transaction was already
            				// open on entry.
            				_dba.endTransaction(true);
            				_dba.startTransaction();
            			} 
        				this._dba.deleteTable(backupTableName); // delete backuptable
        			}
        			
        			
        			// create new tables
        			this._dba.createTables(configCheck.CreateTables, publication_id, false);
        			this._dba.CreateConstraints();
        			// Commits the incremental changes and leaves a new transaction open for the
        			// caller.
        			_dba.endTransaction(true);
        			_dba.startTransaction();
        		}
        		
        		// Both paths then store the table infos for every parsed table and the publication
        		// info with the retention time.
        		for (DBTable t : dbt) {
        			_dba.UpdatePublicationTableInfo(t, publication_id);
        		}
        		
				// update Publication Infos if Upgrade or regular Update
        		_dba.UpdatePublicationInfo(dbt, this._publication, retentionTime, publication_id);
        	}
        	else if (parser.getName().equals("syncvars"))
        	{
        		// Moves to the first child. Each var's name and type is stored, and the following
        		// one or two next() calls move through its end tag to the next sibling.
        		parser.next();
        		while (parser.getEventType() == KXmlParser.START_TAG && parser.getName().equals("var"))
        		{
            		String name = parser.getAttributeValue(null, "name");
            		String type = parser.getAttributeValue(null, "type");
            		this._dba.sync_InsertPublicationVar(name, type, publication_id);
            		Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "Sync var: " + name + " saved!", TAG);
            		parser.next();
            		if (parser.getEventType() == KXmlParser.END_TAG) {
            			parser.next();
            		}
        		}
        	}
        	
        }
        return ret;
	}
	
	/**
	 * Returned by ReadSyncDataSAX and filled entirely from the MosysDataHandler after parsing.
	 */
	public class ReadSyncDataResult
	{
		public boolean HasMosysDataUpdates = false;
		/** If there are more data packages available, the info is stored here */
		public ArrayList<MosysMoreDataInfo> MoreDataTables;
		/** Sync should be restarted at the earliest after this amount of seconds - read from Mosys Sync Data File */ 
		public int RestartSyncSec = 0;
	}
	
	/**
	 * Parses the named stored file with SAX. MosysDataHandler applies the rows to the database and
	 * fills statistics, deleteList, syncItems and the row changes. Constraints are created only
	 * after a first full sync, and the result is copied from the handler.
	 */
	public ReadSyncDataResult ReadSyncDataSAX(String filename, Hashtable<String, MosysTableStatistic> statistics, boolean firstFullSync, MosysDeleteList deleteList, HashMap<String, Vector<MosysSyncItem>> syncItems) throws MosysException, IOException, XmlPullParserException, Exception {
		
		// A new instance on every call, so getRowChanges reports only the most recently parsed
		// file.
		_rowChanges = new MosysTableChanges(_publication);
		
		long startTime = 0; 
		// culture is whatever the last ReadSyncStatus found, or null if no status has been read.
		MosysDataHandler handler = new MosysDataHandler(firstFullSync, deleteList, statistics, syncItems, _caller, _dba, culture, _rowChanges, _isDbGuidAsString);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        XMLReader xmlReader = parser.getXMLReader();
        // do not resolve external entities from the sync file
        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        xmlReader.setContentHandler(handler);
        
    	// The start time measures the whole parse and save for the total-time log line.
    	startTime = Controller.get().clock_getCurrentTimeMillis();
    	
        FileInputStream stream = Controller.get().openFileInput(filename);
    	try {
    	xmlReader.parse(new InputSource(stream));
    	}finally {
    	    if (stream != null) {
    	        stream.close();
    	    }
    	    // Runs in finally, so the handler's insert command is closed even when parsing throws.
    	    _dba.closeInsertCommand();
    	}
    	
    	// create constraints if first full sync
    	if (firstFullSync) {
    		// Constraints are created here only for a first full sync, after all rows have been
    		// inserted.
    		_dba.CreateConstraints();
    	}
    	
    	ApplicationLog.LogLevelInternal loglevel = ApplicationLog.LogLevelInternal.Debug; 
    	Controller.logMessageInternal(loglevel, TAG, "TOTALINSERTS: " + handler.get_totalInserts() + " TIME: " + handler.get_totalInsertTime() + " MS", TAG);
    	Controller.logMessageInternal(loglevel, TAG, "TOTALDELETES: " + handler.get_totalDeletes() + " TIME: " + handler.get_totalDeleteTime() + " MS", TAG);
    	Controller.logMessageInternal(loglevel, TAG, "TOTAL TIME FOR READING AND SAVING SYNC DATA: " + (Controller.get().clock_getCurrentTimeMillis() - startTime), TAG);
    	
    	ArrayList<MosysMoreDataInfo> dataArr = handler.get_moreDataTables();
    	// dataArr may be null, so the log line is written only when at least one table has more
    	// data.
    	if (dataArr != null && dataArr.size() > 0) {
    		Controller.logMessageInternal(loglevel, TAG, "MORE DATA for tables " + TextUtils.join(", ", dataArr), TAG);
    	}
    	
    	ReadSyncDataResult ret = new ReadSyncDataResult();
    	ret.HasMosysDataUpdates = handler.HasMosysDataUpdates();
    	// May be null, exactly as the handler returns it.
    	ret.MoreDataTables = handler.get_moreDataTables();
    	ret.RestartSyncSec = handler.get_restartSyncSec();
		
		return ret;
	}

}
