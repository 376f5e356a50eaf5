/*
 * Runs StateMachineHandler on a Mosys database from MosysTestSupport with State and Resource
 * tables, a Resource row of type 1 for the logged-in user, and one state model file in the app's
 * models directory. The model holds WORK as its begin state and PAUSE, and neither is an end
 * state. After the singleton handler is reset and reads that model, the test starts, finishes,
 * switches and cancels states. It checks the results through the returned MState objects and
 * through the state DAO.
 */
package cydania.g360.logic.datahandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import cydania.g360.data.state.MState;
import cydania.g360.db.MosysTestSupport;
import cydania.g360.db.daos.DaoFactory;

import dravaria.android.aMobis.db.MosysDB;
import dravaria.android.aMobis.util.UUIDHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StateMachineHandlerTest {

	/**
	 * Fixed ids, so that the model file and the switch call refer to the same state descriptions.
	 */
	private static final UUID WORK = UUID.fromString("00000000-0000-0000-0000-00000000a001");
	private static final UUID PAUSE = UUID.fromString("00000000-0000-0000-0000-00000000a002");

	@Test
	public void aStateThatIsNoEndStateStaysOpenAndACancelReopensTheStateBefore() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Each column is written as name:type for MosysTestSupport.table, with oid as the key.
		MosysDB db = MosysTestSupport.start(context,
				MosysTestSupport.table("State", "oid:uniqueidentifier", "sd_oid:uniqueidentifier", "sd_model_version:int",
						"u_oid:uniqueidentifier", "sm_oid:int", "parentState:uniqueidentifier", "previousState:uniqueidentifier",
						"beginTime:int", "beginTimeUser:int", "endTime:int", "endTimeUser:int", "logout:bit", "xmlValues:ntext",
						"modifiedBy:uniqueidentifier", "modifyDate:int", "team_leader:uniqueidentifier", "deleted:bit",
						"v_oid:uniqueidentifier", "cost_resource_oid:uniqueidentifier"),
				MosysTestSupport.table("Resource", "oid:uniqueidentifier", "name:nvarchar", "rt_oid:int"));
		// the logged in user is an employee (resource type 1)
		ContentValues user = new ContentValues();
		// The user's resource is keyed by the same PARKEY that MosysTestSupport gives the
		// logged-in user, stored as a byte array in the uniqueidentifier column.
		user.put("oid", UUIDHelper.UUIDToByteArray(MosysTestSupport.PARKEY));
		user.put("name", "Tester");
		user.put("rt_oid", 1);
		db.get_db().insert("Resource", null, user);

		File models = new File(context.getFilesDir(), "models");
		models.mkdirs();
		// The model id 1 and version 2 written here are the first two arguments passed to
		// handleStateStart below.
		Files.write(new File(models, "1_model.xml").toPath(), ("<StateModel ObjectId=\"model\" StructureVersion=\"1.0\">"
				+ "<modelId>1</modelId><modelVersion>2</modelVersion><modelName>Work</modelName><modelType>1</modelType>"
				+ "<StateDescriptions>" + description(WORK, "WORK", true, false) + description(PAUSE, "PAUSE", false, false)
				+ "</StateDescriptions><StateDependencies/></StateModel>")
				.getBytes(StandardCharsets.UTF_8));
		// The handler is a singleton, so resetting first drops whatever an earlier test loaded
		// before initStateModels reads this file.
		StateMachineHandler.getInstance().resetHandler();
		StateMachineHandler handler = StateMachineHandler.getInstance();
		handler.initStateModels(context);

		MState work = handler.handleStateStart(1, 2, MosysTestSupport.PARKEY, null, null);
		// WORK is not an end state, so finishing it returns false and its stored end time stays 0,
		// meaning still open.
		assertFalse(handler.handleStateFinished(work, context));
		assertEquals(0, DaoFactory.getInstance().createStateDao().getById(work.getId()).getEndTime());

		// cancelling a state reopens the one before it
		MState pause = handler.handleStateSwitch(work, PAUSE, null, context);
		MState reopened = handler.handleStateCancel(pause);
		// Cancelling PAUSE hands back WORK itself, with its end time cleared to 0 again.
		assertEquals(work.getId(), reopened.getId());
		assertEquals(0, reopened.getEndTime());
		// The cancelled state is marked deleted rather than closed.
		assertTrue(pause.isDeleted());
		// Cancelling nothing yields null instead of throwing.
		assertNull(handler.handleStateCancel(null));
	}

	/**
	 * Builds one StateDescription element in which the key also serves as name and description,
	 * with reporting and time changes off and GPS disabled.
	 */
	private static String description(UUID id, String key, boolean begin, boolean end) {
		return "<StateDescription ObjectId=\"" + id + "\"><stateKey>" + key + "</stateKey><name>" + key + "</name>"
				+ "<description>" + key + "</description><isBeginState>" + begin + "</isBeginState><isEndState>" + end
				+ "</isEndState><shouldBeReported>false</shouldBeReported><timeModifiable>false</timeModifiable>"
				+ "<gpsDisabled>true</gpsDisabled><inputMode>0</inputMode></StateDescription>";
	}
}
