/*
 * Splits the current line object at its current point in two steps. executeAction only switches
 * GeoDataHandler into point-picking mode, and only when a current object exists.
 * askUserConfirmFinish then captures the current object, the split point and the objects whose
 * parent is that line, flags the first linked object lying on the split point, and shows a
 * confirmation dialog. finishAction, run through the listener handed to that dialog, splits the
 * line, saves both parts, moves linked objects onto the new part and clones the flagged object if
 * it is still marked for duplication.
 */
package cydania.g360.cydania.featureActions;

import cydania.g360.activities.ActMoment;
import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.db.daos.GeoObjectDao;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.dialogs.GeoObjectSplitLineDialog;
import cydania.g360.cydania.logic.GeoDataHandler;

import java.lang.ref.WeakReference;
import java.util.List;

public class FeatureActionSplitLineExecutor extends AbstractFeatureActionExecutor
		implements IFeatureActionExecutor {

	private Coordinate splitPoint;
	private GeoObjectView currentObject;
	private LinkedGeoObjectToDuplicate objectToDuplicate;
	private List<GeoObjectView> linkedObjects;
	
	public FeatureActionSplitLineExecutor(
			WeakReference<ActMoment> activityRef) {
		super(activityRef);
	}

	@Override
	public boolean executeAction() {
		GeoObjectView view = GeoDataHandler.getInstance().getCurrentObject();
		if (view != null) {
			GeoDataHandler.getInstance().setChooseObjectPointEnabled(true);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean finishAction() {
		// Point picking is switched off before the split, so it ends even when splitAtPoint
		// returns null and false is returned.
		GeoDataHandler.getInstance().setChooseObjectPointEnabled(false);		
		GeoObjectView newObj = currentObject.splitAtPoint(splitPoint);
		
		if (newObj != null) {
			GeoObjectDao geoObjectDao = DaoFactory.getInstance().createGeoObjectDao();
			geoObjectDao.save(currentObject.getGeoObject());
			geoObjectDao.save(newObj.getGeoObject());
			
			GeoDataHandler.getInstance().addGeoObjectView(newObj);
			GeoDataHandler.getInstance().getGeoObjects().add(newObj);
			GeoDataHandler.getInstance().setCurrentObject(null);
			
			// change parent_oid of linked objects that now lie on the new part
			if (linkedObjects != null && linkedObjects.size() > 0) {
				for (GeoObjectView linkedObj : linkedObjects) {
					// A linked object moves to the new part only if its center lies on the new
					// part and not on the remaining one; objects on both parts or on neither keep
					// their old parent.
					if (newObj.hitsPoint(linkedObj.getCenterPoint()) && 
							!currentObject.hitsPoint(linkedObj.getCenterPoint())) {
						linkedObj.getGeoObject().setParent_oid(
								newObj.getObjectId()
								);
						DaoFactory.getInstance().createGeoObjectDao().save(
								linkedObj.getGeoObject());
					}
				}
			}
			
			// clone and add the linked object
			if (objectToDuplicate != null && objectToDuplicate.isToDuplicate()) {
				// The clone gets the new part as its parent while the original stays on the
				// remaining part, so the object at the split point ends up on both halves.
				GeoObjectView duplicate = new GeoObjectView(
						GeoObject.clone(objectToDuplicate.getLinkedObject().getGeoObject())
						);
				duplicate.getGeoObject().setParent_oid(
						newObj.getObjectId()
						);
				
				geoObjectDao.save(duplicate.getGeoObject());
				GeoDataHandler.getInstance().addGeoObjectView(duplicate);
				GeoDataHandler.getInstance().getGeoObjects().add(duplicate);
			}
				
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void askUserConfirmFinish(final IConfirmEventListener listener) {
		currentObject = GeoDataHandler.getInstance().getCurrentObject();
		splitPoint = currentObject != null ? currentObject.getCurrentGeoPoint() : null;

		// Without a current object or split point no dialog opens and the listener is never
		// called, so finishAction does not run.
		if (currentObject != null && splitPoint != null) {
			linkedObjects = GeoDataHandler.getInstance().
					getGeoObjectsForParentObject(currentObject.getObjectId());
			
			// find a linked object on the split point and ask for duplication
			if (linkedObjects != null && !linkedObjects.isEmpty()) {
				for (GeoObjectView linkedObj : linkedObjects) {
					if (linkedObj.hitsPoint(splitPoint)) {
						objectToDuplicate = new LinkedGeoObjectToDuplicate(linkedObj);
						break;
					}
				}
			}

			GeoObjectSplitLineDialog geoObjectSplitLineDialog = GeoObjectSplitLineDialog.newInstance(currentObject, objectToDuplicate, listener);
						
			activityRef.get().showDialogFragment(geoObjectSplitLineDialog,
					GeoObjectSplitLineDialog.class.getName());
		}

	}

}
