/*
 * Loads map objects off the UI thread into the shared GeoDataHandler singleton, then signals the
 * caller. The constructor and setters fix zoom level, mode and an optional center point before
 * execution. doInBackground picks a loader by loadMode; each loader clears or replaces the
 * handler's object list, and the external base-map objects are refilled only on request. Every
 * path ends by sending empty message 4 to the supplied Handler, so the UI learns that loading
 * finished even after a failure.
 */
package cydania.g360.cydania.logic;

import android.os.AsyncTask;
import android.os.Handler;

import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.data.project.Project;
import cydania.g360.data.project.ProjectView;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.db.daos.GeoObjectDao;
import cydania.g360.cydania.construction.BoundingBox;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.daos.GeoExternalData;
import cydania.g360.cydania.helper.MapHelper;
import cydania.g360.logic.datahandler.TaskDataHandler;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.Logger;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.ArrayList;
import java.util.List;

public class GeoObjectLoaderTask extends AsyncTask<Void, Void, Void>
{
	private static final String TAG = "GEOTASK";

	/**
	 * Values for setLoadMode; an unset task uses 0, MODE_ALL_IN_RANGE, and a value outside 0 to 4
	 * loads no objects.
	 */
	public static final int MODE_ALL_IN_RANGE = 0;
	public static final int MODE_INSPECTION_OBJECTS = 1;
	public static final int MODE_LOAD_KLIC = 2;
	public static final int MODE_ALLPROJECTS = 3;
	public static final int MODE_ALLTASKS = 4;

	private double zoomLvl;
	private ActMoment context;
	private int cydaniaMode;
	/**
	 * Read only by loadExternalData, where its radius box is overwritten whenever zoomLvl is 21 or
	 * less.
	 */
	private Coordinate centerPoint;

	private boolean reloadBaseMap;
	private Handler messageHandler;

	private int loadMode = 0;

	public GeoObjectLoaderTask(double zoomLvl, ActMoment context, int cydaniaMode, Handler messageHandler)
	{
		this.zoomLvl = zoomLvl;
		this.context = context;
		this.cydaniaMode = cydaniaMode;
		this.messageHandler = messageHandler;
	}

	public void setLoadMode(int loadMode)
	{
		this.loadMode = loadMode;
	}

	public void setCenterPoint(Coordinate geoPoint)
	{
		this.centerPoint = geoPoint;
	}

	public void setReloadBaseMap(boolean reloadBaseMap)
	{
		this.reloadBaseMap = reloadBaseMap;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		try
		{
			Logger.info("START LOADING ALL OBJECT FROM DB...");
			long startTime = System.currentTimeMillis();

			if (loadMode == MODE_ALL_IN_RANGE)
			{
				loadAllInRange();
				// loadTaskObjects clears the list again, so in cydaniaMode 1 its result replaces
				// the range load; with no current project the list ends up empty.
				if (cydaniaMode == 1)
				{
					loadTaskObjects();
				}
			}
			else if (loadMode == MODE_INSPECTION_OBJECTS)
			{
				// With an inspection open, only the current project's objects are shown; otherwise
				// this behaves like MODE_ALL_IN_RANGE.
				if (GeoDataHandler.getInstance().getCurrentInspection() != null)
					loadTaskObjects();
				else
					loadAllInRange();
			}
			else if (loadMode == MODE_LOAD_KLIC)
			{
				loadAllInRange();
			}
			else if (loadMode == MODE_ALLPROJECTS)
			{
				loadAllProjectPoints();
			}
			else if (loadMode == MODE_ALLTASKS)
			{
				loadAllTaskPoints();
			}

			// Runs after every mode, so base-map objects are refreshed independently of the object
			// list.
			if (GeoDataHandler.getInstance().hasExternalGeoData() && reloadBaseMap)
			{
				loadExternalData();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Outside the try so the message is sent even when a loader throws; the receiver cannot
		// assume the lists were filled.
		messageHandler.sendEmptyMessage(4);
		return null;
	}

	/**
	 * Clears first, so with no current project id the list stays empty; large projects delegate to
	 * loadAllInRange, others get each active project object wrapped in a GeoObjectView.
	 */
	private void loadTaskObjects()
	{
		GeoDataHandler.getInstance().clearGeoObjects();

		if (GeoDataHandler.getInstance().getCurrentProjectId() != null)
		{
			if (GeoDataHandler.getInstance().isLargeProject())
			{
				loadAllInRange();
			}
			else
			{
				GeoObjectDao dao = DaoFactory.getInstance().createGeoObjectDao();
				for (GeoObject o : dao.getByGuids("project_oid", EntityHelper.entityToList(GeoDataHandler.getInstance().getCurrentProjectId()), "active = 1", null))
				{
					GeoDataHandler.getInstance().getGeoObjects().add(new GeoObjectView(o));
				}
			}
		}
	}

	private void loadAllInRange()
	{
		// Cleared up front so that an empty result, or no query at all, leaves an empty list
		// rather than stale objects.
		GeoDataHandler.getInstance().clearGeoObjects();
		// A project is loaded whole only with at most 5000 objects and at most 10000 points; for
		// example 4000 objects with 12000 points falls through to the viewport query.
		int dboCount = GeoDataHandler.getInstance().getCurrentProjectView().getProjectObjectCount();

		List<GeoObject> allGeoObjects = null;

		// small project: load all active objects at once
		if (dboCount <= 5000 && GeoDataHandler.getInstance().getCurrentProjectView().getProjectPointCount() <= 10000)
		{

			GeoObjectDao dao = DaoFactory.getInstance().createGeoObjectDao();
			allGeoObjects = dao.getByGuids("project_oid", EntityHelper.entityToList(GeoDataHandler.getInstance().getCurrentProjectId()), "active = 1", null);

			allGeoObjects = GeoDataHandler.getInstance().checkObjectsInCurrentTask(allGeoObjects);
			GeoDataHandler.getInstance().setGeoObjects(allGeoObjects);
		}
		else
		{
			// large project: only load objects inside the current viewport
			BoundingBox queryBox = null;
			// Each viewport query is capped at 5000 results.
			queryBox = GeoDataHandler.getInstance().getMapViewPort();
			GeoObjectDao dao = DaoFactory.getInstance().createGeoObjectDao();
			// When categories have minimum zooms, only those visible at zoomLvl are queried; if
			// none qualify, no query runs and the list stays empty.
			if (GeoDataHandler.getInstance().getCategoriesWithMinZoom().size() > 0)
			{
				if (GeoDataHandler.getInstance().getVisibleGeoObjectCategoriesWithMinZoomLevelIds(zoomLvl).size() != 0)
				{
					allGeoObjects =
							dao.getFiltered(queryBox, GeoDataHandler.getInstance().getCurrentProjectId(),
									GeoDataHandler.getInstance().getVisibleGeoObjectCategoriesWithMinZoomLevelIds(zoomLvl),
									5000);
				}
			}
			else
			{

				if (GeoDataHandler.getInstance().hasHiddenCategories())
				{
					allGeoObjects =
							dao.getFiltered(queryBox, GeoDataHandler.getInstance().getCurrentProjectId(),
									GeoDataHandler.getInstance().getVisibleGeoObjectCategoriesIds(), 5000);
				}
				else
				{
					allGeoObjects =
							dao.getFiltered(queryBox, GeoDataHandler.getInstance().getCurrentProjectId(),
									5000);
				}
			}
			if (allGeoObjects != null && allGeoObjects.size() > 0)
			{
				allGeoObjects = GeoDataHandler.getInstance().checkObjectsInCurrentTask(allGeoObjects);
				GeoDataHandler.getInstance().setGeoObjects(allGeoObjects);
			}
		}

	}

	/**
	 * Turns every stored project into one map point via its ProjectView, stores the views as the
	 * handler's project list and replaces the object list with the points in the same order.
	 */
	private void loadAllProjectPoints()
	{
		List<GeoObjectView> allGeoObjects = new ArrayList<GeoObjectView>();

		List<Project> allProjects = DaoFactory.getInstance().createProjectDao().getAll();
		List<ProjectView> geoObjProjList = new ArrayList<ProjectView>();

		for (Project p : allProjects)
		{
			ProjectView pv = new ProjectView(p, null);
			allGeoObjects.add(GeoObjectView.fromProjectView(pv));
			geoObjProjList.add(pv);
		}

		GeoDataHandler.getInstance().setProjectList(geoObjProjList);
		GeoDataHandler.getInstance().getGeoObjects().clear();
		GeoDataHandler.getInstance().getGeoObjects().addAll(allGeoObjects);
	}

	/**
	 * Loads task slots for the application's current date, keeps only slots whose task address
	 * exists and is geocoded, and hands the TaskDataHandler to GeoDataHandler so later code can
	 * reach the loaded slots.
	 */
	private void loadAllTaskPoints()
	{
		List<GeoObjectView> allTaskPoints = new ArrayList<>();

		TaskDataHandler tdh = new TaskDataHandler(context, null);

		tdh.setDate(((MomentApp) context.getApplication()).getActDate());
		tdh.setLoadMode(3);
		tdh.loadAllTaskSlots(3);

		for (TaskSlot tSlot : tdh.getAllLoadedTaskSlots())
		{
			if (tSlot.getTask().getTaskAddress() != null)
			{
				if (tSlot.getTask().getTaskAddress().isGeocoded())
				{
					allTaskPoints.add(GeoObjectView.fromTaskSlot(tSlot));
				}
			}
		}

		GeoDataHandler.getInstance().setTaskDataHandler(tdh);
		GeoDataHandler.getInstance().getGeoObjects().clear();
		GeoDataHandler.getInstance().getGeoObjects().addAll(allTaskPoints);
	}

	private void loadExternalData()
	{
		GeoDataHandler.getInstance().clearExternalGeoObjects();
		List<GeoObject> allExternalGeoObjects = null;
		if (zoomLvl >= 1.0)
		{
			// Queries run when external data is already loaded or the sync of the publication
			// named by the GeoBaseMapPublicationName property is not in progress, and only if some
			// external category is visible.
			if ((GeoDataHandler.getInstance().hasExternalGeoDataLoaded() || !Controller.get().getSyncObject(Controller.get().GetProperty("GeoBaseMapPublicationName")).is_syncInProgress())
					&& GeoDataHandler.getInstance().hasExternalVisibleCategories())
			{
				BoundingBox queryBox = null;
				if (centerPoint != null)
				{
					queryBox = MapHelper.setRadius(centerPoint, 15.0);
				}
				else
				{
					queryBox = GeoDataHandler.getInstance().getLastBoundingBoxQuery();
				}

				// Up to zoom 21 the map's bounding box, or else the last query box, overrides the
				// center-radius box; for example at zoom 18 with a center set, the map bounding
				// box is used if present.
				if (zoomLvl <= 21.0)
				{
					if (GeoDataHandler.getInstance().getMapBoundingBox() != null)
					{
						queryBox = GeoDataHandler.getInstance().getMapBoundingBox();
					}
					else
					{
						queryBox = GeoDataHandler.getInstance().getLastBoundingBoxQuery();
					}
				}

				for (GeoExternalData externalDataHelper : GeoDataHandler.getInstance().getGeoExternalDataInfo())
				{
					GeoObjectDao dao = externalDataHelper.getExternalGeoObjectDao();

					Logger.info("COUNT BASEMAP ENTRIES: " + dao.getCount());

					// Below zoom 16 only categories visible at that zoom are fetched, and none
					// visible yields an empty result for this source; from 16 up the category
					// filter applies only when categories are hidden, else an R-tree box query
					// runs.
					if (zoomLvl < 16.0)
					{
						if (!GeoDataHandler.getInstance().getVisibleBasemapCategoriesIdsByZoom(zoomLvl).isEmpty())
						{
							allExternalGeoObjects =
									dao.getFiltered(queryBox, null, GeoDataHandler.getInstance().getVisibleBasemapCategoriesIdsByZoom(zoomLvl), 0, true);
						}
						else
						{
							allExternalGeoObjects = new ArrayList<>();
						}
					}
					else
					{
						if (GeoDataHandler.getInstance().hasHiddenCategories())
						{
							allExternalGeoObjects =
									dao.getFiltered(queryBox, null, GeoDataHandler.getInstance().getVisibleBasemapCategoriesIds(), 0, true);
						}
						else
						{
							allExternalGeoObjects = dao.getRTreeFiltered(queryBox, 0);
						}
					}

					// Results are appended, so several sources accumulate into one list after the
					// clear at the top.
					if (allExternalGeoObjects != null && allExternalGeoObjects.size() > 0)
					{
						GeoDataHandler.getInstance().addToExternalGeoObjects(allExternalGeoObjects);
					}
				}
			}
		}
	}
}
