package dravaria.android.aMobis.mosys;

import android.database.Cursor;

import dravaria.android.aMobis.db.MosysDB;
import dravaria.android.aMobis.db.TableColumnInfo;
import dravaria.android.aMobis.db.TableIndexInfo;
import dravaria.android.aMobis.db.TableInfo;
import dravaria.android.aMobis.db.mosys.Column;
import dravaria.android.aMobis.db.mosys.DBTable;
import dravaria.android.aMobis.db.mosys.Index;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class MosysConfigHelper
{
	/**
	 * Compares the wanted tables with the local schema and only collects commands; nothing here
	 * alters the database. ReInitNeeded stays false.
	 */
	public ConfigCheckResult CheckChanges(MosysDB db, ArrayList<DBTable> mosysTables, String dbVersionNew, int syncProtocolVersion)
	{
		ConfigCheckResult ccr = new ConfigCheckResult(false);

		ArrayList<String> mosysTableNames = new ArrayList<String>();

		for (DBTable table : mosysTables)
		{			
			TableInfo tableInfo = db.getTableInfo(table.getTableName());
			// Upper-cased so the check against the upper-cased published table names below is
			// case-insensitive.
			mosysTableNames.add(table.getTableName().toUpperCase());

			if (tableInfo != null)
			{
				ArrayList<String> columnNames = new ArrayList<String>();
				//[START] check columns
				for (Column column : table.getColumns())
				{
					// Lookups into get_columns() and the leftover-column check below match only if
					// its keys are upper case.
					String columnName = column.getColName().toUpperCase();
					columnNames.add(columnName.toUpperCase());
					if (tableInfo.get_columns().containsKey(columnName))
					{
						TableColumnInfo columnInfo = tableInfo.get_columns().get(columnName);
						String infoDefaultVal = (columnInfo.get_defaultValue() == null ? null : columnInfo.get_defaultValue().toUpperCase());
						String columnDefaultValue = (column.getDefaultVal() == null ? null : column.getDefaultVal().toUpperCase());

						// Check column properties
						if (columnInfo.is_primaryKey() != column.isPrimarykey())
							ccr.addRecreateTable(tableInfo.GetDBTable(), table, false);
						// A type change recreates the table without copying rows and reloads all
						// data.
						if (!columnInfo.get_type().toUpperCase().equals(column.getSQLiteColumnType().toUpperCase()))
							ccr.addRecreateTable(tableInfo.GetDBTable(), table, true, false);
						// Equal flags mean nullability changed: becoming nullable copies rows,
						// becoming NOT NULL skips the copy and reloads everything.
						if (columnInfo.is_notNull() == column.isNullable())
						{
							if (column.isNullable())
								ccr.addRecreateTable(tableInfo.GetDBTable(), table, false);
							else
								ccr.addRecreateTable(tableInfo.GetDBTable(), table, true, false);
						}

						// A changed default recreates the table and copies rows without a full
						// reload.
						if (!CompareDefaultValues(infoDefaultVal, columnDefaultValue))
						{
							ccr.addRecreateTable(tableInfo.GetDBTable(), table, false);								
						}
					}
					else
					{
						// column not exist in table > add column
						boolean exec = true;

						// A dynamic default value cannot be added with ALTER TABLE
						String defaultVal = column.getDefaultVal();
						if (defaultVal != null)
							if (defaultVal.toUpperCase().contains("RANDOMBLOB") || defaultVal.toUpperCase().contains("STRFTIME"))
							{
								exec = false;
								ccr.addRecreateTable(tableInfo.GetDBTable(), table, true);
							}

						// SQLite's ALTER TABLE ADD COLUMN rejects a NOT NULL column without a
						// default, so the table is recreated and reloaded.
						if (!column.isNullable())
						{
							if ((defaultVal == null))
							{
								exec = false;
								ccr.addRecreateTable(tableInfo.GetDBTable(), table, true, false);
							}
						}

						if (exec)
						{
							// When the column is nullable OR when it has a default value specified we can execute the ALTER TABLE command
							String alterCommand = "ALTER TABLE [" + table.getTableName() + "] ADD COLUMN " + column.toString();
							ccr.AlterTableCommands.add(alterCommand);
							
							if (!ccr.AlterTables.containsKey(table.getTableName()))
								ccr.AlterTables.put(table.getTableName(), table);
							
							// [START] now we check if the Sync-Protocol supports ColumnReInit
							if (syncProtocolVersion >= 5)
							{
								ccr.addColumnReInit(table.getTableName(), column.getColName());
							}
							else
							{
								if (!ccr.TablesGetAllData.contains(table.getTableName()))
									ccr.TablesGetAllData.add(table.getTableName());
							}
							
						}
					}

				}
				//[END] check columns

				if (db.getTableSyncMode(table.getTableName()) != table.getSyncModeInt32())
				{
					if (!ccr.AlterTables.containsKey(table.getTableName()))
						ccr.AlterTables.put(table.getTableName(), table);
					// sync modes 2 and 5 get no triggers
					if (table.getSyncModeInt32() == 2 || table.getSyncModeInt32() == 5)
					{
						ccr.AlterTableCommands.add(table.createScriptDropTriggerInsert());
						ccr.AlterTableCommands.add(table.createScriptDropTriggerUpdate());
						ccr.AlterTableCommands.add(table.createScriptDropTriggerDelete());
					}
					else
					{
						ccr.AlterTableCommands.add(table.createScriptCreateTriggerInsert());
						ccr.AlterTableCommands.add(table.createScriptCreateTriggerUpdate());
						ccr.AlterTableCommands.add(table.createScriptCreateTriggerDelete());
					}
				}

				//[START] check if a column is not existing
				for (String columnName: tableInfo.get_columns().keySet())
				{
					// Internal __MOSYS columns are never part of the config and must not force a
					// recreate.
					if (!columnName.startsWith("__MOSYS"))
					{
						if (!columnNames.contains(columnName))
						{
							// At that point a column was deleted from our mosys table, but it still exists on the local database
							// we have to recreate table, because SQLite does not support DROP COLUMN.
							ccr.addRecreateTable(tableInfo.GetDBTable(), table, false);
						}
					}
				}
				//[END] check if a column is not existing

				ArrayList<String> indexNames = new ArrayList<String>();
				//[START] check for indices
				if (table.getIndices() != null)
				{
					if (table.getIndices().size() > 0)
					{
						for (Index index : table.getIndices())
						{
							indexNames.add(index.getNameWithPrefix().toUpperCase());
							if (tableInfo.get_indexes().containsKey(index.getNameWithPrefix().toUpperCase()))
							{
								TableIndexInfo indexInfo = tableInfo.get_indexes().get(index.getNameWithPrefix().toUpperCase());
								if ((index.get_indexType() == Index.IdxType.unique) != indexInfo.is_unique())
								{
									// Recreate Index if type has changed
									ccr.DropIndexCommands.add("DROP INDEX IF EXISTS [" + index.getNameWithPrefix() + "]");
									ccr.CreateIndexCommands.add(index.createIndexScript());
									// Once an index is scheduled for drop and create, its column
									// check is skipped so it gets only one pair.
									continue;
								}

								if (!CompareIndexColumns(index.GetColumnNamesList(), indexInfo.get_columns()))
								{
									// Recreate Index if columns changed
									ccr.DropIndexCommands.add("DROP INDEX IF EXISTS [" + index.getNameWithPrefix() + "]");
									ccr.CreateIndexCommands.add(index.createIndexScript());
									continue;
								}
							}
							else
							{
								// create index if not exists
								ccr.CreateIndexCommands.add(index.createIndexScript());
							}
						}
					}
				}
				//[END] check for indices

				//[START] check for obsolete indices in database //indices starting with "SQLITE_AUTOINDEX" are indices automatically created by sqlite
				for (String indexName : tableInfo.get_indexes().keySet())
				{
					// Automatic SQLite indices and internal __MOSYS indices are never dropped
					// here.
					if (!indexName.toUpperCase().contains("SQLITE_AUTOINDEX") && !indexName.toUpperCase().contains("__MOSYS"))
					{
						if (!indexNames.contains(indexName))
							ccr.DropIndexCommands.add("DROP INDEX IF EXISTS [" + indexName + "]");
					}
				}
				//[END] check for obsolete indices in database
			} else
			{
				// table does not exist in our db > create table
				ccr.CreateTables.add(table);

				// A newly created table starts empty and needs all its data.
				if (!ccr.TablesGetAllData.contains(table.getTableName())) 					
					ccr.TablesGetAllData.add(table.getTableName());
			}
		}

		ArrayList<String> publishedTables = new ArrayList<String>();
		Cursor c = null;
		try
		{
			// Published tables are read in __mosysTID order; any that are no longer in the config
			// get dropped.
			c = db.get_db().query("__mosysPublicationTableInfo", new String[] { "__mosysTableName" }, null, null, null, null, "__mosysTID");
			if (c != null)
			{
				if (c.getCount() > 0)
				{
					while (c.moveToNext())					
					{
						publishedTables.add(c.getString(0).toUpperCase());
					}
				}
			}
		}
		finally
		{
			if (c != null)
				c.close();
		}

		for (String pubTable: publishedTables)
		{
			if (!mosysTableNames.contains(pubTable))
			{				
				String dropQuery = "DROP TABLE IF EXISTS [" + pubTable + "]";
				ccr.DropTableCommands.add(dropQuery);
				if (!ccr.DropTables.contains(pubTable))
					ccr.DropTables.add(pubTable);
			}
		}

		return ccr;
	}

	/**
	 * Compares two values for default values of columns
	 */
	public boolean CompareDefaultValues(String infoDefaultVal, String columnDefaultValue)
	{
		if (infoDefaultVal == null && columnDefaultValue == null)
			return true;
		else if (infoDefaultVal == null && columnDefaultValue != null)
			return false;
		else if (infoDefaultVal != null && columnDefaultValue == null)
			return false;

		// Example: "('ABC')" becomes "'ABC'", then "ABC".
		infoDefaultVal = PrepareDefaultValue(infoDefaultVal);
		columnDefaultValue = PrepareDefaultValue(columnDefaultValue);

		return infoDefaultVal.equals(columnDefaultValue);

	}

	/**
	 * Strips enclosing parentheses and single quotes from a default value so it can be compared to the expected result
	 */
	private String PrepareDefaultValue(String defaultValue)
	{
		// Each pass drops the first and the last character, e.g. "((0))" becomes "(0)", then "0".
		while (defaultValue.startsWith("(") && defaultValue.length() > 0)
			defaultValue = defaultValue.substring(1, defaultValue.length() - 1);

		while (defaultValue.startsWith("'") && defaultValue.length() > 0)
			defaultValue = defaultValue.substring(1, defaultValue.length() - 1);

		return defaultValue;
	}

	/**
	 * Compares the column lists of an index and a tableinfo. 
	 * Caution: this function ignores the order of columns within the lists
	 * @param dbIndexColumns				Contains columns that should be contained in the index
	 * @param dbTableInfoColumnList			Columns lists currently exist in the index
	 * @return '''true'''					indexColumns and dbTableInfoColumnList are equal
	 */
	private boolean CompareIndexColumns(Vector<String> dbIndexColumns, ArrayList<String> dbTableInfoColumnList)
	{
		if (dbIndexColumns == null && dbTableInfoColumnList == null)
			return true;
		else if (dbIndexColumns == null && dbTableInfoColumnList != null)
			return false;
		else if (dbIndexColumns != null && dbTableInfoColumnList == null)
			return false;

		final ArrayList<String> tmpIndexColumns = new ArrayList<String>();
		final ArrayList<String> tmpTableInfoColumns = new ArrayList<String>();

		// make Arraylist from vector to preserve function parameters
		if (dbIndexColumns != null && dbTableInfoColumnList != null)
		{
			for (String col : dbIndexColumns)
				tmpIndexColumns.add(col.toUpperCase());

			for (String col : dbTableInfoColumnList)
				tmpTableInfoColumns.add(col.toUpperCase());

			// Check if all elements of List 1 exists in List 2
			for (String col : tmpIndexColumns)
			{
				if (!tmpTableInfoColumns.contains(col))
					return false;
			}

			// Check if all elements of List 2 exists in List 1
			for (String col : tmpTableInfoColumns)
			{
				if (!tmpIndexColumns.contains(col))
					return false;
			}
		}

		return true;
	}

	/**
	 * Collected schema actions from CheckChanges. As an inner class it needs a MosysConfigHelper
	 * instance.
	 */
	public class ConfigCheckResult
	{
		public ConfigCheckResult()
		{

		}

		public ConfigCheckResult(boolean reInitNeeded)
		{
			this.ReInitNeeded = reInitNeeded;
		}

		public boolean ReInitNeeded = false;
		public ArrayList<String> AlterTableCommands = new ArrayList<String>();
		public Map<String, DBTable> AlterTables = new HashMap<String, DBTable>(); 
		public ArrayList<String> DropTableCommands = new ArrayList<String>();
		public ArrayList<String> DropTables = new ArrayList<String>();
		public ArrayList<DBTable> CreateTables = new ArrayList<DBTable>();

		public ArrayList<String> TablesGetAllData = new ArrayList<String>();

		public ArrayList<String> DropIndexCommands = new ArrayList<String>();
		public ArrayList<String> CreateIndexCommands = new ArrayList<String>();

		private Map<String, SchemaCheckInfoTable> _recreateTables = new HashMap<String, SchemaCheckInfoTable>();

		public Map<String, ArrayList<String>> ReInitColumns = new HashMap<String, ArrayList<String>>();
		
		/**
		 * copyData defaults to true.
		 */
		public void addRecreateTable(DBTable oldTable, DBTable newTable, boolean reloadAllData)
		{
			this.addRecreateTable(oldTable, newTable, reloadAllData, true);
		}

		/**
		 * One entry per table, keyed by the upper-cased old name. Later calls keep the first
		 * tables and only escalate flags: ReloadAllData can only turn true, CopyData can only turn
		 * false.
		 */
		public void addRecreateTable(DBTable oldTable, DBTable newTable, boolean reloadAllData, boolean copyData)
		{
			if (!_recreateTables.containsKey((oldTable.getTableName().toUpperCase())))
			{
				SchemaCheckInfoTable scit = new SchemaCheckInfoTable();
				scit.ReloadAllData = reloadAllData;
				scit.NewDbTable = newTable;
				scit.OldDbTable = oldTable;
				scit.CopyData = copyData;
				_recreateTables.put(oldTable.getTableName().toUpperCase(), scit);
			}
			else
			{
				SchemaCheckInfoTable scit = _recreateTables.get(oldTable.getTableName().toUpperCase());
				if (reloadAllData)
					scit.ReloadAllData = reloadAllData;
				if (!copyData)
					scit.CopyData = copyData;
			}
			// Any reload also lists the table once in TablesGetAllData.
			if (reloadAllData)
				if (!TablesGetAllData.contains(newTable.getTableName()))
					TablesGetAllData.add(newTable.getTableName());
		}

		/**
		 * Returns a new list in no defined order, since it is filled from a HashMap.
		 */
		public ArrayList<SchemaCheckInfoTable> getRecreateTables()
		{
			ArrayList<SchemaCheckInfoTable> result = new ArrayList<SchemaCheckInfoTable>();
			for (SchemaCheckInfoTable scit : _recreateTables.values())
				result.add(scit);
			return result;
		}

		/**
		 * Keeps each column at most once per table; names are matched exactly, without case
		 * folding.
		 */
		public void addColumnReInit(String tableName, String colName)
		{
			if (!ReInitColumns.containsKey(tableName))
				ReInitColumns.put(tableName, new ArrayList<String>());

			if (!ReInitColumns.get(tableName).contains(colName))
				ReInitColumns.get(tableName).add(colName);

		}
	}

	/**
	 * What to do with one table that must be recreated: its old and new definitions, whether to
	 * copy rows, whether to reload all data.
	 */
	public class SchemaCheckInfoTable
	{
		public DBTable OldDbTable;
		public DBTable NewDbTable;
		public boolean ReloadAllData = false;
		public boolean CopyData = true;
	}

}
