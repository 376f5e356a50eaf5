/*
 * Checks constructions that run through the current project's proj4 projection: circles of points
 * around a reference point, and chain-and-offset points along a base line. It also checks a few
 * geometry helpers and the failure on an unreadable projection. Before each test, setUp installs a
 * ProjectView whose projection string is UTM zone 33. A test that builds geo objects from a
 * category first fakes a login by writing private fields of Controller, UserData and
 * GeoDataHandler through reflection. tearDown undoes that login and clears the project view, so
 * the next test starts without either.
 */
package cydania.g360.cydania.construction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.data.project.Project;
import cydania.g360.data.project.ProjectView;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.dualClient.UserData;
import dravaria.android.aMobis.time.Clock;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.proj4.PJException;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Constructions in the project's projection (UTM zone 33): a circle of points around a reference
 * point, and a rectangle built from chain and offset along a rotated base line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConstructionTest {

    private static final String UTM_33 = "+proj=utm +zone=33 +datum=WGS84 +units=m +no_defs";

    @Before
    public void setUp() {
        useProjection(UTM_33);
    }

    /** Opens a project whose projection is this proj4 string. */
    private static void useProjection(String proj4) {
        Project project = new Project(UUID.randomUUID(), null, "Survey", null, true, null);
        // Overriding getEpsg_CodeString is how a test picks the projection. The construction code
        // reads the proj4 string from here.
        GeoDataHandler.getInstance().setCurrentProjectView(new ProjectView(project, null) {
            @Override
            public String getEpsg_CodeString() {
                return proj4;
            }
        });
    }

    /**
     * Only loggedIn sets this. tearDown uses it to tell whether a test installed a controller that
     * must be finished and removed.
     */
    private Clock clock;

    @After
    public void tearDown() throws Exception {
        if (clock != null) {
            clock.finish();
            set(Controller.class, null, "_singleton", null);
        }
        // Clears the shared singleton's project view so the next test's projection comes only from
        // its own setUp.
        GeoDataHandler.getInstance().setCurrentProjectView(null);
    }

    @Test
    public void circleConstructionPlacesTheObjectsAroundTheReference() throws Exception {
        // The circle creates its objects from a category, which needs the faked login.
        loggedIn();
        Coordinate center = new Coordinate(16.37, 48.2);
        GeoObjectCategory category = new GeoObjectCategory();
        category.setId(UUID.randomUUID());
        category.setName("Pole");
        category.setGeo_object_type(GeoObject.TYPE_POINT);

        CircleConstruction circle = new CircleConstruction(view(GeoObject.TYPE_POINT, center), category);
        circle.setObjectCount(4);
        circle.setDegree(0);
        circle.setDistanceMeters(10);
        // Four objects at 10 m, starting at 0 degrees, land 360 / 4 = 90 degrees apart. The 0.05 m
        // tolerance allows for the round trip through the projection.
        circle.calculateCircleConstruction();

        List<GeoObjectView> objects = circle.getCalculatedObjects();
        assertEquals(4, objects.size());
        for (int i = 0; i < 4; i++) {
            GeoObjectView object = objects.get(i);
            // Objects are named by their position, counting from "1".
            assertEquals(String.valueOf(i + 1), object.getGeoObject().getName());
            assertEquals(category.getId(), object.getGeoObject().getCategory_id());
            assertEquals(10.0, center.getDistanceBetween(object.getFirstPoint()), 0.05);
        }
        // 0, 90, 180 and 270 degrees from grid east, counter-clockwise
        assertTrue(objects.get(0).getFirstPoint().X > center.X);
        assertTrue(objects.get(1).getFirstPoint().Y > center.Y);
        assertTrue(objects.get(2).getFirstPoint().X < center.X);
        assertTrue(objects.get(3).getFirstPoint().Y < center.Y);
    }

    @Test
    public void chainAndOffsetBuildARectangleOnARotatedBaseLine() throws Exception {
        // base line of about 22 m running north-east
        Coordinate a = new Coordinate(16.37, 48.2);
        Coordinate b = new Coordinate(16.3702, 48.2001);
        GeoObjectView line = view(GeoObject.TYPE_LINE, a, b);
        Construction construction = new Construction(line);
        // For a two-point line, initConstruction returns true.
        assertTrue(construction.initConstruction());
        double length = a.getDistanceBetween(b);

        // Chain and offset stay set until changed, so each point depends on the setter calls
        // before it. Here d is (0, 4), c is (length, 4) and onLine is (length, 0).
        construction.setCurrentChain(0);
        construction.setCurrentOffset(4);
        Coordinate d = construction.getConstructionPoint();
        construction.setCurrentChain(length);
        Coordinate c = construction.getConstructionPoint();
        construction.setCurrentOffset(0);
        Coordinate onLine = construction.getConstructionPoint();

        // a positive offset lies right of the line, and the four corners form a 4 m wide rectangle
        assertEquals(0.0, onLine.getDistanceBetween(b), 0.05);
        assertEquals(4.0, a.getDistanceBetween(d), 0.02);
        assertEquals(4.0, b.getDistanceBetween(c), 0.05);
        assertEquals(Math.hypot(length, 4), a.getDistanceBetween(c), 0.05);
        // The sign is negative for d, the point right of the line from a to b.
        assertTrue(Calculations.getDistanceSign(a, b, d) < 0);
        // Completing the right angle at a from d and b must give the same corner as chain and
        // offset gave for c.
        Coordinate fourth = Calculations.calculateSquarePoint(d, a, b);
        assertEquals(0.0, fourth.getDistanceBetween(c), 0.05);

        // a base line without length keeps its start point and still moves the point by chain and offset
        Coordinate start = new Coordinate(1.0, 2.0, 7.5);
        // Start and end share X and Y, so the line has no length. The chain of 3 adds to X (1 + 3
        // = 4) and the offset of 4 subtracts from Y (2 - 4 = -2). Z comes from the start point
        // (7.5), not the end point (9.0).
        Coordinate moved = Calculations.ChainAndOffset(start, new Coordinate(1.0, 2.0, 9.0), 3, 4, 0);
        assertEquals(4.0, moved.X, 1e-9);
        assertEquals(-2.0, moved.Y, 1e-9);
        assertEquals(7.5, moved.Z, 1e-9);
    }

    /**
     * Builds an unsaved geo object of the given type with a random id and adds the points in the
     * given order.
     */
    private static GeoObjectView view(int type, Coordinate... points) {
        GeoObject object = new GeoObject();
        object.setId(UUID.randomUUID());
        object.setType(type);
        GeoObjectView view = new GeoObjectView(object);
        for (Coordinate point : points) {
            view.addPointToObject(point);
        }
        return view;
    }

    // What createGeoObjectFromCategory needs of a login: the service's clock and the user's key.
    private void loggedIn() throws Exception {
        if (Controller.isInitialized()) {
            return;
        }
        // get() returns the service instance without running its lifecycle.
        Controller controller = Robolectric.buildService(Controller.class).get();
        UserData user = new UserData(null);
        Hashtable<String, String> keys = new Hashtable<>();
        // A random value is stored under "parkey" as the user's foreign key.
        keys.put("parkey", UUID.randomUUID().toString());
        set(UserData.class, user, "_foreignKeys", keys);
        set(Controller.class, controller, "_userData", user);
        // The clock is kept so tearDown can finish it.
        clock = new Clock();
        set(Controller.class, controller, "_clock", clock);
        set(GeoDataHandler.class, GeoDataHandler.getInstance(), "mandatorId", UUID.randomUUID());
        set(Controller.class, null, "_singleton", controller);
    }

    /**
     * Writes a private field through reflection. A null target writes a static field.
     */
    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void closestPointOfATwoPointLineLiesOnTheLine() throws Exception {
        Coordinate a = new Coordinate(16.37, 48.2);
        Coordinate b = new Coordinate(16.3702, 48.2001);
        GeoObjectView line = view(GeoObject.TYPE_LINE, a, b);
        // The reference point is the middle of the same line that serves as the reference object,
        // so the closest point should fall back on that middle. The tolerance is 0.2 m.
        Construction construction = new Construction(line, a.getMiddlePoint(b), line);
        assertTrue(construction.initConstruction());

        Coordinate closest = construction.getClosestPointFromRefObject(null);
        assertEquals(0.0, closest.getDistanceBetween(a.getMiddlePoint(b)), 0.2);
    }

    @Test
    public void aLineOfTwoPointsHasNoMiddlePointToSplitAt() {
        GeoObjectView line = view(GeoObject.TYPE_LINE, new Coordinate(16.37, 48.2), new Coordinate(16.3702, 48.2001));
        // A two-point line has no inner vertex, so there is no point in the middle to return.
        assertNull(line.getNextPointInMiddle());
    }

    @Test
    public void aProjectionProj4CannotReadFailsInsteadOfKeepingTheInput() {
        // proj4 rejects the unknown projection name. getAngle must throw PJException rather than
        // return the unprojected input.
        useProjection("+proj=nosuchprojection +units=m +no_defs");
        assertThrows(PJException.class, () -> Calculations.getAngle(new Coordinate(16.37, 48.2), new Coordinate(16.3702, 48.2001)));
    }
}
