package cydania.g360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.mapzen.android.lost.api.FusedLocationProviderApi;
import com.mapzen.android.lost.api.LocationServices;

import cydania.g360.activities.ActFormInstance;
import cydania.g360.activities.ActMapFeature;
import cydania.g360.activities.ActOverview;
import cydania.g360.cydania.ActCydania;
import cydania.g360.cydania.dialogs.GeoObjectDialogs;
import cydania.g360.cydania.dialogs.GeoObjectSplitLineDialog;
import cydania.g360.cydania.featureservices.MapService;
import cydania.g360.cydania.gnss.ppm10xxData;
import cydania.g360.cydania.gnss.ppm10xxDataContract;
import cydania.g360.cydania.gnss.ppm10xxDataObserver;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.data.geoobjects.GeoPoint;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.logic.datahandler.ModuleViewHandler;
import cydania.g360.map.MapObjectHandler;
import cydania.g360.map.clustering.ClusterDetailHandler;
import cydania.g360.map.clustering.MomentClusterManager;
import cydania.g360.map.clustering.markers.ClusterMarker;
import cydania.g360.map.clustering.markers.ResourceMarker;
import cydania.g360.util.PreferenceHelper;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The dashboard's map modules: the map screen with the seeded tasks as cluster markers, and the GIS
 * screen with its bridge page. Robolectric has neither Google Play services nor a map renderer nor
 * a JavaScript engine: the shadows below stand in for the device's Play services and its renderer,
 * and the test calls the bridge's Java entry as the page would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MapJobsTest.PlayServices.class, MapJobsTest.MapRenderer.class})
public class MapJobsTest {

	@Rule
	public final ProgramStart program = new ProgramStart();

	@Test
	public void mapShowsTheSeededTasksAsClusterMarkers() throws Exception {
		ActMapFeature map = openMap(program.overview());
		// the plain map shows no day header: its previous and next days serve the task-day map
		assertFalse(map.findViewById(R.id.HeaderButtonNext).isShown());

		// the tasks load in the background; anna's task with its address becomes a marker
		MapObjectHandler markers = MapObjectHandler.getInstance();
		ProgramStart.waitFor(() -> markers.getTaskMarker() != null && !markers.getTaskMarker().isEmpty());
		// the handler may still hold the markers of a map opened before: this map's loaders end first
		ProgramStart.settle();
		assertEquals("T-1001", markers.getTaskMarker().get(0).getTitle());

		// the layer menu switches the task layer on: the marker goes to the cluster manager, whose
		// count the footer shows
		switchLayerOn(map, "id:tasks");
		assertEquals("1/1", ((TextView) map.findViewById(R.id.TVMapFooterTasks)).getText().toString());
	}

	@Test
	public void mapShowsPlacesAndCustomersAndNavigatesToAPlace() throws Exception {
		ActMapFeature map = openMap(program.overview());
		MapObjectHandler markers = MapObjectHandler.getInstance();
		ProgramStart.waitFor(() -> markers.getPlaceMarker() != null && !markers.getPlaceMarker().isEmpty()
				&& markers.getCustomerMarker() != null && !markers.getCustomerMarker().isEmpty());
		// the screen takes the places as loaded once their loader has ended
		ProgramStart.settle();
		assertEquals("Depot North", ((ResourceMarker) markers.getPlaceMarker().get(0)).getResource().getName());
		assertEquals("Bakery Huber", ((ResourceMarker) markers.getCustomerMarker().get(0)).getResource().getName());

		// with the place layer on, a tap on the place's marker shows the window that the program's
		// info window adapter draws: the place in the resource row
		switchLayerOn(map, "id:places");
		ClusterMarker place = markers.getPlaceMarker().get(0);
		ProgramStart.waitFor(() -> place.getMarker() != null);
		Field field = ActMapFeature.class.getDeclaredField("clusterManager");
		field.setAccessible(true);
		MomentClusterManager clusters = (MomentClusterManager) field.get(map);
		clusters.onMarkerClick(place.getMarker());
		View window = clusters.getMarkerManager().getInfoWindow(place.getMarker());
		assertEquals("Depot North", ((TextView) window.findViewById(R.id.ResourceMainText)).getText().toString());

		// a maps app on the device takes geo URIs; navigation to the place's marker opens it
		ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
		geo.addCategory(Intent.CATEGORY_DEFAULT);
		geo.addDataScheme("geo");
		shadowOf(map.getPackageManager()).addActivityIfNotPresent(maps);
		shadowOf(map.getPackageManager()).addIntentFilterForActivity(maps, geo);
		LatLng depot = markers.getPlaceMarker().get(0).getPosition();
		map.startNavigation(depot.latitude, depot.longitude);
		Intent navigation = shadowOf(map).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, navigation.getAction());
		assertEquals("geo:48.240101,16.391199?q=@48.240101,16.391199", navigation.getDataString());
	}

	@Test
	public void aTapInsideARectangularGeoObjectHitsIt() {
		MapObjectHandler map = MapObjectHandler.getInstance();
		// a closed rectangle: its east and west edges run along one longitude each
		List<GeoPoint> rectangle = new ArrayList<>();
		for (double[] p : new double[][] {{48.0, 16.0}, {48.0, 16.1}, {48.1, 16.1}, {48.1, 16.0}, {48.0, 16.0}})
			rectangle.add(new GeoPoint(UUID.randomUUID(), new LatLng(p[0], p[1])));
		assertTrue(map.isPointInPolygon(new LatLng(48.05, 16.05), rectangle));
		assertFalse(map.isPointInPolygon(new LatLng(48.05, 16.2), rectangle));
	}

	@Test
	public void inspectorAndCollectorShowTheirPointsAndCollectEditAndSplitGeoObjects() throws Exception {
		ActOverview overview = program.overview();
		// the inspector's module is on a dashboard opened with its setting on
		PreferenceHelper.saveBoolean(overview, "GEO_INSPECTION_TASK_ENABLED", true);
		overview = Robolectric.buildActivity(ActOverview.class, overview.getIntent()).setup().get();
		ProgramStart.bindNtripService(overview);
		GeoDataHandler geo = GeoDataHandler.getInstance();

		// the inspector shows the tasks with an address; a click on one selects it
		clickOnTheRing(openGis(overview, ModuleViewHandler.MODULE_GEO_INSPECTOR));
		assertEquals("Ring 1, 1010 Wien", geo.getCurrentObject().getGeoObject().getName());

		// the collector shows the projects to choose from; a click on one shows its details, from
		// where the project is assigned at the back end, synced and opened
		ActCydania collector = openGis(overview, ModuleViewHandler.MODULE_GEO_COLLECTOR);
		clickOnTheRing(collector);
		assertEquals("Ring survey", geo.getCurrentObject().getGeoObject().getName());
		UUID project = geo.getCurrentProjectId();
		assertFalse(geo.isProjectAssigned(project));
		// a project the back end doesn't hold is refused
		collector.loadGeoProjectData(UUID.randomUUID());
		ProgramStart.waitFor(() -> collector.getCustomString(R.string.GEOPROJECT_ASSIGNMENT_FAILED).equals(ShadowToast.getTextOfLatestToast()));
		Fragment details = collector.getSupportFragmentManager().findFragmentByTag("projectInfo");
		ProgramStart.tap(details.getView().findViewById(R.id.LLDBLeft));
		// the sync brings the assignment; at its end the progress dialog closes and the project opens with its points
		ProgramStart.waitFor(() -> geo.isProjectAssigned(project) && collector.getSupportFragmentManager().findFragmentByTag("progress") == null);
		ProgramStart.settle();
		assertEquals(collector.getCustomString(R.string.GEOPROJECT_ASSIGNED), ShadowToast.getTextOfLatestToast());
		assertEquals("Ring survey", geo.getCurrentProjectView().getProject().getName());

		// the project's WFS layer, switched on in the layer list, shows the features the back end
		// serves for the map's bounds once the map has moved
		ProgramStart.tap(collector.findViewById(R.id.LLMapAction2));
		View layers = collector.getSupportFragmentManager().findFragmentByTag("objectVisiblity").getView();
		ExpandableListView list = ProgramStart.find(layers, ExpandableListView.class);
		// the list's first group holds the default object types, the last the map services
		int services = list.getExpandableListAdapter().getGroupCount() - 1;
		list.expandGroup(services);
		int valveLayer = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(services, 0));
		// the layer's row shows no empty header line
		assertFalse(ProgramStart.rowInSight(list, valveLayer).findViewById(R.id.GeoObjectHeaderText).isShown());
		ProgramStart.tap(ProgramStart.find(ProgramStart.rowInSight(list, valveLayer), CheckBox.class));
		MapService valves = geo.getCurrentProjectView().getMapServices().get(0);
		String ringBounds = "{\"northEast\":{\"lat\":48.22,\"lng\":16.39},\"southWest\":{\"lat\":48.19,\"lng\":16.35}}";
		pageCalls(collector, "moveend", ringBounds);
		ProgramStart.waitFor(() -> valves.getCurrentLayerId() != null);
		WebView page = ProgramStart.find(collector.getWindow().getDecorView(), WebView.class);
		assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("\"name\":\"Valve 7\""));

		// a new hydrant, placed by hand: its required number is asked for first
		ProgramStart.tap(collector.findViewById(R.id.LLMapAction4));
		QuickActionBar add = (QuickActionBar) shadowOf(collector.getApplication()).getLatestPopupWindow();
		ProgramStart.clickAction(add, "2");
		pickCategory(collector, "Hydrant");
		fillAttribute(collector, "Hydrant number", "H-17");
		// then the marker, dragged on the page, is placed
		pageCalls(collector, "dragtopos", "{\"lat\":48.2083,\"lng\":16.3739,\"id\":\"MYPOSID\"}");
		shadowOf(Looper.getMainLooper()).idle();
		ProgramStart.clickWithText(collector.findViewById(R.id.LLMapEdit), collector.getCustomString(R.string.CYDANIA_PLACEMARKER));
		GeoObject hydrant = DaoFactory.getInstance().createGeoObjectDao().getAll().get(0);
		assertEquals("H-17", hydrant.getAttributeByName("ID").getValue());
		assertEquals(48.2083, hydrant.getCenterLat(), 1e-9);

		// a water pipe of three points, its material asked for first, once the map is drawn again
		// with the hydrant
		ProgramStart.settle();
		ProgramStart.tap(collector.findViewById(R.id.LLMapAction4));
		add = (QuickActionBar) shadowOf(collector.getApplication()).getLatestPopupWindow();
		ProgramStart.clickAction(add, "2");
		pickCategory(collector, "Water pipe");
		fillAttribute(collector, "Pipe material", "Cast iron");
		for (double lng : new double[] {16.3740, 16.3745, 16.3750}) {
			pageCalls(collector, "dragtopos", "{\"lat\":48.2085,\"lng\":" + lng + ",\"id\":\"MYPOSID\"}");
			ProgramStart.clickWithText(collector.findViewById(R.id.LLMapEdit), collector.getCustomString(R.string.CYDANIA_PLACEMARKER));
		}
		ProgramStart.clickWithText(collector.findViewById(R.id.LLMapEdit), collector.getCustomString(R.string.Menu_Fertig));
		GeoObject pipe = DaoFactory.getInstance().createGeoObjectDao().getAll().get(1);
		assertEquals("Cast iron", pipe.getAttributeByName("MATERIAL").getValue());
		assertEquals("{\"type\":\"LineString\",\"coordinates\":[[16.374,48.2085],[16.3745,48.2085],[16.375,48.2085]]}", pipe.getGeometry_json());
		// its stored centre is the middle of its points, not a corner of its bounds
		assertEquals(48.2085, pipe.getCenterLat(), 1e-9);
		assertEquals(16.3745, pipe.getCenterLon(), 1e-9);

		// the hydrant, clicked on the map once it is drawn, shows its number in its details, from
		// where it is changed; the drawing that the finished pipe started ends first
		ProgramStart.settle();
		pageCalls(collector, "zoom", "19");
		pageCalls(collector, "moveend", ringBounds);
		ProgramStart.waitFor(() -> !geo.getVisibleGeoObjects(collector).isEmpty());
		ProgramStart.settle();
		pageCalls(collector, "click", "{\"lat\":48.2083,\"lng\":16.3739,\"x\":100,\"y\":100}");
		shadowOf(Looper.getMainLooper()).idle();
		View screen = collector.getWindow().getDecorView();
		ProgramStart.clickWithText(screen, collector.getCustomString(R.string.Menu_Details));
		View hydrantDetails = collector.getSupportFragmentManager().findFragmentByTag("geodetails").getView();
		ArrayList<View> number = new ArrayList<>();
		hydrantDetails.findViewsWithText(number, "H-17", View.FIND_VIEWS_WITH_TEXT);
		assertFalse(number.isEmpty());
		ProgramStart.clickWithText(hydrantDetails, collector.getCustomString(R.string.Menu_Edit));
		fillAttribute(collector, "Hydrant number", "H-18");
		assertEquals("H-18", DaoFactory.getInstance().createGeoObjectDao().getById(hydrant.getId()).getAttributeByName("ID").getValue());

		// the pipe, clicked on the map and edited, is split at its middle point into two pipes
		pageCalls(collector, "click", "{\"lat\":48.2085,\"lng\":16.3745,\"x\":100,\"y\":100}");
		shadowOf(Looper.getMainLooper()).idle();
		ProgramStart.clickWithText(screen, collector.getCustomString(R.string.Menu_Edit));
		QuickActionBar edit = (QuickActionBar) shadowOf(collector.getApplication()).getLatestPopupWindow();
		ProgramStart.clickAction(edit, "14");
		// the point choice shows once the map is drawn again
		pageCalls(collector, "moveend", ringBounds);
		String nextPoint = collector.getCustomString(R.string.GEO_NEXT_POINT);
		ProgramStart.waitFor(() -> {
			ArrayList<View> found = new ArrayList<>();
			screen.findViewsWithText(found, nextPoint, View.FIND_VIEWS_WITH_TEXT);
			return !found.isEmpty();
		});
		ProgramStart.clickWithText(screen, nextPoint);
		ProgramStart.clickWithText(screen, collector.getCustomString(R.string.Menu_Fertig));
		View split = collector.getSupportFragmentManager().findFragmentByTag(GeoObjectSplitLineDialog.class.getName()).getView();
		ProgramStart.tap(split.findViewById(R.id.LLDBLeft));
		List<GeoObject> stored = DaoFactory.getInstance().createGeoObjectDao().getAll();
		assertEquals(3, stored.size());
		assertEquals("{\"type\":\"LineString\",\"coordinates\":[[16.374,48.2085],[16.3745,48.2085]]}", stored.get(1).getGeometry_json());
		assertEquals("{\"type\":\"LineString\",\"coordinates\":[[16.3745,48.2085],[16.375,48.2085]]}", stored.get(2).getGeometry_json());
		assertEquals("Cast iron", stored.get(2).getAttributeByName("MATERIAL").getValue());
	}

	@Test
	public void aPpmReceiversRtkFixShowsAsRtk() throws Exception {
		ActOverview overview = program.overview();
		ProgramStart.bindNtripService(overview);
		ActCydania gis = openGis(overview, ModuleViewHandler.MODULE_GEO_COLLECTOR);
		// the PPM Commander app reports a fixed RTK position
		PreferenceHelper.saveBoolean(gis, "LOCATION_PPM_COMMANDER", true);
		ppm10xxData fix = new ppm10xxData();
		fix.setGGAData(ppm10xxDataObserver.GPSQuality.RTK_FIXED, 48.2083, 16.3739, 300.0, (short) 12, 1.0, (short) 0, 47.5f, "120000.00");
		fix.setGSTData(0.02, 0.03);
		gis.onPPMDataReceived(fix);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("RTK - 1.0s", ((TextView) gis.findViewById(R.id.TVSBAccuracyAddi)).getText().toString());
	}

	@Test
	public void theStatusBarShowsAPositionWhileNoProjectIsOpen() throws Exception {
		ActOverview overview = program.overview();
		ProgramStart.bindNtripService(overview);
		// the collector opens on its project list, with no project open
		ActCydania gis = openGis(overview, ModuleViewHandler.MODULE_GEO_COLLECTOR);
		assertEquals(null, GeoDataHandler.getInstance().getCurrentProjectView());
		pageCalls(gis, "dragtopos", "{\"lat\":48.2083,\"lng\":16.3739,\"id\":\"MYPOSID\"}");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("48.20830000", ((TextView) gis.findViewById(R.id.TVSBLatValue)).getText().toString());
		assertEquals("LOC 1", ((TextView) gis.findViewById(R.id.TVSBProvider)).getText().toString());
	}

	/** Answers the required attribute the screen asks for with the text, in the form it opens. */
	private static void fillAttribute(ActCydania gis, String label, String text) {
		// the form, among what the screen asked for on its way (the location permission)
		Intent open = shadowOf(gis).getNextStartedActivityForResult().intent;
		while (open.getComponent() == null || !open.getComponent().getClassName().equals(ActFormInstance.class.getName()))
			open = shadowOf(gis).getNextStartedActivityForResult().intent;
		ActFormInstance form = Robolectric.buildActivity(ActFormInstance.class, open).setup().get();
		ExpandableListView attributes = ProgramStart.find(form.getWindow().getDecorView(), ExpandableListView.class);
		for (int g = 0; g < attributes.getExpandableListAdapter().getGroupCount(); g++) {
			ArrayList<View> found = new ArrayList<>();
			attributes.getExpandableListAdapter().getGroupView(g, false, null, attributes).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
			if (!found.isEmpty())
				ProgramStart.tapRow(attributes, attributes.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)));
		}
		shadowOf(Looper.getMainLooper()).idle();
		View input = form.getSupportFragmentManager().findFragmentByTag("input_string").getView();
		ProgramStart.find(input, EditText.class).setText(text);
		ProgramStart.tap(input.findViewById(R.id.LLDBRight));
		form.onBackPressed();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(gis);
		shadowOf(gis).receiveResult(open, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(gis);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the category of that name in the category list the screen shows. */
	private static void pickCategory(ActCydania gis, String name) {
		shadowOf(Looper.getMainLooper()).idle();
		ExpandableListView list = ProgramStart.find(gis.getSupportFragmentManager().findFragmentByTag("category").getView(), ExpandableListView.class);
		ExpandableListAdapter categories = list.getExpandableListAdapter();
		for (int g = 0; g < categories.getGroupCount(); g++)
			for (int c = 0; c < categories.getChildrenCount(g); c++)
				if (((GeoObjectCategory) categories.getChild(g, c)).getName().equals(name)) {
					ProgramStart.tapRow(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)));
					return;
				}
		throw new AssertionError(name + " is not offered");
	}

	/** Switches the layer with the id on in the map's layer menu. */
	private static void switchLayerOn(ActMapFeature map, String layer) {
		ProgramStart.tap(map.findViewById(R.id.LLABAction0));
		QuickActionBar menu = (QuickActionBar) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		for (CheckBox box : ProgramStart.findAll(menu.getContentView(), CheckBox.class))
			if (box.getTag() instanceof QuickAction && ((QuickAction) box.getTag()).getId().equals(layer))
				box.setChecked(true);
		ProgramStart.clickAction(menu, "id:close");
	}

	/** The map screen the dashboard's map module opens. */
	private static ActMapFeature openMap(ActOverview overview) throws Exception {
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_MAPS);
		Intent intent = shadowOf(overview).getNextStartedActivity();
		assertEquals(ActMapFeature.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ActMapFeature.class, intent).setup().get();
	}

	/** The GIS screen a module opens, once its page has reported that it is up and its points are loaded. */
	private static ActCydania openGis(ActOverview overview, String module) throws Exception {
		ProgramStart.tapModule(overview, module);
		Intent intent = shadowOf(overview).getNextStartedActivity();
		assertEquals(ActCydania.class.getName(), intent.getComponent().getClassName());
		ActCydania gis = Robolectric.buildActivity(ActCydania.class, intent).setup().get();
		WebView page = ProgramStart.find(gis.getWindow().getDecorView(), WebView.class);
		assertEquals("file:///android_asset/bridgeAssets/engine/index.html", shadowOf(page).getLastLoadedUrl());
		pageCalls(gis, "initiated", "");
		// the screen sets the map up (the engine's name) and loads its points
		TextView engine = gis.findViewById(R.id.MapFrameworkText);
		ProgramStart.waitFor(() -> engine.getText().toString().equals("Chromium")
				&& !GeoDataHandler.getInstance().getGeoObjects().isEmpty());
		// the points of a screen opened before stay until this one's loader and drawer have ended
		ProgramStart.settle();
		return gis;
	}

	/** A click on the map where the seed places the task's address and the project. */
	private static void clickOnTheRing(ActCydania gis) throws Exception {
		pageCalls(gis, "click", "{\"lat\":48.2082,\"lng\":16.3738,\"x\":100,\"y\":100}");
		ProgramStart.waitFor(() -> shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** A callback of the page as its script makes it, through the object the screen gave the web view. */
	static void pageCalls(ActCydania gis, String type, String data) throws Exception {
		WebView page = ProgramStart.find(gis.getWindow().getDecorView(), WebView.class);
		Object bridge = shadowOf(page).getJavascriptInterface("nativeReha");
		Method send = bridge.getClass().getMethod("sendCallback", String.class, String.class);
		send.setAccessible(true);
		send.invoke(bridge, type, data);
	}

	/** A device with Google Play services. */
	@Implements(GoogleApiAvailability.class)
	public static class PlayServices {
		@Implementation
		public int isGooglePlayServicesAvailable(Context context) {
			return ConnectionResult.SUCCESS;
		}
	}

	/**
	 * Stand-in for the Play services map renderer: the map is ready at once, every call on it is
	 * taken and answers with an empty value, the camera shows the whole world at zoom 2, and a
	 * marker answers its title.
	 */
	@Implements(SupportMapFragment.class)
	public static class MapRenderer {
		@Implementation
		public void getMapAsync(OnMapReadyCallback callback) {
			BitmapDescriptorFactory.zza((zzi) renderer(zzi.class));
			CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) renderer(ICameraUpdateFactoryDelegate.class));
			callback.onMapReady(new GoogleMap((IGoogleMapDelegate) renderer(IGoogleMapDelegate.class)));
		}

		private static Object renderer(Class<?> type) {
			return renderer(type, null);
		}

		private static Object renderer(Class<?> type, String title) {
			return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
				Class<?> answer = method.getReturnType();
				switch (method.getName()) {
					case "equals":
						return self == args[0];
					case "hashCode":
						return System.identityHashCode(self);
					case "toString":
						return type.getSimpleName();
					case "getCameraPosition":
						return CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
					case "addMarker":
						return renderer(answer, ((MarkerOptions) args[0]).getTitle());
					case "getVisibleRegion":
						LatLngBounds world = new LatLngBounds(new LatLng(-85, -180), new LatLng(85, 179.9));
						return new VisibleRegion(world.southwest, new LatLng(-85, 179.9), new LatLng(85, -180), world.northeast, world);
				}
				if (answer == String.class)
					return title;
				if (answer == boolean.class)
					return false;
				if (answer == int.class)
					return 0;
				if (answer == long.class)
					return 0L;
				if (answer == float.class)
					return 0f;
				if (answer == double.class)
					return 0d;
				return answer.isInterface() ? renderer(answer) : null;
			});
		}
	}

	@Test
	public void clusterChooserRecreatedByTheSystemCloses() throws Exception {
		ActMapFeature map = openMap(program.overview());
		ProgramStart.settle();
		FragmentManager fragments = map.getSupportFragmentManager();
		// as the system restores the screen with the chooser open, through its default constructor
		DialogFragment restored = (DialogFragment) fragments.getFragmentFactory().instantiate(map.getClassLoader(), ClusterDetailHandler.ClusterDetailDialog.class.getName());
		restored.show(fragments, "frag_cluster_details");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(fragments.findFragmentByTag("frag_cluster_details"));
	}

	@Test
	public void theObjectPickersSortMenuReordersItsRows() throws Exception {
		ActOverview overview = program.overview();
		List<GeoObjectView> objects = new ArrayList<>();
		List<String> sorted = new ArrayList<>();
		for (int i = 12; i >= 1; i--) {
			GeoObject object = new GeoObject();
			object.setName(String.format("Object %02d", i));
			objects.add(new GeoObjectView(object));
			sorted.add(0, object.getName());
		}
		GeoObjectDialogs.GeoObjectPickerDialog picker = GeoObjectDialogs.GeoObjectPickerDialog.newInstance(null);
		picker.setItems(objects);
		picker.setHasSearch(true);
		picker.show(overview.getSupportFragmentManager(), "picker");
		shadowOf(Looper.getMainLooper()).idle();

		// sorted by name from the sort menu
		ProgramStart.tap(picker.getView().findViewById(R.id.EditTextFilterButton));
		ProgramStart.clickAction((QuickActionBar) shadowOf(overview.getApplication()).getLatestPopupWindow(), "0");
		ListView rows = ProgramStart.find(picker.getView(), ListView.class);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			shown.add(((GeoObjectView) rows.getAdapter().getItem(i)).getGeoObject().getName());
		assertEquals(sorted, shown);
	}

	@Test
	public void aSecondMbtilesDownloadRunsOnceTheFirstHasEnded() throws Exception {
		ActOverview overview = program.overview();
		ProgramStart.bindNtripService(overview);
		PreferenceHelper.saveBoolean(overview, "MB_TILES_ACTIVATED", true);
		ActCydania gis = openGis(overview, ModuleViewHandler.MODULE_GEO_COLLECTOR);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 2048);
			exchange.getResponseBody().write(new byte[2048]);
			exchange.close();
		});
		server.start();
		// the file is downloaded from the settings' tile database row, twice; each download's progress closes at its end
		for (int i = 0; i < 2; i++) {
			ProgramStart.tap(gis.findViewById(R.id.LLMapActionRight1));
			ArrayList<View> found = new ArrayList<>();
			gis.getSupportFragmentManager().findFragmentByTag("geosettings").getView().findViewsWithText(found, gis.getCustomString(R.string.MBTILE_DB), View.FIND_VIEWS_WITH_TEXT);
			View row = found.get(0);
			while (row.findViewById(R.id.valueImageButton) == null)
				row = (View) row.getParent();
			ProgramStart.tap(row.findViewById(R.id.valueImageButton));
			View download = gis.getSupportFragmentManager().findFragmentByTag("showFileDownloadDialog").getView();
			((EditText) download.findViewById(R.id.etDownloadFileUrl)).setText("http://127.0.0.1:" + server.getAddress().getPort() + "/tiles.mbtiles");
			ProgramStart.tap(download.findViewById(R.id.LLDBLeft));
			ProgramStart.waitFor(() -> gis.getSupportFragmentManager().findFragmentByTag("mbtilefiledownload") == null);
		}
		server.stop(0);
	}

	@Test
	public void aSearchWhoseObjectsCannotBeReadShowsNoData() throws Exception {
		ActOverview overview = program.overview();
		ProgramStart.bindNtripService(overview);
		ActCydania gis = openGis(overview, ModuleViewHandler.MODULE_GEO_COLLECTOR);
		GeoObjectCategory hydrants = new GeoObjectCategory();
		hydrants.setId(UUID.randomUUID());
		// the geo object table can't be read: the category's objects, not yet in the search index, fail to load
		DaoFactory.getInstance().createGeoObjectDao().getDbInternal().renameTable("GeoObject", "GeoObjectAway");
		try {
			// as the search form starts a name search
			Class<?> task = Class.forName(ActCydania.class.getName() + "$GeoObjectSearcherTask");
			java.lang.reflect.Constructor<?> searcher = task.getDeclaredConstructor(ActCydania.class, GeoObjectCategory.class, String.class, String.class);
			searcher.setAccessible(true);
			((android.os.AsyncTask<?, ?, ?>) searcher.newInstance(gis, hydrants, "KEYNAME", "H-17")).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
			ProgramStart.waitFor(() -> gis.getCustomString(R.string.T_noData).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			DaoFactory.getInstance().createGeoObjectDao().getDbInternal().renameTable("GeoObjectAway", "GeoObject");
		}
		// the map controls are set up again: the search's progress line is gone
		assertFalse(gis.findViewById(R.id.LLMapObjectVisiblity).isShown());
	}

	@Test
	public void aDestroyedGisScreenLeavesNoObserverLocationRequestOrTimerBehind() throws Exception {
		ActOverview overview = program.overview();
		ProgramStart.bindNtripService(overview);
		shadowOf(overview.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ActCydania gis = openGis(overview, ModuleViewHandler.MODULE_GEO_COLLECTOR);
		// the screen watches the PPM Commander's data and asks the platform and LOST for positions
		Uri[] ppm = {ppm10xxDataContract.DataGGA.CONTENT_URI, ppm10xxDataContract.DataGSA.CONTENT_URI,
				ppm10xxDataContract.DataGST.CONTENT_URI, ppm10xxDataContract.DataPTL.CONTENT_URI,
				ppm10xxDataContract.DataRMC.CONTENT_URI, ppm10xxDataContract.DataPPMS4.CONTENT_URI,
				ppm10xxDataContract.DataStatus.CONTENT_URI};
		for (Uri uri : ppm)
			assertFalse(shadowOf(gis.getContentResolver()).getContentObservers(uri).isEmpty());
		LocationManager locations = (LocationManager) gis.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(gis));
		FusedLocationProviderApi fused = LocationServices.FusedLocationApi;
		Method lostListeners = fused.getClass().getDeclaredMethod("getListeners");
		lostListeners.setAccessible(true);
		assertTrue(((List<?>) lostListeners.invoke(fused)).contains(gis));

		// the screen goes, as on a rotation
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(gis);
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(gis);
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(gis);

		// nothing keeps it: no observer, no position request, and its status timer takes no more tasks
		for (Uri uri : ppm)
			assertTrue(shadowOf(gis.getContentResolver()).getContentObservers(uri).isEmpty());
		assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(gis));
		assertFalse(((List<?>) lostListeners.invoke(fused)).contains(gis));
		Field timerField = ActCydania.class.getDeclaredField("locationUpdateTimer");
		timerField.setAccessible(true);
		Timer timer = (Timer) timerField.get(gis);
		try {
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
				}
			}, 60000L);
			throw new AssertionError("the status timer still runs");
		} catch (IllegalStateException cancelled) {
			// a cancelled timer refuses tasks
		}
	}
}
