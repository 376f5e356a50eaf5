/*
 * Creates a sample entity for a given DAO class so that DAO tests have something to store.
 * getNewEntity compares the class object by identity against each known DAO class. In the matching
 * branch it fills the entity's constructor or setters with random UUIDs, the time from
 * Controller.get().clock_getCurrentTimeMillis(), the parkey from ResourceDataHandler and fixed
 * test strings. The one-argument overload passes null as the template entity, and a class that
 * matches no branch yields null.
 */
package cydania.g360.test;

import cydania.g360.chat.data.ChatGroup;
import cydania.g360.chat.data.ChatMessage;
import cydania.g360.chat.data.ChatMessageReceiver;
import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.data.TimezoneAssignment;
import cydania.g360.data.absence.Absence;
import cydania.g360.data.absence.AbsenceType;
import cydania.g360.data.absence.Holiday;
import cydania.g360.data.assettracking.ResourcePositionLink;
import cydania.g360.data.checklist.CheckListItem;
import cydania.g360.data.checklist.ValueCheckItem;
import cydania.g360.data.driving.DriverAssignment;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.data.forms.FormInstance;
import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.identifiers.IdentifierAssignment;
import cydania.g360.data.login.LoginInfo;
import cydania.g360.data.project.ProjectTimeEntry;
import cydania.g360.data.project.ProjectType;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.data.resources.EntityBlobContent;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.resources.ResourceAddress;
import cydania.g360.data.state.MState;
import cydania.g360.data.task.Task;
import cydania.g360.data.task.TaskActivity;
import cydania.g360.data.task.TaskActivityEntry;
import cydania.g360.data.task.TaskComment;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.task.TaskSlotArticle;
import cydania.g360.data.task.TaskSlotStateHistory;
import cydania.g360.data.value.Value;
import cydania.g360.db.daos.AbsenceDao;
import cydania.g360.db.daos.AbsenceTypeDao;
import cydania.g360.db.daos.AbstractDao;
import cydania.g360.db.daos.ChatGroupDao;
import cydania.g360.db.daos.ChatMessageDao;
import cydania.g360.db.daos.ChatMessageReceiverDao;
import cydania.g360.db.daos.CheckListItemDao;
import cydania.g360.db.daos.DriverAssignmentDao;
import cydania.g360.db.daos.EntityBlobContentDao;
import cydania.g360.db.daos.EntityBlobDao;
import cydania.g360.db.daos.EntityHistoryEntryDao;
import cydania.g360.db.daos.FormInstanceDao;
import cydania.g360.db.daos.GeoObjectCategoryDao;
import cydania.g360.db.daos.GeoObjectDao;
import cydania.g360.db.daos.HolidayDao;
import cydania.g360.db.daos.IdentifierAssignmentDao;
import cydania.g360.db.daos.LoginInfoDao;
import cydania.g360.db.daos.ProjectTimeEntryDao;
import cydania.g360.db.daos.ProjectTypeDao;
import cydania.g360.db.daos.ResourceAddressDao;
import cydania.g360.db.daos.ResourceDao;
import cydania.g360.db.daos.ResourcePositionLinkDao;
import cydania.g360.db.daos.StateDao;
import cydania.g360.db.daos.StatisticLog;
import cydania.g360.db.daos.StatisticLogDao;
import cydania.g360.db.daos.TaskActivityDao;
import cydania.g360.db.daos.TaskActivityEntryDao;
import cydania.g360.db.daos.TaskCommentDao;
import cydania.g360.db.daos.TaskDao;
import cydania.g360.db.daos.TaskSlotArticleDao;
import cydania.g360.db.daos.TaskSlotDao;
import cydania.g360.db.daos.TaskSlotStateHistoryDao;
import cydania.g360.db.daos.TimezoneAssignmentDao;
import cydania.g360.db.daos.ValueCheckItemDao;
import cydania.g360.db.daos.ValueDao;
import cydania.g360.logic.datahandler.ResourceDataHandler;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.Date;
import java.util.Random;
import java.util.UUID;

/**
 * Final with only static methods; it keeps no state between calls.
 */
public final class TestHelper {

    /**
     * The entity argument is read only in the GeoObjectDao branch and is ignored for every other
     * DAO class. Because the checks use ==, a subclass of a listed DAO matches none of them and
     * gets null.
     */
    public static AbstractMomentEntity getNewEntity(Class<? extends AbstractDao> DaoClass, AbstractMomentEntity entity) {
        if (DaoClass == ResourceDao.class) {
            // Needs neither clock nor parkey: a random UUID, a fixed name and the number 1 are all
            // the Resource gets.
            return new Resource(UUID.randomUUID(), "TestResource", 1);
        } else if (DaoClass == GeoObjectDao.class) {
            if (entity != null) {
                // With a template, the result is GeoObject.clone of it, so the returned object
                // comes from the given one rather than from the fixed fields below.
                return GeoObject.clone((GeoObject) entity);
            } else {
                // Without a template, each field is set explicitly. The creator is the current
                // parkey, while the mandator and category ids are unrelated random UUIDs.
                GeoObject go = new GeoObject(UUID.randomUUID());
                go.setName("Test");
                go.setDescription("TestDesc");
                go.setType(1);
                go.setCreatorOid(ResourceDataHandler.getInstance().getParkey());
                go.setDate_created(Controller.get().clock_getCurrentTimeMillis());
                go.setMandator_id(UUID.randomUUID());
                go.setActive(true);
                go.setCategory_id(UUID.randomUUID());
                go.setBody("TestBody");
                // The geometry is a placeholder string and is not parsed here.
                go.setGeometry_json("MaybeAJsonString");
                return go;
            }
        } else if (DaoClass == LoginInfoDao.class) {
            return new LoginInfo(ResourceDataHandler.getInstance().getParkey());
        } else if (DaoClass == ChatMessageDao.class) {
            ChatMessage message = new ChatMessage(ResourceDataHandler.getInstance().getParkey());
            // The creation date wraps the Controller clock in a Date rather than using the device
            // time of new Date().
            message.setCreation_date(new Date(Controller.get().clock_getCurrentTimeMillis()));
            return message;
        } else if (DaoClass == ChatMessageReceiverDao.class) {
            return new ChatMessageReceiver(UUID.randomUUID(), ResourceDataHandler.getInstance().getParkey(), UUID.randomUUID());
        } else if (DaoClass == ChatGroupDao.class) {
            ChatGroup chatGroup = new ChatGroup(UUID.randomUUID(), "TestGroup");
            // The creator here comes from Controller.get().Mosys_GetParkey(), whereas the other
            // branches take the parkey from ResourceDataHandler.
            chatGroup.setCreated_by(Controller.get().Mosys_GetParkey());
            chatGroup.setDate_created(new Date(Controller.get().clock_getCurrentTimeMillis()));
            return chatGroup;
        } else if (DaoClass == ResourcePositionLinkDao.class) {
            // Only the source oid is set; every other field keeps whatever the no-argument
            // constructor gives it.
            ResourcePositionLink rpl = new ResourcePositionLink();
            rpl.setSource_oid(ResourceDataHandler.getInstance().getParkey());
            return rpl;
        } else if (DaoClass == FormInstanceDao.class) {
            FormInstance form = new FormInstance(UUID.randomUUID(), UUID.randomUUID(), 0, true, UUID.randomUUID(), Controller.get().clock_getCurrentTimeMillis());
            form.setR_oid(ResourceDataHandler.getInstance().getParkey());
            return form;
        } else if (DaoClass == ValueDao.class) {
            // The value is built entirely in its constructor from three random UUIDs, fixed
            // strings and a Date from the Controller clock, so no setters follow.
            Value value = new Value(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), 0, "test", "testval", new Date(Controller.get().clock_getCurrentTimeMillis()), false);
            return value;
        } else if (DaoClass == IdentifierAssignmentDao.class) {
            return new IdentifierAssignment(UUID.randomUUID(), UUID.randomUUID(), ResourceDataHandler.getInstance().getParkey());
        } else if (DaoClass == AbsenceDao.class) {
            // Start and end are two separate clock reads, with the end shifted by 1000*60 = 60000
            // ms, so the absence spans about one minute.
            return new Absence(UUID.randomUUID(),ResourceDataHandler.getInstance().getParkey(), Controller.get().clock_getCurrentTimeMillis(), Controller.get().clock_getCurrentTimeMillis() + 1000*60, 0, "Test", true);
        } else if (DaoClass == AbsenceTypeDao.class) {
            // Unlike most branches, no UUID is generated: the AbsenceType is built only from
            // numbers, strings and a color string.
            return new AbsenceType(0,1, "TestType", "Test", 0, true, "#ff0000");
        } else if (DaoClass == CheckListItemDao.class) {
            return new CheckListItem(UUID.randomUUID(), UUID.randomUUID(), "TestItem", "TestKey", "TestDesc", 0, false, true, true);
        } else if (DaoClass == DriverAssignmentDao.class) {
            // The end is the clock plus 1000*60*6 = 360000 ms, six minutes after the start.
            return new DriverAssignment(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), Controller.get().clock_getCurrentTimeMillis(), Controller.get().clock_getCurrentTimeMillis() + (1000*60*6));
        } else if (DaoClass == EntityBlobContentDao.class) {
            // A 256-byte buffer filled by java.util.Random gives the blob content different bytes
            // on each call.
            byte[] byteBuffer = new byte[256];
            new Random().nextBytes(byteBuffer);
            return new EntityBlobContent(byteBuffer, UUID.randomUUID());
        } else if (DaoClass == EntityBlobDao.class) {
            // The size argument is the fixed 1024L, independent of any content created in the
            // branch above.
            return new EntityBlob(UUID.randomUUID(), UUID.randomUUID(), "Global", "test.pdf", "pdf", Controller.get().clock_getCurrentTimeMillis(), 1024L);
        } else if (DaoClass == EntityHistoryEntryDao.class) {
            // Uses the EntityHistoryEntry constants for a form-instance creation entry and passes
            // null as the sixth argument.
            return new EntityHistoryEntry(UUID.randomUUID(), UUID.randomUUID(), EntityHistoryEntry.TYPE_FORMINSTANCE,
                    EntityHistoryEntry.ENTITY_CREATE, Controller.get().clock_getCurrentTimeMillis(), null, ResourceDataHandler.getInstance().getParkey(), "TestMessage");
        } else if (DaoClass == GeoObjectCategoryDao.class) {
            GeoObjectCategory gc = new GeoObjectCategory();
            gc.setId(UUID.randomUUID());
            gc.setActive(true);
            gc.setName("TestCategory");
            gc.setConfig("TESTConfig");
            return gc;
        } else if (DaoClass == HolidayDao.class) {
            // The holiday's date is a single current clock read; the id arguments around it are
            // random.
            return new Holiday(UUID.randomUUID(), Controller.get().clock_getCurrentTimeMillis(), "TestDesc", UUID.randomUUID(), false, true);
        } else if (DaoClass == ProjectTimeEntryDao.class) {
            // Two separate clock reads are passed and the current parkey is the second argument;
            // the remaining ids are random and unrelated to one another.
            return new ProjectTimeEntry(UUID.randomUUID(), ResourceDataHandler.getInstance().getParkey(), UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), Controller.get().clock_getCurrentTimeMillis(), 36000, true, UUID.randomUUID(), Controller.get().clock_getCurrentTimeMillis(), "TestComment");
        } else if (DaoClass == ProjectTypeDao.class) {
            return new ProjectType(UUID.randomUUID(), "TestName", "TestBeschreibung", "TestConfig", true);
        } else if (DaoClass == ResourceAddressDao.class) {
            // Built with the no-argument constructor and setters. The address fields are fixed
            // strings and the mandator is a random UUID.
            ResourceAddress ra = new ResourceAddress();
            ra.setId(UUID.randomUUID());
            ra.setCountry("Aut");
            ra.setPostal_code("1234");
            ra.setCity("Testcity");
            ra.setStreet("Teststreet");
            ra.setHouse_number("1");
            ra.setFloor("2");
            ra.setStair_case("Stiege 1");
            ra.setDoor_number("Tür 1");
            ra.setMandator(UUID.randomUUID());
            return ra;
        } else if (DaoClass == StateDao.class) {
            // The begin time is not a constructor argument, so it is set afterwards from the
            // Controller clock.
            MState state = new MState(UUID.randomUUID(), UUID.randomUUID(), 7, UUID.randomUUID(), 1, UUID.randomUUID());
            state.setBeginTime(Controller.get().clock_getCurrentTimeMillis());
            return state;
        } else if (DaoClass == StatisticLogDao.class) {
            return new StatisticLog(UUID.randomUUID(), "test", "TestClass", "TestMethod", 2, 1, 2, Controller.get().clock_getCurrentTimeMillis(), 4, 0, "DetailsTest", 1, "TestClass", "TestMethod");
        } else if (DaoClass == TaskActivityDao.class) {
            return new TaskActivity(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), 1, 1, "TestDesc");
        } else if (DaoClass == TaskActivityEntryDao.class) {
            return new TaskActivityEntry(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), 60, Controller.get().clock_getCurrentTimeMillis(), UUID.randomUUID());
        } else if (DaoClass == TaskCommentDao.class) {
            // The slot oid is not among the constructor arguments, so it is set afterwards to
            // another random UUID. The two time arguments are separate clock reads.
            TaskComment comment = new TaskComment(UUID.randomUUID(), UUID.randomUUID(), "test", "TestMsg", Controller.get().clock_getCurrentTimeMillis(), Controller.get().clock_getCurrentTimeMillis());
            comment.setSlot_oid(UUID.randomUUID());
            return comment;
        } else if (DaoClass == TaskDao.class) {
            // The start comes from new Date(), the device clock, and the end from the Controller
            // clock plus 360000 ms (six minutes).
            return new Task(UUID.randomUUID(), "TestString", new Date(), new Date(Controller.get().clock_getCurrentTimeMillis() + (1000*60*6)), "Key", 2, UUID.randomUUID());
        } else if (DaoClass == TaskSlotDao.class) {
            // Besides the six-minute end date, the duration 1000L*60*6 = 360000 ms is passed as a
            // long; the L keeps that product in long arithmetic.
            return new TaskSlot(UUID.randomUUID(), UUID.randomUUID(), 0, new Date(), new Date(Controller.get().clock_getCurrentTimeMillis() + (1000*60*6)), 1000L*60*6, new Date(), 1);
        } else if (DaoClass == TaskSlotArticleDao.class) {
            // Only an id is supplied; every other TaskSlotArticle field comes from that
            // constructor.
            return new TaskSlotArticle(UUID.randomUUID());
        } else if (DaoClass == TaskSlotStateHistoryDao.class) {
            return new TaskSlotStateHistory(UUID.randomUUID(), UUID.randomUUID(), Controller.get().clock_getCurrentTimeMillis(), 0, 0, "TestComment", 60);
        } else if (DaoClass == TimezoneAssignmentDao.class) {
            TimezoneAssignment ta = new TimezoneAssignment();
            ta.setId(UUID.randomUUID());
            ta.setR_oid(ResourceDataHandler.getInstance().getParkey());
            // The assignment runs from the current clock to six minutes later, again using two
            // separate clock reads.
            ta.setDate_from(Controller.get().clock_getCurrentTimeMillis());
            ta.setDate_to(Controller.get().clock_getCurrentTimeMillis() + (1000*60*6));
            return ta;
        } else if (DaoClass == ValueCheckItemDao.class) {
            ValueCheckItem vci = new ValueCheckItem(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), 0, Controller.get().clock_getCurrentTimeMillis());
            vci.setName("TestItem");
            vci.setDescription("TestDesc");
            return vci;
        }

        // Reached for any DAO class without a branch above, so callers must handle a null entity.
        return null;
    }

    /**
     * With a null template, the GeoObjectDao branch builds a new GeoObject instead of cloning one.
     */
    public static AbstractMomentEntity getNewEntity(Class<? extends AbstractDao> DaoClass) {
        return getNewEntity(DaoClass, null);
    }
}
