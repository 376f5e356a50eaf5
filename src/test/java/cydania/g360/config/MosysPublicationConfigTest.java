/*
 * Checks that MosysPublicationConfig reports the tables and columns that the enabled modules need
 * but the test database lacks. The database gets two tables, every module except forms is switched
 * off in preferences, and then initConfig must run before checkConfigurationForAllModules. The
 * errors arrive through a callback and are turned into localized messages, which are matched
 * against the expected text.
 */
package cydania.g360.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.db.MosysTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MomentApp.class)
public class MosysPublicationConfigTest {

	@Test
	public void reportsWhatTheActiveModulesLackInTheMosysTables() throws Exception {
		MomentApp app = (MomentApp) RuntimeEnvironment.getApplication();
		// Only CheckList and FormInstance exist. FormInstance has oid and fd_oid but no status
		// column, so only that column should be reported for it.
		MosysTestSupport.start(app, MosysTestSupport.table("CheckList", "oid:uniqueidentifier"),
				MosysTestSupport.table("FormInstance", "oid:uniqueidentifier", "fd_oid:uniqueidentifier"));
		// only the forms module is on (modules never set count as on)
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(app).edit();
		for (String module : new String[] {"MODULE_TIMERECORDING_ACTIVE", "MODULE_TIME4TEAMS_ACTIVE", "MODULE_DRIVING_ACTIVE",
				"MODULE_PROJECTTIME_ACTIVE", "MODULE_TASK_ACTIVE", "MODULE_RESOURCETRACKING", "MODULE_PLACES",
				"MODULE_CHAT_ACTIVE", "MODULE_CYDANIA", "MODULE_DOCUMENTS"}) {
			edit.putBoolean(module, false);
		}
		// A single commit writes every switch above together with the forms flag.
		edit.putBoolean("MODULE_FORMS_ACTIVE", true).commit();

		final List<String> messages = new ArrayList<String>();
		MosysPublicationConfig config = MosysPublicationConfig.getInstance();
		config.initConfig(app);
		// The callback receives the found errors. Each one is turned into the user-facing text so
		// it can be compared with the strings built below.
		config.checkConfigurationForAllModules(errors -> {
			for (MosysPublicationConfig.MosysPubError error : errors) {
				messages.add(error.getErrorMessage(app));
			}
		}, app);

		// The expected text for a missing table is the MOSYSERROR_TABLE string, then a space, then
		// the table name, for example that string plus " Resource".
		String noTable = ActMoment.getCustomString(app, R.string.MOSYSERROR_TABLE) + " ";
		// The expected text for a missing column is MOSYSERROR_COLUMN with "status" filled in,
		// followed by a space and the table name FormInstance.
		String noColumn = String.format(ActMoment.getCustomString(app, R.string.MOSYSERROR_COLUMN), "status") + " FormInstance";
		// After the check, the config is expected to report itself as checked.
		assertTrue(config.isConfigChecked());
		assertTrue(messages.contains(noTable + "Resource"));
		assertTrue(messages.contains(noTable + "Value"));
		assertTrue(messages.contains(noColumn));
		assertFalse(messages.contains(noTable + "CheckList"));
		assertFalse(messages.contains(noTable + "FormInstance"));
		// modules that are off, and a setting's tables while the setting is off, are not checked
		assertFalse(messages.contains(noTable + "Task"));
		assertFalse(messages.contains(noTable + "EntityBlob"));
	}
}
