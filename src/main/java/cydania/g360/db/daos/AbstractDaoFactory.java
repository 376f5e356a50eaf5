/*
 * Declares one abstract factory method for each DAO, so a concrete subclass decides how every data
 * access object is built and callers obtain DAOs through this type instead of calling
 * constructors. The methods cover geo objects, tasks and task slots, forms and values, chat,
 * resources, projects, map services, absences and login data, plus the mbtiles DAOs imported from
 * a separate package.
 */
package cydania.g360.db.daos;

import cydania.g360.db.mbtiles.MbtilesDao;
import cydania.g360.db.mbtiles.Project2MbtilesDao;

public abstract class AbstractDaoFactory
{
	public abstract GeoObjectDao createGeoObjectDao();

	public abstract GeoObjectCategoryDao createGeoObjectCategoryDao();

	public abstract TaskSlotDao createTaskSlotDao();

	public abstract TaskSlotArticleDao createTaskSlotArticleDao();

	public abstract TourDao createTourDao();

	public abstract DynamicValueItemDao createDynamicValueItemDao();

	public abstract TaskDescriptionDao createTaskDescriptionDao();

	public abstract TaskDao createTaskDao();

	public abstract TaskSlotStateHistoryDao createTaskSlotStateHistoryDao();

    /**
     * Blob metadata and blob content have separate DAOs, each with its own factory method.
     */
    public abstract EntityBlobDao createEntityBlobDao();
	public abstract EntityBlobContentDao createEntityBlobContentDao();

	public abstract StatisticLogDao createStatisticLogDao();

	public abstract FormInstanceDao createFormInstanceDao();

	public abstract ValueCheckItemDao createValueCheckItemDao();

	/**
	 * The method is named createTimezoneDao but returns TimezoneAssignmentDao, so search by the
	 * return type when looking for its implementation.
	 */
	public abstract TimezoneAssignmentDao createTimezoneDao();

	public abstract ValueDao createValueDao();

	public abstract ChatMessageDao createChatMessageDao();

	public abstract ChatGroupDao createChatGroupDao();

	public abstract ChatMessageReceiverDao createChatMessageReceiverDao();

	public abstract ChatGroupResolutionDao createChatGroupResolutionDao();

	public abstract CheckListDao createCheckListDao();

	public abstract CheckListItemDao createCheckListItemDao();

	public abstract ContactDao createContactDao();

	public abstract IdentifierAssignmentDao createIdentifierAssignmentDao();

	public abstract IdentifierDao createIdentifierDao();

	public abstract TextLookupDao createTextLookupDao();

	/**
	 * createEntityHistoryDao returns EntityHistoryEntryDao; the method name leaves out Entry.
	 */
	public abstract EntityHistoryEntryDao createEntityHistoryDao();

	public abstract TaskActivityDao createTaskActivityDao();

	public abstract TaskActivityEntryDao createTaskActivityEntryDao();

	public abstract DriverAssignmentDao createDriverAssignmentDao();

	public abstract ClusterMarkerDao createClusterMarkerDao();

    /**
     * The resource, project and working time model DAOs follow; several of their interfaces
     * declare lookups by resource id that these DAOs are expected to serve.
     */
    public abstract MandatorDao createMandatorDao();
    public abstract ResourceDao createResourceDao();
    public abstract ResourceDescriptionDao createResourceDescriptionDao();
    public abstract ProjectDao createProjectDao();
    public abstract ProjectTypeDao createProjectTypeDao();
	public abstract WorkingTimeModelDao createWorkingTimeModelDao();
	public abstract TaskCommentDao createTaskCommentDao();
	public abstract ResourceAddressDao createResourceAddressDao();
	public abstract ResourceGroupDao createResourceGroupDao();
	/**
	 * These two return types come from the cydania.g360.db.mbtiles package imported above, while
	 * every other DAO here lives in this package.
	 */
	public abstract MbtilesDao createMbtilesDao();
	public abstract Project2MbtilesDao createProject2MbtilesDao();

	/**
	 * Map connections, map services and Project2MapServiceDao each get a separate DAO.
	 */
	public abstract MapConnectionDao createMapConnectionDao();
	public abstract MapServiceDao createMapServiceDao();
	public abstract Project2MapServiceDao createProject2MapServiceDao();

	public abstract ProjectTimeEntryDao createProjectTimeEntryDao();

	/**
	 * AbsenceDao and AbsenceTypeDao map the Absence and AbsenceType tables; HolidayDao is grouped
	 * with them.
	 */
	public abstract AbsenceDao createAbsenceDao();
	public abstract AbsenceTypeDao createAbsenceTypeDao();
	public abstract HolidayDao createHolidayDao();

	public abstract LoginInfoDao createLoginInfoDao();
    public abstract ResourcePositionLinkDao createResourcePositionLinkDao();
    public abstract TaskSlotResourceDao createTaskSlotResourceDao();
	public abstract NtripSettingsDao createNtripSettingsDao();
	public abstract Project2UserDao createProject2UserDao();
	public abstract LoginUserInfoDao createLoginUserInfoDao();
	public abstract StateDao createStateDao();

	/**
	 * A subclass that is not abstract must implement every method here, so adding a DAO to this
	 * list forces each such factory to supply it as well.
	 */
	public abstract ActivityDao createActivityDao();
}
