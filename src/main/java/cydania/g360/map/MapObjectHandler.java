/*
 * Holds, in one shared instance, the marker lists and selection state a map screen draws from, and
 * builds the marker icons and info-bubble views for them. Customer, place and geo-object lists are
 * filled on worker threads by AsyncTasks, and each task then posts a message to the caller's
 * Handler, so the matching getter should be read only after that message arrives. Task, pool and
 * tour markers are built at once from TaskSlot lists, and the tour selection is kept in actTourId,
 * actSlotId and actTourPos. Geometry helpers answer radius, centroid and point-in-polygon
 * questions and compute camera bounds. revert drops the instance, so the next getInstance starts
 * with every list null.
 */
package cydania.g360.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.data.assettracking.ResourcePositionLink;
import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.data.geoobjects.GeoPoint;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.resources.ResourceGuiRenderer;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.task.Tour;
import cydania.g360.data.task.TourInfo;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.task.TaskGuiRenderer;
import cydania.g360.interfaces.IResourceClickListener;
import cydania.g360.logic.datahandler.GeoObjectHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.map.clustering.markers.AddressMarker;
import cydania.g360.map.clustering.markers.ClusterMarker;
import cydania.g360.map.clustering.markers.GeoObjectMarker;
import cydania.g360.map.clustering.markers.ResLinkMarker;
import cydania.g360.map.clustering.markers.ResourceMarker;
import cydania.g360.map.clustering.markers.TaskMarker;
import cydania.g360.map.clustering.markers.TourMarker;
import cydania.g360.util.ParserHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 *
 * This MapObjectHandlers keeps track on all displayed GeoObjects
 * at the current time.
 * Ensure, that the display of the objects will be resetted to prevent the storage of currently Map-Objects in this handler
 * Otherwise problems with the GC could occur. Call revert to destroy this object and parsed lists
 *
 * Keeps track on:
 *- customers
 *- places
 *- linked resources/links
 *- geoobjects
 *
 * For tasks and tours this instance keeps the markers and the current selection
 *
 */
public class MapObjectHandler {
	/**
	 * Relative tolerance for the bounds search: a probed distance is accepted once it is within 1%
	 * of the target, e.g. within 50 m for a 5000 m radius.
	 */
	private static final float ACCURACY = 0.01f;

	/** Assumed difference for two lat lngs about 70-110 km. Depending on the current pos*/
	private static final double ASSUMED_INIT_LATLNG_DIFF = 1.0d;
	/**
	 * Filled by callers through setAllTourMarker and setAllTours; this class only stores and
	 * returns them.
	 */
	private List<Marker> allTourMarker;
	private List<TourInfo> allTours;

	/**
	 * Created lazily by getInstance and cleared by revert.
	 */
	private static MapObjectHandler instance;
	/**
	 * Type codes read by getNumVisible; only the customer, place, link, geo-object and task codes
	 * have a case there, so any other code yields a count of 0.
	 */
	public static final int MARKER_TYPE_CUSTOMER 	= 2004;
	public static final int MARKER_TYPE_PLACE 	 	= 2005;
	public static final int MARKER_TYPE_LINK 	 	= 2006;
	public static final int MARKER_TYPE_GEOOBJECT 	= 2007;
	public static final int MARKER_TYPE_ADDRESS 	= 2008;
	public static final int MARKER_TYPE_POSITION 	= 2000;
	public static final int MARKER_TYPE_TASK 	= 2001;
	public static final int MARKER_TYPE_SINGLETASK 	= 2002;
	public static final int MARKER_TYPE_TOURTASK 	= 2003;


	/**
	 * Replaced as a whole by CustomerLoaderTask on a worker thread; null until the first load
	 * finishes.
	 */
	private List<ClusterMarker> customerMarker;
	/**
	 * Replaced as a whole by PlaceLoaderTask; null until that load finishes.
	 */
	private List<ClusterMarker> placeMarker;
	/**
	 * loadLinkResources replaces this with an empty list each time it sends its request.
	 */
	private List<ClusterMarker> linkMarker;
	private List<GeoObject> geoObjects;
	/**
	 * Built by setTasks; pool tasks go to poolTaskMarker instead, with their pool flag set, which
	 * getNumVisible uses to tell the two apart.
	 */
	private List<ClusterMarker> taskMarker;
	private List<ClusterMarker> poolTaskMarker;
	/**
	 * Built by setTourSlots in tour order, so each TourMarker's index equals its list position;
	 * the tour bubble label and the tour counters rely on this.
	 */
	private List<ClusterMarker> tourMarker;
	/**
	 * The geo-object loader swaps in fresh empty lists for these three fields; callers add the
	 * drawn shapes and center markers to them.
	 */
	private List<Circle> circles;
	private List<Polygon> polygons;
	private List<Marker> goCenterMarkers;


	private ClusterMarker singleCustomer;
	private ClusterMarker singleAddress;
	private TaskMarker singleTask;

	/** Current selected tourID */
	private UUID actTourId;
	/**
	 * Slot of the selected tour stop; getCurrentTourMarker searches tourMarker for it.
	 */
	private UUID actSlotId;
	private Tour tour;
	private int actTourPos;
	private Polyline tourRoute;

	/**
	 * Returns the shared instance, creating an empty one on first use or after revert.
	 */
	public static MapObjectHandler getInstance()
	{
		if (instance == null)
			instance = new MapObjectHandler();

		return instance;
	}

	/**
	 * Draws a numbered pin bitmap, and the text must parse as an int or parseInt throws
	 * NumberFormatException. Values of 2 and up get the light blue pin and lower values the orange
	 * one. Below 10 the text starts at the single-digit x offset, otherwise at the dual-digit one.
	 * Since setTourSlots passes index + 1, stop "1" is orange at floatX and stop "12" is light
	 * blue at floatX_dualDigit.
	 */
	public static Bitmap getBitmapDrawableWithText(Context context, String text) {
		int markerWidth = context.getResources().getDimensionPixelSize(R.dimen.map_marker_width);
		int markerHeight = context.getResources().getDimensionPixelSize(R.dimen.map_marker_height);

		//To set the text
		int floatX = context.getResources().getDimensionPixelSize(R.dimen.map_marker_text_floatX);
		int floatX_dualDigit = context.getResources().getDimensionPixelSize(R.dimen.map_marker_text_floatX_dual);
		int floatY = context.getResources().getDimensionPixelSize(R.dimen.map_marker_text_floatY);
		int textSize = context.getResources().getDimensionPixelSize(R.dimen.map_marker_text_size);

		// A newly created bitmap is fully transparent, so only the drawable and the text show.
		Bitmap bitmap = Bitmap.createBitmap(markerWidth, markerHeight, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setTextSize(textSize);
		paint.setColor(Color.BLACK);

		Drawable drawable = null;
		if(Integer.parseInt(text) >= 2)
			drawable = context.getResources().getDrawable(R.drawable.marker_light_blue);
		else
			drawable = context.getResources().getDrawable(R.drawable.marker_orange);

		// Stretching the drawable to the bitmap's size makes the dimension resources the only
		// control over marker size.
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Canvas canvas = new Canvas(bitmap);
		drawable.draw(canvas);

		if(Integer.parseInt(text) < 10){
			canvas.drawText(text, floatX, floatY, paint);
		}else{
			canvas.drawText(text, floatX_dualDigit, floatY, paint);
		}

		return bitmap;
	}

	/**
	 * This method additionally clears the references to all views and objects.
	 * It resets the handler as well, then the consuming class has to also release all map objects
	 * */
	public static void revert()
	{
		// Only the static reference is dropped. Callers still holding the old instance or its
		// lists keep them alive until they release them.
		instance = null;
	}

	public List<ClusterMarker> getCustomerMarker() {
		return customerMarker;
	}

	public void setCustomerMarker(List<ClusterMarker> customerMarker) {
		this.customerMarker = customerMarker;

	}

	public ClusterMarker getSingleCustomer() {
		return singleCustomer;
	}

	/**
	 * A null customer leaves any earlier singleCustomer in place. The customer needs a main
	 * address for the coordinates, and the marker title carries the resource id as text.
	 */
	public void setSingleCustomer(Resource customer) {
		if(customer!=null) {
			singleCustomer = new ResourceMarker(customer.getMainAddress().getLatitude(), customer.getMainAddress().getLongitude(),customer);
			singleCustomer.setVisible(true);
			singleCustomer.setTitle(customer.getId().toString());
			singleCustomer.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_user_green));
		}
	}

	public List<ClusterMarker> getPlaceMarker() {
		return placeMarker;
	}

	public ClusterMarker getSingleAddress() {
		return singleAddress;
	}

	/**
	 * The address must be non-null. A random UUID becomes its title, so each address marker set
	 * here gets a distinct title.
	 */
	public void setSingleAddress(AddressMarker address) {
		this.singleAddress = address;
		address.setTitle(UUID.randomUUID().toString());
	}

	/**
	 * Null leaves the previous list untouched, while any other list, even an empty one, replaces
	 * it. Each slot's task must have an address, and the icon follows the slot's client status
	 * through getStateMarkerForTask.
	 */
	public void setTasks(List<TaskSlot> slots)
	{
		if(slots!=null) {
			taskMarker = new ArrayList<ClusterMarker>();

			for (TaskSlot slot : slots) {
				TaskMarker marker = new TaskMarker(slot.getTask().getTaskAddress().getLatitude(), slot.getTask().getTaskAddress().getLongitude(), slot);
				marker.setTitle(slot.getTask().getForeignKey());
				marker.setIcon(BitmapDescriptorFactory.fromResource(getStateMarkerForTask(slot.getClientStatus())));
				taskMarker.add(marker);
			}
		}
	}

	public TaskMarker getSingleTask() {
		return singleTask;
	}

	public void setSingleTask(TaskMarker singleTask) {
		this.singleTask = singleTask;
	}

	public List<ClusterMarker> getTaskMarker() {
		return taskMarker;
	}

	/**
	 * Works like setTasks but fills poolTaskMarker and flags each marker as pool, which
	 * getNumVisible(coll, MARKER_TYPE_TASK, true) counts.
	 */
	public void setPoolTasks(List<TaskSlot> slots)
	{
		if(slots!=null) {
			poolTaskMarker = new ArrayList<ClusterMarker>();

			for(TaskSlot slot : slots)
			{
				TaskMarker marker = new TaskMarker(slot.getTask().getTaskAddress().getLatitude(),slot.getTask().getTaskAddress().getLongitude(),slot);
				marker.setTitle(slot.getTask().getForeignKey());
				marker.setIcon(BitmapDescriptorFactory.fromResource(getStateMarkerForTask(slot.getClientStatus())));
				marker.setPool(true);
				poolTaskMarker.add(marker);
			}
		}
	}

	public List<ClusterMarker> getPoolTaskMarker() {
		return poolTaskMarker;
	}

	public List<ClusterMarker> getLinkMarker() {
		return linkMarker;
	}

	public List<GeoObject> getGeoObjects() {
		return geoObjects;
	}

	public List<Circle> getCircles() {
		return circles;
	}

	public List<Polygon> getPolygons() {
		return polygons;
	}

	public List<Marker> getGoCenterMarkers() {
		return goCenterMarkers;
	}

	public UUID getActTourId() {
		return actTourId;
	}

	public void setActTourId(UUID actTourId) {
		this.actTourId = actTourId;
	}

	public UUID getActSlotId() {
		return actSlotId;
	}

	public void setActSlotId(UUID actSlotId) {
		this.actSlotId = actSlotId;
	}

	public Tour getTour() {
		return tour;
	}

	public void setTour(Tour tour) {
		this.tour = tour;
	}

	public List<ClusterMarker> getTourMarker() {
		return tourMarker;
	}

	/**
	 * Finds the tour marker whose title parses to actSlotId. Returns null when no slot is selected
	 * or none matches; a non-null actSlotId needs tourMarker to have been built by setTourSlots.
	 */
	public ClusterMarker getCurrentTourMarker()
	{
		ClusterMarker actMarker = null;
		if(actSlotId!=null)
		{
			for(ClusterMarker marker : tourMarker)
			{
				if(actSlotId.equals(ParserHelper.parseGuid(marker.getTitle())))
				{
					actMarker = marker;
					break;
				}
			}
		}

		return actMarker;
	}

	/**
	 * Null slots keep the old list. Markers are numbered from their list position and the icon
	 * shows that position plus one, e.g. the third slot (i = 2) gets index 2 and shows "3". The
	 * Context supplies the dimension and drawable resources for the icon.
	 */
	public void setTourSlots(Context c,List<TaskSlot> slots)
	{
		if(slots!=null)
		{
			tourMarker = new ArrayList<ClusterMarker>();

			for(int i = 0;i < slots.size(); i++)
			{
				TaskSlot slot = slots.get(i);
				TourMarker marker = new TourMarker(slot.getTask().getTaskAddress().getLatitude(),
						slot.getTask().getTaskAddress().getLongitude(), slot, 1);
				marker.setIndex(i);
				marker.setTitle(slot.getTask().getForeignKey());
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmapDrawableWithText(c,String.valueOf(marker.getIndex() + 1))));
				tourMarker.add(marker);
			}
		}
	}

	public Polyline getTourRoute()
	{
		return tourRoute;
	}

	public void setTourRoute(Polyline tour) {
		this.tourRoute = tour;
	}

	public int getActTourPos() {
		return actTourPos;
	}

	public void setActTourPos(int actTourPos) {
		this.actTourPos = actTourPos;
	}

	public List<TourInfo> getAllTours() {
		return allTours;
	}

	public void setAllTours(List<TourInfo> allTours) {
		this.allTours = allTours;
	}

	public List<Marker> getAllTourMarker() {
		return allTourMarker;
	}

	public void setAllTourMarker(ArrayList<Marker> allTourMarker) {
		this.allTourMarker = allTourMarker;
	}

	/**
	 * Starts CustomerLoaderTask; customerMarker is valid only once the handler gets that task's
	 * message.
	 */
	public void loadCustomerResources(Handler handler)
	{
		CustomerLoaderTask task = new CustomerLoaderTask(handler);
		task.execute();
	}

	public void loadPlaceResources(Handler handler)
	{
		PlaceLoaderTask task = new PlaceLoaderTask(handler);
		task.execute();
	}

	/**
	 * Joins the source resource id of each current link into a string such as "id1;id2;", trailing
	 * semicolon included, and passes it with the caller's handler to service request 9. An empty
	 * link list sends an empty string. The context's application object must be a MomentApp.
	 */
	public void loadLinkResources(Context c,Handler handler)
	{
		List<ResourcePositionLink> linkedObjects = ResourceDataHandler.getInstance().getCurrentLinks();
		String linkResIds = "";
		for(ResourcePositionLink link : linkedObjects)
		{
			linkResIds += String.valueOf(link.getSourceResource().getId()) + ";";
		}

		((MomentApp) c.getApplicationContext()).doMomentServiceRequest(9, handler, null, linkResIds);
		linkMarker = new ArrayList<ClusterMarker>();
	}

	/**
	 * Starts GeoObjectsLoaderTask; geoObjects and the three shape lists are valid only after the
	 * handler gets its message.
	 */
	public void loadGeoObjects(Handler handler)
	{
		GeoObjectsLoaderTask task = new GeoObjectsLoaderTask(handler);
		task.execute();

	}

	/**
	 * The context must be an ActMoment, since it is cast for its inflater. Shows a single row with
	 * the given title and an earth icon, hiding the second row, both labels and the sub text.
	 */
	public View createBubbleLayout(Context context, String markerTitle)
	{
		ActMoment a = (ActMoment) context;
		LinearLayout bubbleView = (LinearLayout) a.getLayoutInflater().inflate(R.layout.map_bubble, null);

		//for use of the default bubble for resources
		bubbleView.findViewById(R.id.LLBubbleResourceContainer).setVisibility(View.VISIBLE);
		bubbleView.findViewById(R.id.LLBubbleResLabel).setVisibility(View.GONE);
		bubbleView.findViewById(R.id.LLBubbleLinkedResLabel).setVisibility(View.GONE);
		bubbleView.findViewById(R.id.LLBubbleRes02).setVisibility(View.GONE);

		LinearLayout l = (LinearLayout) bubbleView.findViewById(R.id.LLBubbleRes01);
		((TextView) l.findViewById(R.id.ResourceMainText)).setText(markerTitle);
		l.findViewById(R.id.ResourceSubText).setVisibility(View.GONE);
		((ImageView) l.findViewById(R.id.ResourceImage)).setImageResource(R.drawable.ic_earth_grey_18dp);

		return bubbleView;
	}

	/**
	 * Builds the info bubble for a task marker. When modus is 1 and the marker is a TourMarker, a
	 * position label is added above the task row. With five stops, index 0 is the start, index 4
	 * the end, and index 2 shows "3. " followed by the tour-point string. The context must be both
	 * an ActMoment and an IResourceClickListener.
	 */
	public View createBubbleLayout(Context context,int modus, TaskMarker marker)
	{

		ActMoment a = (ActMoment) context;
		LinearLayout bubbleView = (LinearLayout) a.getLayoutInflater().inflate(R.layout.map_bubble, null);

		LinearLayout tasks = (LinearLayout)bubbleView.findViewById(R.id.LLBubbleInfo);

		if(modus == 1 && marker instanceof TourMarker) {
			TourMarker tourMarker = (TourMarker) marker;
			TextView indexLbl = new TextView(context);
			indexLbl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			indexLbl.setBackgroundResource(R.drawable.bg_blue_round);
			indexLbl.setPadding(3,0,3,0);
			indexLbl.setTextAppearance(context,R.style.myTextViewStyleBold);
			indexLbl.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_pin_white,0,0,0);
			indexLbl.setCompoundDrawablePadding(5);

			// The start is checked first, so a one-stop tour shows the start label even though its
			// index is also the last. In the next check, this.tourMarker is the field list, not
			// the local TourMarker that shadows its name.
			if (tourMarker.getIndex() == 0)
				indexLbl.setText(ActMoment.getCustomString(context, R.string.TOURSTARTPOINT));
			else if (tourMarker.getIndex() == this.tourMarker.size()-1)
				indexLbl.setText(ActMoment.getCustomString(context, R.string.TOURENDPOINT));
			else
				indexLbl.setText((tourMarker.getIndex()+1) + ". " + ActMoment.getCustomString(context, R.string.TOURPOINT));

			tasks.addView(indexLbl);
		}

		// Any exception while rendering the task row is printed and swallowed, so the bubble is
		// still returned, holding only the optional tour label.
		try
		{
			TaskGuiRenderer taskGuiRenderer = new TaskGuiRenderer(context,(IResourceClickListener)context,null);

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout taskElement = (LinearLayout) inflater.inflate(R.layout.task_element, null, false);
			taskGuiRenderer.drawTaskViewForLayout(marker.getTaskSlot().getTask().getTaskDescription().getTaskMapLayout(),taskElement,marker.getTaskSlot(),null,false,4,false, marker.getTaskSlot().getPlannedFrom());
			tasks.addView(taskElement);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return bubbleView;
	}

	/**
	 * Uses the same bubble frame as the title version, but ResourceGuiRenderer fills the first row
	 * from the resource.
	 */
	public View createBubbleLayout(Context context,Resource resource)
	{

		ActMoment a = (ActMoment) context;
		LinearLayout bubbleView = (LinearLayout) a.getLayoutInflater().inflate(R.layout.map_bubble, null);

		//for use of one resource
		bubbleView.findViewById(R.id.LLBubbleResourceContainer).setVisibility(View.VISIBLE);
		bubbleView.findViewById(R.id.LLBubbleResLabel).setVisibility(View.GONE);
		bubbleView.findViewById(R.id.LLBubbleLinkedResLabel).setVisibility(View.GONE);
		bubbleView.findViewById(R.id.LLBubbleRes02).setVisibility(View.GONE);

		LinearLayout layout = (LinearLayout)bubbleView.findViewById(R.id.LLBubbleRes01);
		ResourceGuiRenderer.renderResourceMainView(resource, null, layout,context,0,true);

		return bubbleView;
	}

	/**
	 * Unlike the other variants, this one hides neither the labels nor the second row. The first
	 * row shows the link's source resource with its subject description, and the second shows the
	 * target with its object description.
	 */
	public View createBubbleLayout(Context context,ResourcePositionLink link)
	{
		ActMoment a = (ActMoment) context;
		LinearLayout bubbleView = (LinearLayout) a.getLayoutInflater().inflate(R.layout.map_bubble, null);

		//for use of one resource
		bubbleView.findViewById(R.id.LLBubbleResourceContainer).setVisibility(View.VISIBLE);

		//for use of a resource link
		LinearLayout layout = (LinearLayout)bubbleView.findViewById(R.id.LLBubbleRes01);
		ResourceGuiRenderer.renderResourceMainView(link.getSourceResource(), link.getSubjectDesc(), layout,context,0,true);

		layout = (LinearLayout)bubbleView.findViewById(R.id.LLBubbleRes02);
		ResourceGuiRenderer.renderResourceMainView(link.getTargetResource(), link.getObjectResDesc(), layout,context,0,true);

		return bubbleView;
	}

	/**
	 * GeoObjectHandler renders the first row; everything else matches the single-resource bubble.
	 */
	public View createBubbleLayout(Context context, GeoObject go)
	{
		ActMoment a = (ActMoment) context;
		LinearLayout bubbleView = (LinearLayout) a.getLayoutInflater().inflate(R.layout.map_bubble, null);

		//for use of one resource
		bubbleView.findViewById(R.id.LLBubbleResourceContainer).setVisibility(View.VISIBLE);
		bubbleView.findViewById(R.id.LLBubbleResLabel).setVisibility(View.GONE);
		bubbleView.findViewById(R.id.LLBubbleLinkedResLabel).setVisibility(View.GONE);
		bubbleView.findViewById(R.id.LLBubbleRes02).setVisibility(View.GONE);

		//for use of geoobject
		LinearLayout layout = (LinearLayout)bubbleView.findViewById(R.id.LLBubbleRes01);
		GeoObjectHandler.renderGeoObjectView(go, layout);

		return bubbleView;
	}

	/**
	 * Location.distanceBetween writes the distance in meters into results[0]. The test is
	 * inclusive, so a target exactly radius meters away counts as inside.
	 */
	public boolean checkInsideRadius(LatLng latLngSource, LatLng latLngTarget, double radius)
	{
		float results[] = new float[2];
		float distance = 0;

		Location.distanceBetween(latLngSource.latitude, latLngSource.longitude, latLngTarget.latitude, latLngTarget.longitude, results);
		distance = results[0];

		return (distance <= radius);
	}

	/**
	 * Returns the plain mean of the vertices' latitudes and longitudes, not an area-weighted
	 * centroid. For example, (0,0), (0,2), (2,2) and (2,0) give (1,1). A repeated closing vertex
	 * is counted twice. An empty list divides 0 by 0, giving NaN coordinates.
	 */
	public LatLng centroid(List<LatLng> polygonPoints)
	{
		double[] centroid = {0d,0d};

		for(LatLng point : polygonPoints)
		{
			centroid[0] += point.latitude;
			centroid[1] += point.longitude;
		}

		int totalPoints = polygonPoints.size();
		centroid[0] = centroid[0] / totalPoints;
		centroid[1] = centroid[1] / totalPoints;

		return new LatLng(centroid[0],centroid[1]);
	}

	/**
	 * Even-odd test: a ray from the tap point going east crosses the boundary an odd number of
	 * times only when the point is inside. Edges come only from consecutive vertex pairs, so the
	 * edge back to the first vertex counts only if the list ends with a copy of it. Fewer than two
	 * vertices give zero crossings and false.
	 */
	public boolean isPointInPolygon(LatLng tap, List<GeoPoint> vertices) {
		int intersectCount = 0;
		for (int j = 0; j < vertices.size() - 1; j++) {
			if (rayCastIntersect(tap, new LatLng( vertices.get(j).getLatitude(),vertices.get(j).getLongitude()), new LatLng( vertices.get(j+1).getLatitude(),vertices.get(j+1).getLongitude()))) {
				intersectCount++;
			}
		}

		return ((intersectCount % 2) == 1);
	}

	/**
	 * Treats longitude as x and latitude as y on a flat plane, and returns whether the horizontal
	 * ray going east from tap crosses the segment from vertA to vertB.
	 */
	private boolean rayCastIntersect(LatLng tap, LatLng vertA,	LatLng vertB) {

		double aY = vertA.latitude;
		double bY = vertB.latitude;
		double aX = vertA.longitude;
		double bX = vertB.longitude;
		double pY = tap.latitude;
		double pX = tap.longitude;

		if ((aY > pY && bY > pY) || (aY < pY && bY < pY)
				|| (aX < pX && bX < pX)) {
			return false; // a and b can't both be above or below pt.y, and a or
			// b must be east of pt.x
		}

		// A vertical edge has no finite slope, so it crosses the ray exactly when it lies east of
		// the tap point.
		if (aX == bX)
			return aX > pX;
		// Here the line through both vertices is solved for the x where it reaches the tap's
		// latitude. An edge from (lat 0, lng 0) to (lat 2, lng 2) and a tap at lat 1, lng 0.5 give
		// m = 1, bee = 0 and x = 1, which lies east of 0.5, so the edge counts.
		double m = (aY - bY) / (aX - bX); // Rise over run
		double bee = (-aX) * m + aY; // y = mx + b
		double x = (pY - bee) / m; // algebra is neat!

		return x > pX;
	}

	/**
	 * ACCURACY = 0.01 -> about 1% possible deviation
	 *
	 * @param center Center lat lng of the given circle
	 * @param distanceInMeters Radius of the circle
	 * @return The bounds containing the points east, west, north and south of the center at the given distance
	 */
	public LatLngBounds boundsWithCenterAndLatLngDistance(LatLng center, double distanceInMeters)
	{
		// Each of the three searches starts at a 1° offset. It doubles the offset while the
		// measured distance stays too short. Once a probe overshoots, it narrows the gap to the
		// last short offset by halves. For 5000 m the first 1° probe is far too long, so the
		// offset halves toward 0 (0.5, 0.25, …) and then creeps back up until the distance lands
		// within 50 m.
		LatLngBounds.Builder latLngBuilder = LatLngBounds.builder();

		float[] results = {0};
		float distance = 0;

		//east/west: longitude offset, searched eastwards and mirrored to the west
		double initLatDiff = ASSUMED_INIT_LATLNG_DIFF;
		boolean resolved= false;
		double lastInitLatDiff=0;
		do {
			double actLat = center.latitude;
			double actLng = center.longitude + initLatDiff;
			Location.distanceBetween(center.latitude, center.longitude,actLat,actLng,results);
			distance = results[0];
			// This break is the loop's real exit. The while test below sees the same distance that
			// just failed here, so it never ends the loop by itself.
			if (Math.abs(distance - distanceInMeters) <= (ACCURACY * distanceInMeters))
				break;

			// Too short: before any overshoot the offset doubles. After one, it moves up by half
			// the gap to the last short offset, e.g. 1 → 2 → 4 (too long) → 3 → 3.5.
			if(distance - distanceInMeters < 0)
			{
				double nextDiff;
				if(!resolved)
					nextDiff = initLatDiff * 2;
				else
					nextDiff = initLatDiff + ((initLatDiff - lastInitLatDiff) / 2);
				lastInitLatDiff = initLatDiff;
				initLatDiff = nextDiff;
			}
			else
			{
				// Too long: the offset steps back by half the gap to the last short offset, e.g. 4
				// with a last short offset of 2 becomes 3. lastInitLatDiff is left unchanged, so
				// it stays the lower bound.
				resolved=true;
				initLatDiff -= ((initLatDiff - lastInitLatDiff) / 2);
			}

		}while(Math.abs(distance - distanceInMeters) > (ACCURACY * distanceInMeters));
		// The east offset is mirrored to the west, because at a fixed latitude the distance along
		// the parallel is the same in both directions.
		LatLng eastern = new LatLng(center.latitude, center.longitude + initLatDiff);
		latLngBuilder.include(eastern);
		LatLng wester = new LatLng(center.latitude, center.longitude - initLatDiff);
		latLngBuilder.include(wester);

		//north: latitude offset
		double initLngDiff = ASSUMED_INIT_LATLNG_DIFF;
		resolved = false;
		lastInitLatDiff=0;
		do
		{
			double actLat = center.latitude + initLngDiff;
			double actLng = center.longitude;
			Location.distanceBetween(center.latitude, center.longitude,actLat,actLng,results);
			distance = results[0];
			if (Math.abs(distance - distanceInMeters) <= (ACCURACY * distanceInMeters))
				break;

			if (distance - distanceInMeters < 0) {
				double nextDiff;
				if (!resolved)
					nextDiff = initLngDiff * 2;
				else
					nextDiff = initLngDiff + ((initLngDiff - lastInitLatDiff) / 2);
				lastInitLatDiff = initLngDiff;
				initLngDiff = nextDiff;
			} else {
				resolved = true;
				initLngDiff -= ((initLngDiff - lastInitLatDiff) / 2);
			}

		}while(Math.abs(distance - distanceInMeters) > (ACCURACY * distanceInMeters));
		LatLng northern = new LatLng(center.latitude + initLngDiff, center.longitude);
		latLngBuilder.include(northern);

		//south: latitude offset
		initLngDiff = ASSUMED_INIT_LATLNG_DIFF;
		resolved = false;
		lastInitLatDiff=0;
		do
		{
			double actLat = center.latitude - initLngDiff;
			double actLng = center.longitude;
			Location.distanceBetween(center.latitude, center.longitude,actLat,actLng,results);
			distance = results[0];
			if (Math.abs(distance - distanceInMeters) <= (ACCURACY * distanceInMeters))
				break;

			if (distance - distanceInMeters < 0) {
				double nextDiff;
				if (!resolved)
					nextDiff = initLngDiff * 2;
				else
					nextDiff = initLngDiff + ((initLngDiff - lastInitLatDiff) / 2);
				lastInitLatDiff = initLngDiff;
				initLngDiff = nextDiff;
			} else {
				resolved = true;
				initLngDiff -= ((initLngDiff - lastInitLatDiff) / 2);
			}

		}while(Math.abs(distance - distanceInMeters) > (ACCURACY * distanceInMeters));
		LatLng souther = new LatLng(center.latitude - initLngDiff, center.longitude);
		latLngBuilder.include(souther);

		// The builder spans the four probe points, so each edge of the box lies about the given
		// distance from the center.
		return latLngBuilder.build();
	}

	/**
	 * Widens a bounds box whose span is under 0.005°. Each side moves out by zoomN - delta / 2,
	 * with the division done first, so a widened span always ends at 0.01°. A single point (delta
	 * 0) grows by 0.005° each way, and delta 0.004 grows to 0.004 + 2 · 0.003. Because of the
	 * else, when both spans are small only latitude is widened.
	 */
	public LatLngBounds adjustBoundsForMaxZoomLevel(LatLngBounds bounds)
	{
		LatLng sw = bounds.southwest;
		LatLng ne = bounds.northeast;

		double deltaLat 	= Math.abs(sw.latitude - ne.latitude);
		double deltaLng 	= Math.abs(sw.longitude - ne.longitude);
		double zoomN 		= 0.005;

		//If delta is getting to small in any of the two cases increase it to at least the minimum bounding box.
		if (deltaLat < zoomN)
		{
			sw = new LatLng(sw.latitude - (zoomN - deltaLat / 2), sw.longitude);
			ne = new LatLng(ne.latitude + (zoomN - deltaLat / 2), ne.longitude);
			bounds = new LatLngBounds(sw, ne);
		}
		else
		if (deltaLng < zoomN)
		{
			sw = new LatLng(sw.latitude , sw.longitude - (zoomN - deltaLng / 2));
			ne = new LatLng(ne.latitude , ne.longitude + (zoomN - deltaLng / 2));
			bounds = new LatLngBounds(sw, ne);
		}

		return bounds;
	}

	/**
	 * Counts tour markers whose slot client status is 1 or 3, the statuses that
	 * getStateMarkerForTask draws orange. tourMarker must already be built; non-TourMarker entries
	 * are skipped.
	 */
	public int getNumTourTasksRunning() {
		int num = 0;
		for (ClusterMarker m : tourMarker) {
			if (!(m instanceof TourMarker))
				continue;
			TourMarker marker = (TourMarker)m;
			if (marker.getTaskSlot().getClientStatus() == 1
				|| marker.getTaskSlot().getClientStatus() == 3)
				num += 1;
		}
		return num;
	}
	/**
	 * Counts client statuses 2 and 5, which getStateMarkerForTask draws green and grey.
	 */
	public int getNumTourTasksFinished() {
		int num = 0;
		for (ClusterMarker m : tourMarker) {
			if (!(m instanceof TourMarker))
				continue;
			TourMarker marker = (TourMarker)m;
			if (marker.getTaskSlot().getClientStatus() == 2
					|| marker.getTaskSlot().getClientStatus() == 5)
				num += 1;
		}
		return num;
	}
	public int getNumToursVisible() {

		return 0;

	}

	/**
	 * Shorthand that counts only non-pool markers for the task type.
	 */
	public int getNumVisible(Collection<ClusterMarker> coll,int type) {
		return getNumVisible(coll,type,false);
	}

	/**
	 * Counts visible markers of the given type in coll and skips entries of other marker classes.
	 * Customers and places are both ResourceMarkers, told apart by resource type 9 or 11, the same
	 * types the loader tasks request. Any type code without a case returns 0.
	 */
	public int getNumVisible(Collection<ClusterMarker> coll,int type,boolean pool) {
		int num = 0;
		switch(type) {
			case MapObjectHandler.MARKER_TYPE_CUSTOMER:
				for(ClusterMarker m : coll) {
					if(!(m instanceof ResourceMarker))
						continue;

					ResourceMarker marker = (ResourceMarker)m;
					if (marker.getResource().getType() == 9 && marker.isVisible())
							num += 1;
				}
				break;
			case MapObjectHandler.MARKER_TYPE_PLACE:
				for(ClusterMarker m : coll) {
					if(!(m instanceof ResourceMarker))
						continue;

					ResourceMarker marker = (ResourceMarker)m;
					if (marker.getResource().getType() == 11 && marker.isVisible())
						num += 1;
				}
				break;
			case MapObjectHandler.MARKER_TYPE_LINK:
				for(ClusterMarker m : coll) {
					if(!(m instanceof ResLinkMarker))
						continue;

					ResLinkMarker marker = (ResLinkMarker)m;
					if (marker.isVisible())
						num += 1;
				}
				break;
			case MapObjectHandler.MARKER_TYPE_GEOOBJECT:
				for(ClusterMarker m : coll) {
					if(!(m instanceof GeoObjectMarker))
						continue;

					GeoObjectMarker marker = (GeoObjectMarker)m;
					if (marker.isVisible())
						num += 1;
				}
				break;
			case MapObjectHandler.MARKER_TYPE_TASK:
				for (ClusterMarker m : coll) {
					if (!(m instanceof TaskMarker))
						continue;

					TaskMarker marker = (TaskMarker) m;
					// The pool part of this condition amounts to marker.isPool() == pool.
					if (marker.isVisible() && ((pool && marker.isPool()) || (!pool && !marker.isPool()))) {
						num += 1;
					}
				}
				break;
		}
		return num;
	}

	/**
	 * geoObjects stays null until GeoObjectsLoaderTask has run, so a loadGeoObjects call must have
	 * finished first. This counts all loaded objects, whatever their visibility.
	 */
	public int getNumGeosVisible() {
		int num = geoObjects.size();

		return num;
	}

	/**
	 * Type 9 gets the user marker; any other type falls through to the place marker.
	 */
	private BitmapDescriptor getIcon(int resType)
	{
		BitmapDescriptor bitmapDescr = null;
		switch (resType)
		{
			case 9:
			{
				bitmapDescr  = BitmapDescriptorFactory.fromResource(R.drawable.marker_user_green);
				break;
			}
			default:
			{
				bitmapDescr  =BitmapDescriptorFactory.fromResource(R.drawable.marker_place_green);
			}

		}

		return bitmapDescr;
	}

	/**
	 * Maps a slot's client status to a drawable: 0 yellow, 1 and 3 orange, 2 green, 5 grey. Any
	 * other value, such as 4, keeps the blue default.
	 */
	public static int getStateMarkerForTask(int clientStatus)
	{
		int res = R.drawable.marker_task_blue;
		switch(clientStatus)
		{
			case 0:
			{
				res = R.drawable.marker_task_yellow;
				break;
			}
			case 1:
			{
				res = R.drawable.marker_task_orange;
				break;
			}
			case 2:
			{

				res = R.drawable.marker_task_green;
				break;
			}
			case 3:
			{
				res = R.drawable.marker_task_orange;
				break;
			}
			case 5:
			{
				res = R.drawable.marker_task_grey;
				break;
			}
		}
		return res;
	}

	/**
	 * doInBackground runs on a worker thread and overwrites customerMarker there. onPostExecute
	 * then runs on the main thread and posts message 48 to the handler. The handler is also passed
	 * to the DAO query.
	 */
	private class CustomerLoaderTask extends AsyncTask<Void, Void, Void> {
		private Handler handler;
		CustomerLoaderTask(Handler handler) {
			this.handler = handler;
		}

		protected Void doInBackground(Void... unused) {
			long st = System.currentTimeMillis();
			// Every marker in the new list gets the customer icon before the handler hears about
			// the load.
			customerMarker = DaoFactory.getInstance().createClusterMarkerDao().getMarkerForResType(9, handler);
			for(ClusterMarker m : customerMarker) {
				m.setIcon(getIcon(9));
			}
			long time = System.currentTimeMillis() - st;
			Log.i("ADDRESSQUERY","TIME: " + time + " SIZE: " + customerMarker.size());
			return null;
		}

		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			handler.sendEmptyMessage(48);
		}
	}

	/**
	 * Same flow as CustomerLoaderTask for resource type 11, posting message 51 when done.
	 */
	private class PlaceLoaderTask extends AsyncTask<Void, Void, Void> {
		private Handler handler;
		PlaceLoaderTask(Handler handler) {
			this.handler = handler;
		}

		protected Void doInBackground(Void... unused) {
			long st = System.currentTimeMillis();
			placeMarker = DaoFactory.getInstance().createClusterMarkerDao().getMarkerForResType(11,handler);
			for(ClusterMarker m : placeMarker) {
				m.setIcon(getIcon(11));
			}

			long time = System.currentTimeMillis() - st;
			Log.i("ADDRESSQUERY","TIME: " + time + " SIZE: " + placeMarker.size());

			return null;
		}

		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			handler.sendEmptyMessage(51);
		}
	}

	/**
	 * Loads geo objects through GeoObjectHandler and keeps those of types 1 and 2 in one list. It
	 * then resets circles, polygons and goCenterMarkers to empty lists for the caller to fill, and
	 * posts message 49 afterward.
	 */
	private class GeoObjectsLoaderTask extends AsyncTask<Void, Void, Void> {
		private Handler handler;
		GeoObjectsLoaderTask(Handler handler) {
			this.handler = handler;
		}

		protected Void doInBackground(Void... unused) {
			long st = System.currentTimeMillis();
			GeoObjectHandler.getInstance().loadGeoObjects();
			long time = System.currentTimeMillis() - st;
			Log.i("ADDRESSQUERY","TIME: " + time);

			geoObjects = GeoObjectHandler.getInstance().getGeoObjects(1);
			// addAll appends to the list returned for type 1, so type 1 objects come first.
			geoObjects.addAll(GeoObjectHandler.getInstance().getGeoObjects(2));

			circles = new ArrayList<Circle>();
			polygons = new ArrayList<Polygon>();

			goCenterMarkers = new ArrayList<Marker>();

			return null;
		}

		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			handler.sendEmptyMessage(49);
		}
	}
}
