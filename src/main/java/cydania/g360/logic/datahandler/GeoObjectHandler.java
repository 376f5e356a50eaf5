/*
 * Keeps the loaded circle and polygon geo objects and the state of one in-progress editor for a
 * new object, behind a lazily created static instance. loadGeoObjects fills both lists from the
 * DAO, and getGeoObjects hands them out by option code. initGeoObjectEditor starts an edit; after
 * that, the name, description, center and radius setters, the vertex-marker methods and the map
 * Circle and Polygon references all work on that shared state. save persists the object and then
 * calls revert, which removes any map shapes and markers and drops the instance. The next
 * getInstance therefore starts with empty editor state and unloaded lists.
 */
package cydania.g360.logic.datahandler;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

import cydania.g360.R;
import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.data.geoobjects.GeoPoint;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.db.daos.GeoObjectDao;
import cydania.g360.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Geo Objekte Handler
 */
public class GeoObjectHandler {
	
	public static final String MANDATOR_ID = "81F4DC4D-BF78-4B70-93C4-A2254672C575";
	/**
	 * This is null until the first getInstance call, and null again after revert.
	 */
	private static GeoObjectHandler instance = null;

    private List<GeoObject> goCircles;
    private List<GeoObject> goPolygones;


	/* Editor */
	private boolean inputName;
	private boolean inputDesc;
	private boolean inputRad;
	/**
	 * This is non-null exactly while an edit is active; isEditActive tests it, and every newObject
	 * setter and isCircle or isPolygon dereference it.
	 */
	private GeoObject newObject;
	private Polygon polygon;
	private Circle circle;
	/**
	 * Precondition: addVertex, removeVertex, getPolygonSize and containsCurrentPos all dereference
	 * this list, so it must first come from initGeoObjectEditor(1) or setPolygonVertices.
	 */
	private ArrayList<Marker> polygonVertices;
	private Marker circleCenter;
	private boolean isCenterChangeRequested;
	private boolean addingVertices;



	public GeoObjectHandler() {}

    public static GeoObjectHandler getInstance() {
        if(instance == null) {
            instance = new GeoObjectHandler();
        }

        return instance;
    }

	public static void revert() {
		if(instance != null) {
			if(instance.polygon != null) {
				instance.polygon.remove();
			}
			if(instance.circle != null) {
				instance.circle.remove();
				// circleCenter is removed whenever a circle is set, so a circle has to be paired
				// with its center marker before revert runs.
				instance.circleCenter.remove();
			}
			if(instance.polygonVertices != null) {
				for(Marker v : instance.polygonVertices) {
					v.remove();
				}
			}

			// Dropping the instance also discards the loaded lists, so loadGeoObjects must run
			// again on the new instance.
			instance = null;
		}
	}

	/**
	 * In diesem Layout werden die Details eines Geo Objekts angezeigt.
	 * 
	 * @param view
	 */
	public static void renderGeoObjectView(GeoObject go, LinearLayout view) {
		((TextView)view.findViewById(R.id.ResourceMainText)).setText(go.getName());
		// A null or empty description hides the subtext line instead of showing it blank.
		if(go.getDescription() != null && go.getDescription().length() > 0) {
			view.findViewById(R.id.ResourceSubText).setVisibility(View.VISIBLE);
			((TextView)view.findViewById(R.id.ResourceSubText)).setText(go.getDescription());
		} else {
			view.findViewById(R.id.ResourceSubText).setVisibility(View.GONE);
		}
		
		// The image, the options and the main details are hidden for every geo object, whatever
		// its content.
		view.findViewById(R.id.ResourceImage).setVisibility(View.GONE);
		view.findViewById(R.id.LLResourceOptions).setVisibility(View.GONE);
		view.findViewById(R.id.LLResourceMainDetails).setVisibility(View.GONE);	
	}

    /**
     * Until this runs, getGeoObjects(1) and getGeoObjects(2) return null.
     */
    public void loadGeoObjects() {
        GeoObjectDao god = DaoFactory.getInstance().createGeoObjectDao();
        this.goCircles = god.getCircles();
        this.goPolygones = god.getPolygons();
    }
	
	/**
	 * Liefert alle Circles oder Polygone zurueck. Dementsprechend muss der entsprechende options Parameter mitgegeben werden.
	 * 
	 * @param options
	 */
	public List<GeoObject> getGeoObjects(int options) {
		List<GeoObject> gos = null;
		
		// For example, 1 returns the polygon list and 2 the circle list, both as the handler's own
		// references. Any other code, such as 0, returns a new empty list.
		switch (options) {
		case 1:
			gos = this.goPolygones;
			break;
		case 2:
			gos = this.goCircles;
			break;
		default:
			gos = new ArrayList<GeoObject>();
			break;
		}
		
		return gos;
	}
	
	
	/*  EDITING  */
	
	public void initGeoObjectEditor(int type) {
		// This replaces any unsaved object and resets the input flags, but it leaves existing map
		// shapes and markers in place.
		newObject = new GeoObject();
		newObject.setType(type);
		inputName = false;
		inputDesc = false;
		inputRad = false;
		// Typ 1 = Polygon
		if(type == 1) {
			// For type 2 the vertex list and addingVertices keep their previous values.
			polygonVertices = new ArrayList<>();
			addingVertices = true;
		}
	}

	public GeoObject getNewObject() {
		return newObject;
	}

	public Circle getCircle() {
		return circle;
	}

	public Polygon getPolygon() {
		return polygon;
	}

	/**
	 * Each of these setters needs initGeoObjectEditor to have run first, since newObject must be
	 * non-null.
	 */
	public void setNewObjectType( int type ) {
		newObject.setType(type);
	}
	
	public void setNewObjectName( String name ) {
		newObject.setName(name);
	}
	
	public void setNewObjectDesc( String desc ) {
		newObject.setDescription(desc);
	}

	public void setNewObjectCenter(LatLng center) {
		newObject.setCenterLat(center.latitude);
		newObject.setCenterLon(center.longitude);
	}

	public void setNewObjectRadius(double radius) {
		newObject.setRadius(radius);
	}

	public boolean isEditActive() {
		return this.newObject != null;
	}

	public boolean isInputName() {
		return inputName;
	}

	public void setInputName(boolean inputName) {
		this.inputName = inputName;
	}

	public boolean isInputDesc() {
		return inputDesc;
	}

	public void setInputDesc(boolean inputDesc) {
		this.inputDesc = inputDesc;
	}

	public boolean isInputRad() {
		return inputRad;
	}

	public void setInputRad(boolean inputRad) {
		this.inputRad = inputRad;
	}
	
	public boolean isCircle() {
		return this.newObject.getType() == 2;
	}

	public void setCircle(Circle circle) {
		this.circle = circle;
	}

	public boolean isPolygon() {
		return this.newObject.getType() == 1;
	}

	public void setPolygon(Polygon polygon) {
		this.polygon = polygon;
		// The field is assigned before the loop, so it stays set even if building the points
		// fails. Each GeoPoint gets its index as its rank; for example, the third vertex gets rank
		// 2. An exception here is only logged.
		try {
			ArrayList<GeoPoint> points = new ArrayList<>();
			for(int i=0; i<polygon.getPoints().size(); i++) {
				GeoPoint p = new GeoPoint(this.newObject.getId(), polygon.getPoints().get(i));
				p.setRank(i);
				points.add(p);
			}

		} catch (Exception e) {
			Logger.error("POLIGONPOINTS NOT AN ARRAYLIST!");
		}
	}


	public boolean isCenterChangeRequested() {
		return isCenterChangeRequested;
	}

	public void setCenterChangeRequested(boolean centerChangeRequested) {
		isCenterChangeRequested = centerChangeRequested;
	}

	public void addVertex(Marker m) {
		this.polygonVertices.add(m);
	}
	
	public boolean removeVertex(Marker m) {
		return this.polygonVertices.remove(m);
	}

	public boolean removeVertex(int i) {
		// An index outside 0..size-1 throws IndexOutOfBoundsException instead of returning false.
		return (this.polygonVertices.remove(i) != null);
	}
	
	public int getPolygonSize() {
		return this.polygonVertices.size();
	}

	public ArrayList<Marker> getPolygonVertices() {
		return polygonVertices;
	}

	public void setPolygonVertices(ArrayList<Marker> polygonVertices) {
		this.polygonVertices = polygonVertices;
	}
	
	public Marker getCircleCenter() {
		return circleCenter;
	}

	public void setCircleCenter(Marker circleCenter) {
		this.circleCenter = circleCenter;
	}

	public boolean isAddingVertices() {
		return addingVertices;
	}

	public void setAddingVertices(boolean addingVertices) {
		this.addingVertices = addingVertices;
	}

	/**
	 * Speichert das Geo Objekt und setzt den Editor zurueck.
	 * @param go
	 */
	public boolean save(GeoObject go) {
		// A DAO result of 0 or more counts as success. revert runs either way, so the editor state
		// and the map shapes are gone even when saving fails.
		int ret = DaoFactory.getInstance().createGeoObjectDao().save(go);
		GeoObjectHandler.revert();
		return ret >= 0;
	}


	public boolean containsCurrentPos(LatLng current) {
		for(Marker m : polygonVertices) {
			// LatLng.equals compares coordinates exactly, so a position that is off by even a tiny
			// amount does not match.
			if(m.getPosition().equals(current)) {
				return true;
			}
		}
		return false;
	}

}
