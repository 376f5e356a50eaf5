package cydania.g360.db.daos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cydania.g360.data.forms.FormInstance;
import cydania.g360.db.MosysTestSupport;

import dravaria.android.aMobis.db.MosysDB;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FormInstanceDaoTest {

	@Test
	public void writesAndReadsAFormInstanceThroughTheMosysTable() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		MosysDB db = MosysTestSupport.start(context, MosysTestSupport.table("FormInstance",
				"oid:uniqueidentifier", "fd_oid:uniqueidentifier", "status:int", "r_oid:uniqueidentifier", "active:bit",
				"v_oid:uniqueidentifier", "slot_oid:uniqueidentifier", "date_valid:int", "date_finished:int",
				"resource_position_link_oid:uniqueidentifier", "cost_resource_oid:uniqueidentifier",
				"state_oid:uniqueidentifier", "go_oid:uniqueidentifier", "creation_type:int", "team_leader:uniqueidentifier",
				"invoice_date:int", "org_unit_oid:uniqueidentifier"));
		assertFalse(db.isDirty("FormInstance"));

		FormInstanceDao dao = DaoFactory.getInstance().createFormInstanceDao();
		UUID description = UUID.randomUUID();
		UUID resource = UUID.randomUUID();
		FormInstance form = new FormInstance(null, description, 0, true, null, 1700000000999L);
		form.setR_oid(resource);
		assertTrue(dao.save(form) > 0);
		assertNotNull(form.getId());
		// a local insert marks the table for the next upload
		assertTrue(db.isDirty("FormInstance"));

		FormInstance read = dao.getById(form.getId());
		assertEquals(description, read.getFd_oid());
		assertEquals(resource, read.getR_oid());
		// dates are stored in whole seconds
		assertEquals(1700000000000L, read.getDate_valid());

		// a second save updates the same row; an inactive form is no longer listed for its resource
		read.setActive(false);
		dao.save(read);
		assertEquals(1, dao.getCount());
		assertEquals(1, dao.getCount("active = 0"));
		assertTrue(dao.getFormInstancesByResId(resource).isEmpty());
	}
}
