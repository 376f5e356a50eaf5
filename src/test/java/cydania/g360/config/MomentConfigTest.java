/*
 * Checks that MomentConfig.initConfig writes catalogue defaults into the default
 * SharedPreferences, and that a later run applies values from a MomentAndroidSettings.xml file in
 * the app's files directory. The test makes three calls in order against the same preferences, and
 * each call's expectations depend on what the earlier calls left: first with no file, then with a
 * valid file, then with a malformed one.
 */
package cydania.g360.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MomentConfigTest {

	@Test
	public void catalogueGivesTheDefaultsAndTheServerFileOverridesThem() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// First run, before any server file exists: the catalogue defaults are expected, so the
		// task module is on, the timestep is 15 and the time strings are "d;h;m;s".
		new MomentConfig(context).initConfig();
		assertTrue(prefs.getBoolean(MomentConfig.KEY_MODULE_TASK_ACTIVE, false));
		assertEquals(15, prefs.getInt(MomentConfig.KEY_TASK_ACTTIMESTEP, 0));
		assertEquals("d;h;m;s", prefs.getString(MomentConfig.KEY_STATE_TIMESTRINGS, null));

		// the server's file: values by group and key; a key under another group or unknown is dropped,
		// and the orientation chosen on the device is kept
		prefs.edit().putInt(MomentConfig.KEY_GENERAL_ORIENTATION_MODE, MomentConfig.ORIENTATION_ROTATE).commit();
		writeServerSettings(context, "<MomentConfig>"
				+ "<GENERAL><MODULE_TASK_ACTIVE>false</MODULE_TASK_ACTIVE><NOT_A_SETTING>true</NOT_A_SETTING>"
				+ "<GENERAL_ORIENTATION_MODE>1</GENERAL_ORIENTATION_MODE></GENERAL>"
				+ "<TASKACTIVITY><TASKACTIVITY_TIMESTEP>30</TASKACTIVITY_TIMESTEP></TASKACTIVITY>"
				+ "<TASKHANDLING><STATE_TIMESTRINGS>x;y;z;w</STATE_TIMESTRINGS></TASKHANDLING>"
				+ "</MomentConfig>");
		// A fresh MomentConfig reads the file written just above. The GENERAL value false and the
		// TASKACTIVITY timestep 30 are expected to replace the defaults.
		new MomentConfig(context).initConfig();
		assertFalse(prefs.getBoolean(MomentConfig.KEY_MODULE_TASK_ACTIVE, true));
		assertEquals(30, prefs.getInt(MomentConfig.KEY_TASK_ACTTIMESTEP, 0));
		// STATE_TIMESTRINGS is given under TASKHANDLING in the file, and the value from the
		// previous run is still expected.
		assertEquals("d;h;m;s", prefs.getString(MomentConfig.KEY_STATE_TIMESTRINGS, null));
		assertFalse(prefs.contains("NOT_A_SETTING"));
		// The file sets GENERAL_ORIENTATION_MODE to 1, but the ORIENTATION_ROTATE stored on the
		// device before this run is expected to remain.
		assertEquals(MomentConfig.ORIENTATION_ROTATE, prefs.getInt(MomentConfig.KEY_GENERAL_ORIENTATION_MODE, 0));

		// a group without settings breaks the file: every default is written again
		writeServerSettings(context, "<MomentConfig><CHAT/>"
				+ "<GENERAL><MODULE_TASK_ACTIVE>false</MODULE_TASK_ACTIVE></GENERAL></MomentConfig>");
		new MomentConfig(context).initConfig();
		// This run reads the file with the empty CHAT group. The task module is expected to be
		// true again, which is the default, not the file's false.
		assertTrue(prefs.getBoolean(MomentConfig.KEY_MODULE_TASK_ACTIVE, false));
	}

	/**
	 * Overwrites the settings file on each call, encoding the XML text as UTF-8 bytes.
	 */
	private static void writeServerSettings(Context context, String xml) throws Exception {
		Files.write(new File(context.getFilesDir(), "MomentAndroidSettings.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}
}
