/*
 * Checks DefaultBridgeMap against the page it drives. setUp gives the map a fake AbstractWebView
 * that records every script sent through it and answers evaluations with the test-set answer
 * field. It also keeps the callback listener the map registers, so a test can play the page. One
 * test calls every public map method, then parses each recorded script and compares it with the
 * function list read from the page's own source. Other tests feed page callbacks into that
 * listener and check the listener events that result. The last two tests use a real WebView
 * wrapped in AbstractChromiumWebView, with the Java bridge's calls made from a separate thread, to
 * check the threading and answer timing.
 */
package cydania.g360.cydania.leafletbridge.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import cydania.g360.ProgramStart;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.leafletbridge.abstractWebView.AbstractWebView;
import cydania.g360.cydania.leafletbridge.abstractWebView.android.AbstractChromiumWebView;
import cydania.g360.cydania.leafletbridge.abstractWebView.listeners.OnCallbackListener;
import cydania.g360.cydania.leafletbridge.abstractWebView.listeners.OnLoadListener;
import cydania.g360.cydania.leafletbridge.features.Bounds;
import cydania.g360.cydania.leafletbridge.features.LatLng;
import cydania.g360.cydania.leafletbridge.features.Style;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The bridge against the page it drives (assets bridgeAssets/engine/index.html): every call names
 * a function of the page's "interface" with as many arguments as it takes, each a JavaScript
 * literal, and the page's callbacks reach the listeners.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DefaultBridgeMapTest {

    /**
     * The path is relative to the directory the tests run in, so it reads the page as shipped in
     * the assets.
     */
    private static final String PAGE = "src/main/assets/bridgeAssets/engine/index.html";

    /**
     * Every script given to execJavascript or evalJavascript, in call order.
     */
    private final List<String> scripts = new ArrayList<>();
    /**
     * The map's own callback listener. Calling it stands in for the page calling back into the
     * app.
     */
    private OnCallbackListener page;
    /**
     * Whatever the fake's evalJavascript returns. Each getter test sets it before the call that
     * reads it.
     */
    private String answer;
    private DefaultBridgeMap map;

    @Before
    public void setUp() {
        AbstractWebView webView = new AbstractWebView() {
            public void loadUrl(String url) { }
            public void execJavascript(String sjs) { scripts.add(sjs); }
            public String evalJavascript(String sjs) { scripts.add(sjs); return answer; }
            public void addOnCallbackListener(OnCallbackListener listener) { page = listener; }
            public void addOnLoadListener(OnLoadListener listener) { }
            public View getView() { return null; }
            public String reportPlattform() { return "test"; }
        };
        // The activity is built without running its lifecycle. The map only needs it as a context
        // here.
        map = new DefaultBridgeMap(webView, Robolectric.buildActivity(Activity.class).get());
    }

    @Test
    public void everyCallNamesAPageFunctionWithItsArgumentsAsLiterals() throws Exception {
        String html = new String(Files.readAllBytes(Paths.get(PAGE)), StandardCharsets.UTF_8);
        Map<String, Integer> functions = new HashMap<>();
        // Scans from the start of the bridge object to the end of the file for "name: function
        // (params)". It maps each name to its parameter count, found by splitting at commas. For
        // example, "setZoom: function (zoom)" gives 1 and "function ()" gives 0.
        Matcher f = Pattern.compile("(\\w+): function \\(([^)]*)\\)").matcher(html.substring(html.indexOf("var bridge = {")));
        while (f.find()) {
            functions.put(f.group(1), f.group(2).trim().isEmpty() ? 0 : f.group(2).split(",").length);
        }

        LatLng pos = LatLng.create(48.2, 16.37);
        Bounds bounds = new Bounds();
        bounds.setSouthWest(LatLng.create(48.1, 16.3));
        bounds.setNorthEast(LatLng.create(48.3, 16.4));
        Bitmap image = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        byte[] data = {1, 2, 3};
        String feature = "{\"type\":\"GeometryCollection\",\"geometries\":[{\"type\":\"Point\",\"coordinates\":[16.37,48.2]}]}";

        // From here to the getters, every public call runs once. The order does not matter, since
        // each script is checked on its own below.
        map.setScaleEnabled(true); map.setScaleImperial(false); map.toggleScaleEnabled();
        map.setZoomControlEnabled(false); map.toggleZoomControlEnabled();
        map.setZoom(5); map.zoomIn(); map.zoomOut(); map.setMaxZoom(22); map.setMinZoom(1);
        map.setCenterAndZoom(pos, 17); map.setCenter(pos); map.setPosition(pos); map.setPositionTilt(pos);
        map.updateLocationMarker("assets/icons/cursor-red.png");
        map.setPositionEnabled(true); map.setTiltEnabled(false); map.togglePositionEnabled(); map.toggleTiltEnabled();
        map.setLock(true); map.toggleLock();
        map.zoomToLayerBounds("objectLayer"); map.zoomToBoxBounds(pos, LatLng.create(48.3, 16.4));
        map.addFeature("objectLayer", "cat", feature, style());
        map.addImageFeature("objectLayer", "cat", feature, image, 16);
        map.addImageOverlay("imageLayer", "img", data, bounds);
        map.addCircleFeature("tmpLayer", "TMPLINEID", pos, 5.5f, style());
        // The apostrophe in the label must arrive escaped inside a single-quoted literal, or
        // isLiteral rejects the argument.
        map.addCircleMarker("tmpLayer", "TMPMARKER1ID", pos, style(), "it's 5 m", false);
        // A null label must still produce a literal, such as null, and not bare text.
        map.addCircleMarker("tmpLayer", "TMPMARKER2ID", pos, style(), null, false);
        map.addCircleMarkerWithSize("tmpLayerTiltCenter", "TMPTILTCENTERID", pos, style(), 165.0f);
        map.addImageMarker("tmpLayer", "obj", pos, image, 16, "label", true, false);
        // Null id, null image and a zero size check the same thing for an image marker.
        map.addImageMarker("tmpLayer", null, pos, null, 0, null, false, true);
        map.createLayer("editLayer");
        map.addWMSLayer("AU", "https://example.org/wms", "0", "image/png", 0, 30);
        map.addSecureWMSLayer("roads", "https://example.org/wms", "roads", "image/png", "Basic dTpw");
        // A null authorization must leave the argument count unchanged.
        map.addSecureWMSLayer("roads", "https://example.org/wms", "roads", "image/png", null);
        map.addWMTSLayer("tiles", "https://example.org/wmts", "tiles", "image/png");
        map.removeLayer("AU"); map.showLayer("objectLayer"); map.hideLayer("objectLayer"); map.clearLayer("tmpLayer");
        map.removeObject("tmpLayer", "TMPMARKER1ID"); map.removeObjectFromLayer("tmpLayer", "TMPMARKER2ID");
        map.addVectorLayer("vectorTileLayer", "oid", "https://appassets.androidplatform.net/style.json");
        map.addImageLayer("imageLayer", "img", data, bounds);
        map.addTextFeature("objectLayer", "cat", feature, style());
        map.addText("lineDistanceLabels", "cat", pos, "5.00 m", style());
        map.setBasemapUrl("https://{s}.tile.openstreetmap.org/{z}/{x}/{y}.png"); map.setBasemapUrl(null);
        map.setGoogleMap("HYBRID"); map.setBingMap("Aerial");
        map.setVectorBaseMap("https://example.org/style.json", "https://example.org/{z}/{x}/{y}.pbf");
        map.startSelectionMode("objectLayer"); map.addAttributionForLINZ(); map.setTransparency(100.0);
        map.addMBTiles("mbtilesLayer", 10, 16);
        map.startDebugger(); map.stopDebugger();
        answer = "17";
        // getZoom parses the answer string, so "17" reads as 17.0.
        assertEquals(17.0, map.getZoom(), 0);
        answer = "{\"northEast\":{\"lat\":48.3,\"lng\":16.4},\"southWest\":{\"lat\":48.1,\"lng\":16.3}}";
        assertEquals(16.4, map.getBounds().getNorthEast().getLongitude(), 0);
        answer = "{\"lat\":48.2,\"lng\":16.37}";
        assertEquals(48.2, map.getCenter().getLatitude(), 0);
        answer = "[]";
        // endSelectionMode passes the page's answer through unchanged.
        assertEquals("[]", map.endSelectionMode());

        // The pattern must match the whole script, so a script holding two calls or extra code
        // fails. DOTALL lets the arguments span lines.
        Pattern call = Pattern.compile("interface\\.\\s*(\\w+)\\((.*)\\);", Pattern.DOTALL);
        for (String script : scripts) {
            Matcher m = call.matcher(script);
            assertTrue("not one call: " + script, m.matches());
            assertTrue("no such page function: " + script, functions.containsKey(m.group(1)));
            List<String> arguments = splitArguments(m.group(2));
            // The argument count must equal the page function's parameter count, so a missing or
            // extra argument fails.
            assertEquals("argument count: " + script, (int) functions.get(m.group(1)), arguments.size());
            for (String argument : arguments) {
                assertTrue("not a literal: " + argument + " in " + script, isLiteral(argument));
            }
        }
    }

    @Test
    public void pageEventsReachTheListeners() throws Exception {
        final List<String> events = new ArrayList<>();
        final Coordinate[] tile = new Coordinate[1];
        // Each callback becomes a short text line. The final list then checks both which methods
        // ran and with what values.
        map.addBridgeMapEventListener(new BridgeMapEventListener() {
            public void onInit() { events.add("init"); }
            public void onMapClickPoint(JSONObject latlng) { }
            public void onMapClicked(LatLng latlng, Coordinate screen) {
                events.add("click " + latlng.getLatitude() + " " + latlng.getLongitude() + " " + screen.X + " " + screen.Y);
            }
            public void onMapLongClicked(LatLng latlng) { events.add("long " + latlng.getLatitude() + " " + latlng.getLongitude()); }
            public void onObjectClicked(String id) { events.add("object " + id); }
            public void onZoom(int zoom, Bounds bounds) { events.add("zoom " + zoom); }
            public void onMove(Bounds bounds) { events.add("move " + bounds.getSouthWest().getLatitude()); }
            public void onMoveEnd(Bounds bounds) { events.add("moveend " + bounds.getNorthEast().getLongitude()); }
            public byte[] onMBTilePosition(Coordinate coordinate) {
                tile[0] = coordinate;
                // Bytes come back only for zoom level 3. Any other level returns null, which
                // exercises the empty answer.
                return coordinate.Z == 3 ? new byte[] {7, 8} : null;
            }
            public void onMyPositionUpdate(LatLng latLng, String id) { events.add("drag " + id + " " + latLng.getLatitude()); }
        });

        page.onCallback("initiated", "true");
        page.onCallback("click", "{\"lat\":48.2,\"lng\":16.37,\"x\":10,\"y\":20}");
        page.onCallback("longclick", "{\"lat\":48.2,\"lng\":16.37}");
        page.onCallback("objectclick", "obj");
        page.onCallback("zoom", "17");
        page.onCallback("move", "{\"northEast\":{\"lat\":48.3,\"lng\":16.4},\"southWest\":{\"lat\":48.1,\"lng\":16.3}}");
        page.onCallback("moveend", "{\"northEast\":{\"lat\":48.3,\"lng\":16.4},\"southWest\":{\"lat\":48.1,\"lng\":16.3}}");
        page.onCallback("dragtopos", "{\"lat\":48.2,\"lng\":16.37,\"id\":\"MYPOSID\"}");
        // The answer carries a prefix up to its first comma, followed by the Base64 of the
        // listener's bytes. This call gives {7, 8}.
        String image = page.onReturnCallback("mbtile", "{\"x\":1,\"y\":2,\"z\":3}");
        assertEquals(1.0, tile[0].X, 0);
        assertEquals(2.0, tile[0].Y, 0);
        assertArrayEquals(new byte[] {7, 8}, Base64.decode(image.substring(image.indexOf(',') + 1).trim(), Base64.DEFAULT));
        // When the listener returns null, the return callback gives the page null.
        assertNull(page.onReturnCallback("mbtile", "{\"x\":1,\"y\":2,\"z\":4}"));
        // onInit comes from a timer thread 150 ms after "initiated", through the UI thread
        ProgramStart.waitFor(() -> events.contains("init"));

        // Every other event is delivered during its onCallback call. "init" comes last because it
        // arrives later through the timer and the UI thread.
        assertEquals(List.of("click 48.2 16.37 10.0 20.0", "long 48.2 16.37", "object obj", "zoom 17", "move 48.1",
                "moveend 16.4", "drag MYPOSID 48.2", "init"), events);

        // The page sends each of these keys.
        String html = new String(Files.readAllBytes(Paths.get(PAGE)), StandardCharsets.UTF_8);
        // Checks the page source for each key the map handles, so a renamed key on either side
        // fails this test.
        for (String key : new String[] {"initiated", "click", "longclick", "objectclick", "zoom", "move", "moveend", "dragtopos"}) {
            assertTrue(key, html.contains("reha.callback('" + key + "'"));
        }
        assertTrue(html.contains("reha.returnCallback('mbtile'"));
    }

    /**
     * The dash array "5, 5" holds a comma. It checks that style values are serialised so
     * splitArguments does not split inside them.
     */
    private static Style style() {
        Style style = new Style();
        style.addProperty(Style.Property.Color, 0xFF3366CC);
        style.addProperty(Style.Property.Weight, 6);
        style.addProperty(Style.Property.DashArray, "5, 5");
        style.addProperty(Style.Property.FillOpacity, 0.5);
        return style;
    }

    // Splits at the commas outside of quotes, brackets and braces.
    private static List<String> splitArguments(String text) {
        List<String> arguments = new ArrayList<>();
        if (text.trim().isEmpty()) {
            return arguments;
        }
        int depth = 0;
        boolean inString = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '\'') inString = false;
            } else if (c == '\'') {
                inString = true;
            } else if (c == '"') {
                i = text.indexOf('"', i + 1);
                while (text.charAt(i - 1) == '\\') i = text.indexOf('"', i + 1);
            } else if (c == '[' || c == '{') {
                depth++;
            } else if (c == ']' || c == '}') {
                depth--;
            } else if (c == ',' && depth == 0) {
                arguments.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        // The text after the last top-level comma is the final argument.
        arguments.add(text.substring(start).trim());
        return arguments;
    }

    /**
     * True for a single-quoted string, true, false, null, a JSON array or object, or a number.
     * Anything else, such as a bare name or an expression, returns false.
     */
    private static boolean isLiteral(String argument) {
        if (argument.startsWith("'")) {
            // Escaped backslashes are removed before escaped quotes, so that "\\'" counts as a
            // backslash followed by a bare, closing quote. Any quote left inside after both
            // removals means the string was broken open. For example, 'it\'s 5 m' leaves "its 5 m"
            // and passes.
            return argument.length() > 1 && argument.endsWith("'") && !argument.contains("\n")
                    && !argument.substring(1, argument.length() - 1).replace("\\\\", "").replace("\\'", "").contains("'");
        }
        if (argument.equals("true") || argument.equals("false") || argument.equals("null")) {
            return true;
        }
        try {
            if (argument.startsWith("[")) {
                // The length check always holds. What decides is whether the parse throws, which
                // the catch turns into false.
                return new JSONArray(argument).length() >= 0;
            }
            if (argument.startsWith("{")) {
                return new JSONObject(argument).length() >= 0;
            }
            // Numbers are accepted by parsing. Bare text such as interface.x throws here and
            // returns false.
            Double.parseDouble(argument);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void aLateAnswerToASecondProbeDoesNotInitTheMapAgain() throws Exception {
        final List<String> events = new ArrayList<>();
        map.addBridgeMapEventListener(new BridgeMapEventListener() {
            public void onInit() { events.add("init"); }
            public void onMapClickPoint(JSONObject latlng) { }
            public void onMapClicked(LatLng latlng, Coordinate screen) { }
            public void onMapLongClicked(LatLng latlng) { }
            public void onObjectClicked(String id) { }
            public void onZoom(int zoom, Bounds bounds) { }
            public void onMove(Bounds bounds) { }
            public void onMoveEnd(Bounds bounds) { }
            public byte[] onMBTilePosition(Coordinate coordinate) { return null; }
            public void onMyPositionUpdate(LatLng latLng, String id) { }
        });

        // the page answers the first probe, and a second probe sent before that answer came in
        // is answered as well
        page.onCallback("initiated", "true");
        // The first answer must have produced its one onInit before the second answer is sent.
        ProgramStart.waitFor(() -> events.contains("init"));
        page.onCallback("initiated", "true");
        // About 500 ms of both main-looper time and real time pass, well past the 150 ms timer. A
        // second init, if any, would have been delivered by then. The real sleep is there because
        // the timer runs on its own thread.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }

        // Exactly one init, even though the page answered twice.
        assertEquals(List.of("init"), events);
    }

    @Test
    public void thePagesInitiatedCallReachesTheWebViewOnItsThread() throws Exception {
        // a device's web view refuses calls from any thread but its own
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> evaluated = new ArrayList<>();
        WebView view = new WebView(screen) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                // This copies the device behaviour in the test: a call from any thread but the
                // main looper's fails at once.
                if (Looper.myLooper() != Looper.getMainLooper())
                    throw new RuntimeException("A WebView method was called on thread '" + Thread.currentThread().getName() + "'.");
                evaluated.add(script);
            }
        };
        screen.setContentView(view);
        // The constructor registers the Java bridge under "nativeReha". That is where the test
        // then looks it up.
        new AbstractChromiumWebView(view);

        // the page's script calls initiated() on the bridge's own thread
        final Object bridge = shadowOf(view).getJavascriptInterface("nativeReha");
        final Throwable[] failure = new Throwable[1];
        // The method is found by name through reflection and made accessible before it is called.
        final Method initiated = bridge.getClass().getMethod("initiated");
        initiated.setAccessible(true);
        Thread javaBridge = new Thread(() -> {
            try {
                initiated.invoke(bridge);
            } catch (Exception e) {
                // Reflection wraps the bridge's own exception, so the cause is kept to report the
                // real failure.
                failure[0] = e.getCause() != null ? e.getCause() : e;
            }
        }, "JavaBridge");
        javaBridge.start();
        // join waits for the bridge call to finish. idle then runs whatever it posted to the main
        // looper, which is where the script must be evaluated.
        javaBridge.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(failure[0]);
        // Exactly one script reaches the web view, and that script sets the page's interface to
        // Android.
        assertEquals(List.of("reha.setInterface('android');"), evaluated);
    }

    @Test
    public void aGetCallTakesThePagesAnswerAsSoonAsItComes() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        final Object[] bridge = new Object[1];
        final int[] zoom = new int[1];
        // the page answers each call through send, on the bridge's own thread
        WebView view = new WebView(screen) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                // Each evaluation answers with the next counter value, sent through the bridge's
                // send method from a separate thread named like the platform's bridge thread.
                final String answer = String.valueOf(++zoom[0]);
                new Thread(() -> {
                    try {
                        Method send = bridge[0].getClass().getMethod("send", String.class);
                        send.setAccessible(true);
                        send.invoke(bridge[0], answer);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }, "JavaBridge").start();
            }
        };
        AbstractChromiumWebView chromium = new AbstractChromiumWebView(view);
        // bridge[0] is set after construction. The web view's evaluateJavascript only reads it
        // later, during the calls below.
        bridge[0] = shadowOf(view).getJavascriptInterface("nativeReha");

        long start = System.nanoTime();
        for (int i = 1; i <= 10; i++) {
            // The i-th call must return "i". This shows each answer is matched to its own call and
            // not to an earlier one.
            assertEquals(String.valueOf(i), chromium.evalJavascript("interface.getZoom();"));
        }
        // each call ends with its answer, not after the 150 ms it waits at most
        assertTrue(System.nanoTime() - start < 1_000_000_000L);
    }
}
