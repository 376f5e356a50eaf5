/*
 * Stand-in for a map service of the company's back end: a WFS (/wfs) that answers GetFeature as the
 * app's WebServiceMapConnections asks it (typename, outputFormat=json, maxfeatures, bbox
 * "minLat,minLon,maxLat,maxLon") with a GeoJSON FeatureCollection of the seed's <feature> entries of
 * that layer (point features: layer, name, lat, lon) inside the box. A seeded MapConnection names
 * the service as "{services}/wfs", which the sync hands to the device as this server's address.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.w3c.dom.Element;

class WfsHandler {

	final BackendServer server;

	WfsHandler(BackendServer server) {
		this.server = server;
	}

	void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = BackendServer.params(ex);
		if (!"GetFeature".equalsIgnoreCase(p.get("request")) || p.get("typename") == null) {
			BackendServer.reply(ex, 400, "text/plain", "GetFeature with a typename only".getBytes(StandardCharsets.UTF_8));
			return;
		}
		double[] box = null;
		if (p.get("bbox") != null) {
			String[] b = p.get("bbox").split(",");
			box = new double[] { Double.parseDouble(b[0]), Double.parseDouble(b[1]), Double.parseDouble(b[2]), Double.parseDouble(b[3]) };
		}
		int max = p.get("maxfeatures") == null ? Integer.MAX_VALUE : Integer.parseInt(p.get("maxfeatures"));
		StringBuilder features = new StringBuilder();
		int count = 0;
		byte[] seed = Files.readAllBytes(new File(server.seedDir, "seed.xml").toPath());
		for (Element f : MosysHandler.children(BackendServer.parse(seed).getDocumentElement(), "feature")) {
			double lat = Double.parseDouble(f.getAttribute("lat")), lon = Double.parseDouble(f.getAttribute("lon"));
			if (!f.getAttribute("layer").equals(p.get("typename")) || count >= max
					|| box != null && (lat < box[0] || lon < box[1] || lat > box[2] || lon > box[3]))
				continue;
			if (count++ > 0)
				features.append(",");
			features.append("{\"type\":\"Feature\",\"id\":\"").append(f.getAttribute("layer")).append(".").append(count)
					.append("\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[").append(lon).append(",").append(lat)
					.append("]},\"properties\":{\"name\":\"").append(f.getAttribute("name").replace("\\", "\\\\").replace("\"", "\\\""))
					.append("\"}}");
		}
		String json = "{\"type\":\"FeatureCollection\",\"totalFeatures\":" + count + ",\"features\":[" + features + "]}";
		BackendServer.reply(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}
}
