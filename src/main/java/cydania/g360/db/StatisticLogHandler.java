/*
 * Gathers usage statistics in an in-memory map keyed by StatisticLog.getKey(). There are four
 * sources: DAO calls, walkthrough screens viewed or skipped, walkthrough runs ended, and
 * help-feedback calls. A new entry gets its hour stamp cut down to the start of the current hour,
 * and later calls with the same key add to that entry. processStatisticLog hands walkthrough
 * entries, and entries whose hour has passed, to the statistic DAO and drops them from the map. It
 * then has the shared instance write whatever is left to statistic_log.json, which initFromFile
 * reads back into the map once.
 */
package cydania.g360.db;

import android.content.Context;

import cydania.g360.data.walkthrough.WalkthroughCategory;
import cydania.g360.db.daos.AbstractDao;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.db.daos.StatisticLog;
import cydania.g360.util.Logger;

import dravaria.android.aMobis.dualClient.Controller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class StatisticLogHandler
{
	private static StatisticLogHandler instance;
	/**
	 * Replaced wholesale by initFromFile, so entries added before that first load are discarded.
	 */
	private HashMap<String, StatisticLog> statisticLog = new HashMap<>();
	/**
	 * Set after the first initFromFile call even when the file is missing or unreadable, so the
	 * file is never read again by this handler.
	 */
	private boolean isFileInit;
	private static final String DOMAINNAME = "DataAccess.Android";
	public static final String DOMAINNAME_WALKTHROUGH = "Walkthrough.Android";
	public static final String TAG = "STATISTICLOG";

	public StatisticLogHandler()
	{
	}

	public static StatisticLogHandler getInstance()
	{
		if (instance == null)
			instance = new StatisticLogHandler();

		return instance;
	}

	/**
	 * Check if less than one hour has passed since the "hourValid" time of the log
	 */
	public static boolean checkInHour(StatisticLog curLog)
	{
		// For an entry stamped at the start of an hour, this stays true until that clock hour
		// ends. For example, hourValid 7,200,000 gives true up to a clock of 10,799,999.
		return ((Controller.get().clock_getCurrentTimeMillis() - curLog.getHourValid()) < 1000L * 60L * 60L);
	}

	public static boolean isWalkthrough(StatisticLog curLog)
	{
		// Entries loaded by initFromFile are given DOMAINNAME, so after a reload they no longer
		// count as walkthrough entries here.
		return curLog.getDomainname().equals(DOMAINNAME_WALKTHROUGH);
	}

	public void saveStatisticLog(AbstractDao dao, int executionsCount, int executionsTimeMSQuery,
			int recordsRead, int recordsWritten, int recordsInserted, String detailInfo,
			StackTraceElement[] stackTrace)
	{
		// The probe log only carries the fields that make up the lookup key: the DAO class name
		// plus the names taken from the stack trace.
		StatisticLog searched = new StatisticLog();
		searched.setClassname(dao.getClass().getSimpleName());
		processStackTracke(stackTrace, searched);

		StatisticLog curLog = statisticLog.get(searched.getKey());
		// An existing entry only gains counts; its detail info, domain and hour stamp stay as
		// first recorded.
		if (curLog != null)
		{
			updateStatisticLog(curLog, executionsCount, executionsTimeMSQuery, recordsRead, recordsWritten, recordsInserted);
		}
		else
		{
			curLog = new StatisticLog();
			curLog.setDetailInfo(detailInfo);
			curLog.setDomainname(DOMAINNAME);
			curLog.setClassname(dao.getClass().getSimpleName());
			// Integer division drops the part of the hour already passed. For example, 7,384,000
			// ms divided by 3,600,000 gives 2, so the stamp becomes 7,200,000.
			curLog.setHourValid((Controller.get().clock_getCurrentTimeMillis() / (1000 * 60 * 60)) * (1000 * 60 * 60));
			updateStatisticLog(curLog, executionsCount, executionsTimeMSQuery, recordsRead, recordsWritten, recordsInserted);
			// The trace fills the name fields before the put below, so the new entry is stored
			// under the same key that the probe computed.
			processStackTracke(stackTrace, curLog);
		}
		statisticLog.put(curLog.getKey(), curLog);
	}

	/**
	 * Persist how many times a Walkthrough message view
	 */
	public void saveWalkthroughViewedStatistic(String messageId, WalkthroughCategory category)
	{
		// The public entry point always records a view; skips are recorded only from
		// saveWalkthroughSkippedStatistic.
		saveWalkthroughViewedStatistic(messageId, category, false);
	}

	/**
	 * Persist how many times a Walkthrough message view or skipped
	 */
	private void saveWalkthroughViewedStatistic(String messageId, WalkthroughCategory category, boolean isSkipped)
	{
		String skipString = isSkipped ? "_skips" : "_views";
		// The class name is the category's enum name followed by "_views" or "_skips", which keeps
		// view counts and skip counts for one message in separate entries.
		String className = category.name() + skipString;
		// A fresh log is built on every call; if an entry with the same key is stored, that entry
		// is used instead, so its execution count keeps growing.
		StatisticLog curLog = new StatisticLog();
		curLog.setDetailInfo("Announcement id: " + messageId);
		curLog.setDomainname(DOMAINNAME_WALKTHROUGH);
		curLog.setMethodname(messageId);
		curLog.setCallingMethod(messageId);
		curLog.setClassname(className);
		curLog.setHourValid(new Date().getTime() / (1000 * 60 * 60) * (1000 * 60 * 60));
		StatisticLog storedLog = statisticLog.get(curLog.getKey());
		if (storedLog != null)
			curLog = storedLog;
		// Adds one to the execution count and sets both time fields to 0, so these entries carry
		// only counts.
		updateWalkthroughStatisticLog(curLog, 0, 0);
		statisticLog.put(curLog.getKey(), curLog);
	}

	public void saveWalkthroughSkippedStatistic(List<String> announcementIds, int numberOfScreens, int countScreenViewed, WalkthroughCategory category)
	{
		String className = category.name() + "_analyse";
		String detailInfo;
		String methodName;
		// An empty id list means the whole walkthrough was seen. countScreenViewed is then forced
		// to 0, so that run's query time is recorded as 0.
		if (announcementIds.isEmpty())
		{
			methodName = "reachedTheEnd";
			detailInfo = "Code (avg) -> Average number of screens in the list.\n" + "Query (avg) -> Average screen position when user skipped the list\n" + "User viewed all screens";
			countScreenViewed = 0;
		}
		else
		{
			// Each skipped announcement is first counted in its own "_skips" entry, before the
			// summary entry below is updated.
			for (String announcementId : announcementIds)
			{
				saveWalkthroughViewedStatistic(announcementId, category, true);
			}

			methodName = "skipped";
			detailInfo = "Code (avg) -> Average number of screens in the list.\n" + "Query (avg) -> Average screen position when user skipped the list\n" + "User skipped the list";
		}

		// The summary key is built from the class name and method name alone, giving one entry per
		// category for "reachedTheEnd" and one for "skipped".
		StatisticLog searched = new StatisticLog();
		searched.setClassname(className);
		searched.setMethodname(methodName);

		StatisticLog curLog = statisticLog.get(searched.getKey());

		if (curLog == null)
		{
			curLog = new StatisticLog();
			curLog.setDomainname(DOMAINNAME_WALKTHROUGH);
			curLog.setClassname(className);
			curLog.setMethodname(methodName);
			curLog.setHourValid(new Date().getTime() / (1000 * 60 * 60) * (1000 * 60 * 60));
		}
		curLog.setDetailInfo(detailInfo);
		// The count grows by one per call, but the code and query times hold only the values from
		// the latest call.
		updateWalkthroughStatisticLog(curLog, numberOfScreens, countScreenViewed);
		statisticLog.put(curLog.getKey(), curLog);
	}

	public void saveHelpFeedbackStatisticLog(String className)
	{
		// The prefix keeps these class names apart from DAO class names that share the same key
		// space.
		className = "HelpFeedback." + className;

		StatisticLog searched = new StatisticLog();
		searched.setClassname(className);

		StatisticLog curLog = statisticLog.get(searched.getKey());

		if (curLog == null)
		{
			curLog = new StatisticLog();
			curLog.setMethodname("called()");
			curLog.setDomainname(DOMAINNAME);
			curLog.setClassname(className);
			curLog.setHourValid((Controller.get().clock_getCurrentTimeMillis() / (1000 * 60 * 60)) * (1000 * 60 * 60));
		}
		// Each call counts one execution and leaves the time and record totals unchanged.
		updateStatisticLog(curLog, 1, 0, 0, 0, 0);
		statisticLog.put(curLog.getKey(), curLog);
	}

	/**
	 * @param statisticLog
	 * @param executionsCount
	 * @param executionsTimeMSQuery
	 * @param recordsRead
	 * @param recordsWritten
	 * @param recordsInserted
	 */
	private void updateStatisticLog(StatisticLog statisticLog, int executionsCount, int executionsTimeMSQuery,
			int recordsRead, int recordsWritten, int recordsInserted)
	{
		// Each total is summed onto the stored value, so repeated calls for one key accumulate
		// until the entry is persisted and removed.
		statisticLog.setExecutionCount(statisticLog.getExecutionCount() + executionsCount);
		statisticLog.setExecutionMsQuery(statisticLog.getExecutionMsQuery() + executionsTimeMSQuery);
		statisticLog.setRecordsRead(statisticLog.getRecordsRead() + recordsRead);
		statisticLog.setRecordsWritten(statisticLog.getRecordsWritten() + recordsWritten);
		statisticLog.setRecordsInserted(statisticLog.getRecordsInserted() + recordsInserted);
	}

	/**
	 * @param statisticLog
	 * @param executionsTimeMSCode
	 * @param executionsMSQuery
	 */
	private void updateWalkthroughStatisticLog(StatisticLog statisticLog, int executionsTimeMSCode, int executionsMSQuery)
	{
		// increment views
		statisticLog.setExecutionCount(statisticLog.getExecutionCount() + 1);
		// overload code time and query time
		statisticLog.setExecutionMsCode(executionsTimeMSCode);
		statisticLog.setExecutionMsQuery(executionsMSQuery);
	}

	/**
	 * process Stack Tracke for getting information about who called Dao class;
	 * fills calling class, calling method and method name of the log
	 * 
	 * @param stackTrace
	 * @param curLog
	 */
	public void processStackTracke(StackTraceElement[] stackTrace, StatisticLog curLog)
	{
		// Frames 0 and 1 are ignored. Frames from a file containing "AbstractDao" overwrite the
		// method name, so the last such frame wins. The first other frame sets the calling class
		// and method and ends the loop, but only if no calling class is set yet. For example, with
		// the frames [a, b, AbstractDao.save, AbstractDao.execute, Foo.load], the method name is
		// "execute" and the caller is Foo.load.
		if (stackTrace != null && stackTrace.length > 2)
		{
			for (int i = 2; i < stackTrace.length; i++)
			{
				if (stackTrace[i].getFileName().contains("AbstractDao"))
				{
					curLog.setMethodname(stackTrace[i].getMethodName());
				}
				else
				{
					if (!stackTrace[i].getFileName().contains("AbstractDao"))
					{
						if (curLog.getCallingClass() == null)
						{
							curLog.setCallingClass(stackTrace[i].getClassName());
							curLog.setCallingMethod(stackTrace[i].getMethodName());
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Check the time of each log, save the logs older than one hour and all Walkthrough logs
	 */
	public void processStatisticLog(Context context)
	{
		// Removal waits until the loop ends, because removing keys from a HashMap while iterating
		// its keySet throws ConcurrentModificationException.
		List<StatisticLog> oldStatisticLog = new ArrayList<>(); // save here old log for deleting them from memory
		for (String hKey : statisticLog.keySet())
		{
			StatisticLog curLog = statisticLog.get(hKey);
			// Walkthrough entries are persisted on every pass, while other entries wait until
			// their hour has passed.
			if (curLog != null && (isWalkthrough(curLog) || !checkInHour(curLog)))
			{
				DaoFactory.getInstance().createStatisticLogDao().save(curLog, false);
				curLog.setDelete(true);
				oldStatisticLog.add(curLog);
				Logger.info("STATISTIC LOG FOR DAO " + hKey + " SAVED!");
			}
			else
				Logger.info("STATISTIC LOG - CHECK DAO " + hKey + " OK! " + curLog.toString());
		}
		if (oldStatisticLog.size() > 0)
		{
			for (StatisticLog curLog : oldStatisticLog)
				statisticLog.remove(curLog.getKey());
		}
		// write to file!
		StatisticLogHandler.getInstance().saveToFile(context);
	}

	public void initFromFile(Context context)
	{
		if (!isFileInit)
		{
			statisticLog = new HashMap<>();
			// This is the same path saveToFile writes, under the app's private files directory.
			File file = new File(context.getFilesDir() + "/statistic_log.json");
			if (file.exists())
			{
				try
				{
					FileInputStream inputStream = new FileInputStream(file);
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

					StringBuilder builder = new StringBuilder();
					String line;
					try
					{
						// The lines are joined without separators, which leaves the JSON text
						// parseable.
						while ((line = reader.readLine()) != null)
						{
							builder.append(line);
						}
					}
					finally
					{
						inputStream.close();
					}

					JSONArray arQueue = new JSONArray(builder.toString());
					for (int i = 0; i < arQueue.length(); i++)
					{
						StatisticLog statLog = new StatisticLog(arQueue.getJSONObject(i));
						// Every reloaded entry is forced into the data-access domain, whatever
						// domain it was saved with.
						statLog.setDomainname(DOMAINNAME);
						statisticLog.put(statLog.getKey(), statLog);
					}
				}
				catch (Exception e)
				{
					Logger.info(e.getMessage());
				}
			}
		}
		isFileInit = true;
	}

	/**
	 * Save Statistic Logs to file , @param context @return TRUE if was saved to file - FALSE if an exception occurred
	 */
	public boolean saveToFile(Context context)
	{
		// The whole file is overwritten with the current map, so an empty map writes an empty JSON
		// array.
		File file = new File(context.getFilesDir() + "/statistic_log.json");
		JSONArray arQueue = new JSONArray();

		// Put current entry in JSON Array
		for (StatisticLog statLog : statisticLog.values())
		{
			arQueue.put(statLog.toJSON());
		}
		// Save to file
		try
		{
			FileOutputStream outputStream = new FileOutputStream(file);
			try
			{
				// getBytes uses the platform default charset, and initFromFile reads the file back
				// with the same default.
				outputStream.write(arQueue.toString().getBytes());
			}
			finally
			{
				outputStream.close();
			}
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
}
