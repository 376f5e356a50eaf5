/*
 * Concrete AbstractDaoFactory that builds a new DAO object on every create call, one method per
 * entity type. A single lazily created instance is reached through getInstance. The static
 * initialize stores a save listener and a statistic-log flag that do not belong to any instance.
 * No create method caches its result, so every caller gets a separate DAO.
 */
package cydania.g360.db.daos;

import cydania.g360.db.daointerfaces.IWorkingTimeModelAssignmentDao;
import cydania.g360.db.mbtiles.MbtilesDao;
import cydania.g360.db.mbtiles.Project2MbtilesDao;

public class DaoFactory extends AbstractDaoFactory {

	/**
	 * Created on the first getInstance call and never reset in this class.
	 */
	private static DaoFactory current = null;
	/**
	 * False until initialize sets it, and read back through isUseStatisticLog.
	 */
	private static boolean useStatisticLog;

	/**
	 * Package-private and null until initialize supplies a listener.
	 */
	static IOnSaveListener saveListener;
	
	public static DaoFactory getInstance() {
		if (current == null)
			current = new DaoFactory();
		return current;
	}

	/**
	 * Does not touch the singleton, so it may run before or after getInstance. A later call
	 * replaces both stored values.
	 */
	public static void initialize(IOnSaveListener saveListener, boolean useStatisticLog) {
		DaoFactory.saveListener = saveListener;
		DaoFactory.useStatisticLog = useStatisticLog;
	}

	public static boolean isUseStatisticLog() {
		return useStatisticLog;
	}

	@Override
	public ResourceDao createResourceDao() {
		return new ResourceDao();
	}

	@Override
	public ResourceDescriptionDao createResourceDescriptionDao() {
		return new ResourceDescriptionDao();
	}

	@Override
	public ResourceAddressDao createResourceAddressDao() {
		return new ResourceAddressDao();
	}

	@Override
	public ContactDao createContactDao() {
		return new ContactDao();
	}

	@Override
	public ResourcePositionLinkDao createResourcePositionLinkDao() {
		return new ResourcePositionLinkDao();
	}

	@Override
	public StateDao createStateDao() {
		return new StateDao();
	}

	@Override
	public WorkingTimeModelDao createWorkingTimeModelDao() {
		return new WorkingTimeModelDao();
	}

	@Override
	public ValueDao createValueDao() {
		return new ValueDao();
	}

	@Override
	public FormInstanceDao createFormInstanceDao() {
		return new FormInstanceDao();
	}

	public IWorkingTimeModelAssignmentDao createWorkingTimeModelAssigmentDao() {
		return new WorkingTimeModelAssignmentDao();
	}

	@Override
	public DriverAssignmentDao createDriverAssignmentDao() {
		return new DriverAssignmentDao();
	}

	@Override
	public ProjectDao createProjectDao() {
		return new ProjectDao();
	}

	@Override
	public Project2UserDao createProject2UserDao() {
		return new Project2UserDao();
	}

	@Override
	public ActivityDao createActivityDao() {
		return new ActivityDao();
	}

	@Override
	public ProjectTimeEntryDao createProjectTimeEntryDao() {
		return new ProjectTimeEntryDao();
	}

	@Override
	public CheckListDao createCheckListDao() {
		return new CheckListDao();
	}

	@Override
	public CheckListItemDao createCheckListItemDao() {
		return new CheckListItemDao();
	}

	@Override
	public ValueCheckItemDao createValueCheckItemDao() {
		return new ValueCheckItemDao();
	}

	@Override
	public DynamicValueItemDao createDynamicValueItemDao() {
		return new DynamicValueItemDao();
	}

	@Override
	public EntityBlobDao createEntityBlobDao() {
		return new EntityBlobDao();
	}

	@Override
	public EntityBlobContentDao createEntityBlobContentDao() {
		return new EntityBlobContentDao();
	}

	@Override
	public TaskSlotDao createTaskSlotDao() {
		return new TaskSlotDao();
	}

	@Override
	public TourDao createTourDao() {
		return new TourDao();
	}

	@Override
	public TaskDao createTaskDao() {
		return new TaskDao();
	}

	@Override
	public TaskDescriptionDao createTaskDescriptionDao() {
		return new TaskDescriptionDao();
	}

	@Override
	public TaskSlotStateHistoryDao createTaskSlotStateHistoryDao() {
		return new TaskSlotStateHistoryDao();
	}

	@Override
	public TaskCommentDao createTaskCommentDao() {
		return new TaskCommentDao();
	}

	@Override
	public TaskSlotResourceDao createTaskSlotResourceDao() {
		return new TaskSlotResourceDao();
	}

	@Override
	public TaskActivityDao createTaskActivityDao() {
		return new TaskActivityDao();
	}

	@Override
	public TaskActivityEntryDao createTaskActivityEntryDao() {
		return new TaskActivityEntryDao();
	}

	/**
	 * Method and class names differ here: the history DAO class is EntityHistoryEntryDao, and
	 * createTimezoneDao likewise returns a TimezoneAssignmentDao.
	 */
	@Override
	public EntityHistoryEntryDao createEntityHistoryDao() {
		return new EntityHistoryEntryDao();
	}

	@Override
	public TextLookupDao createTextLookupDao() {
		return new TextLookupDao();
	}

	@Override
	public IdentifierAssignmentDao createIdentifierAssignmentDao() {
		return new IdentifierAssignmentDao();
	}

	@Override
	public IdentifierDao createIdentifierDao() {
		return new IdentifierDao();
	}

	@Override
	public LoginInfoDao createLoginInfoDao() {
		return new LoginInfoDao();
	}

	@Override
	public GeoObjectDao createGeoObjectDao() {
		return new GeoObjectDao();
	}

	@Override
	public ResourceGroupDao createResourceGroupDao() {
		return new ResourceGroupDao();
	}

	@Override
	public ChatMessageDao createChatMessageDao() {
		return new ChatMessageDao();
	}

	@Override
	public ChatGroupDao createChatGroupDao() {
		return new ChatGroupDao();
	}

	@Override
	public ChatGroupResolutionDao createChatGroupResolutionDao() {
		return new ChatGroupResolutionDao();
	}

	@Override
	public ChatMessageReceiverDao createChatMessageReceiverDao() {
		return new ChatMessageReceiverDao();
	}

	@Override
	public ClusterMarkerDao createClusterMarkerDao() {
		return new ClusterMarkerDao();
	}

	@Override
	public LoginUserInfoDao createLoginUserInfoDao() {
		return new LoginUserInfoDao();
	}

	@Override
	public StatisticLogDao createStatisticLogDao() {
		// Built regardless of the useStatisticLog flag, which this class only exposes and never
		// checks.
		return new StatisticLogDao();
	}

	@Override
	public TimezoneAssignmentDao createTimezoneDao() {
		return new TimezoneAssignmentDao();
	}


	@Override
	public GeoObjectCategoryDao createGeoObjectCategoryDao() {
		return new GeoObjectCategoryDao();
	}

	@Override
	public MandatorDao createMandatorDao() {
		return new MandatorDao();
	}

	@Override
	public ProjectTypeDao createProjectTypeDao() {
		return new ProjectTypeDao();
	}

	@Override
	public AbsenceTypeDao createAbsenceTypeDao() {
		return new AbsenceTypeDao();
	}

	@Override
	public AbsenceDao createAbsenceDao() {
		return new AbsenceDao();
	}

	@Override
	public HolidayDao createHolidayDao() {
		return new HolidayDao();
	}


	@Override
	public MapConnectionDao createMapConnectionDao() {
		return new MapConnectionDao();
	}

	@Override
	public MapServiceDao createMapServiceDao() {
		return new MapServiceDao();
	}

	@Override
	public Project2MapServiceDao createProject2MapServiceDao() {
		return new Project2MapServiceDao();
	}


	@Override
	public TaskSlotArticleDao createTaskSlotArticleDao() {
		return new TaskSlotArticleDao();
	}

	/**
	 * MbtilesDao and Project2MbtilesDao come from the cydania.g360.db.mbtiles package, not this
	 * one.
	 */
	@Override
	public MbtilesDao createMbtilesDao() {
		return new MbtilesDao();
	}

	@Override
	public Project2MbtilesDao createProject2MbtilesDao() {
		return new Project2MbtilesDao();
	}

	@Override
	public NtripSettingsDao createNtripSettingsDao() {
		return new NtripSettingsDao();
	}
}
