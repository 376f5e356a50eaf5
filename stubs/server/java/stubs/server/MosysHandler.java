/*
 * Stand-in for the company's back end: the Mosys sync (start, getconfig, sync, synccompleted, recover,
 * ReportError .aspx). Requests are gzip of the XML MosysWriter writes (mobis-sync{sync-status,
 * partitionvars, tables{tableheader, tabledeletes, tableupdates{urow{v}}}, statistics}); replies are gzip
 * XML as MosysRequest/MosysReader/MosysDataHandler read them: mobis-sync-config{header, tables{table
 * {column}}} for getconfig, else mobis-sync{server-version, sync-status, tables}.
 * Each device (client uid) gets the rows changed since its last completed sync, other than its own
 * uploads; an initial sync gets all rows. All users share each publication. Schema lines named
 * "Publication/Table" are the tables of that publication, kept in the store under that name; a
 * publication without such lines (Moment) gets the tables named without one.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class MosysHandler {

	final BackendServer server;
	/** table -> column -> SQL Server type name, in schema order */
	final Map<String, Map<String, String>> schema = new LinkedHashMap<>();

	MosysHandler(BackendServer server) throws IOException {
		this.server = server;
		for (String line : Files.readAllLines(new File(server.seedDir, "schema.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] parts = line.trim().split(" ");
			if (line.startsWith("#") || parts.length < 2)
				continue;
			Map<String, String> cols = new LinkedHashMap<>();
			for (int i = 1; i < parts.length; i++)
				cols.put(parts[i].substring(0, parts[i].indexOf(':')), parts[i].substring(parts[i].indexOf(':') + 1));
			schema.put(parts[0], cols);
		}
	}

	void handle(HttpExchange ex) throws IOException {
		String op = ex.getRequestURI().getPath().substring("/mosys/".length()).toLowerCase();
		Element req = BackendServer.parse(BackendServer.gunzip(BackendServer.body(ex))).getDocumentElement();
		Element status = (Element) req.getElementsByTagName("sync-status").item(0);
		String uidText = BackendServer.text(status, "uid");
		String publication = BackendServer.text(status, "publicationname");
		StringBuilder out = new StringBuilder();
		synchronized (server) {
			BackendServer.Store st = server.store;
			long uid = uidText == null || uidText.isEmpty() ? st.nextId++ : Long.parseLong(uidText);
			st.clientUsers.put(uid, String.valueOf(BackendServer.text(status, "username")));
			Map<String, String> tables = tables(String.valueOf(publication));
			if (op.equals("getconfig.aspx")) {
				out.append("<mobis-sync-config><header><retention time=\"0\"/></header><tables>");
				for (Map.Entry<String, String> t : tables.entrySet()) {
					out.append("<table name=\"").append(t.getKey()).append("\" schema=\"dbo\" syncmode=\"merge\" conflictpolicy=\"server\">");
					for (Map.Entry<String, String> c : schema.get(t.getValue()).entrySet())
						out.append("<column name=\"").append(c.getKey()).append("\" type=\"").append(c.getValue())
								.append("\" null=\"true\" unique=\"false\" primarykey=\"false\" sync=\"true\"/>");
					out.append("</table>");
				}
				out.append("</tables></mobis-sync-config>");
			} else {
				boolean initial = "InitialSync".equals(status.getAttribute("status"));
				if ((op.equals("sync.aspx") || op.equals("recover.aspx")) && store(req, uid, tables))
					server.push.syncProjectDb(String.valueOf(ex.getRequestHeaders().getFirst("Dravaria-MobIS")).replace("device=", ""));
				out.append("<mobis-sync><server-version>1.0.0.0</server-version>");
				out.append(status(uid, publication));
				if (op.equals("sync.aspx")) {
					if (initial)
						st.syncedVersion.remove(uid);
					out.append(changes(uid, reinit(req), tables));
					st.pendingVersion.put(uid, st.version);
				} else if (op.equals("synccompleted.aspx") && st.pendingVersion.containsKey(uid)) {
					st.syncedVersion.put(uid, st.pendingVersion.remove(uid));
				} else if (op.equals("reporterror.aspx")) {
					System.err.println("Mosys client " + uid + " reports: " + BackendServer.text(status, "errormessage"));
				}
				out.append("</mobis-sync>");
				server.save();
			}
		}
		BackendServer.reply(ex, 200, "application/mobis-gzip", BackendServer.gzip(out.toString().getBytes(StandardCharsets.UTF_8)));
	}

	String status(long uid, String publication) {
		String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
		return "<sync-status status=\"OK\"><errormessage></errormessage><uid>" + uid + "</uid><publicationname>" + BackendServer.esc(publication)
				+ "</publicationname><startdatetime local=\"" + now + "\">" + now + "</startdatetime><culture>en-US</culture>"
				+ "<protocol>7</protocol><hid>" + server.store.version + "</hid></sync-status>";
	}

	/** The publication's tables: name on the device -> name in the schema and store. */
	Map<String, String> tables(String publication) {
		Map<String, String> own = new LinkedHashMap<>(), plain = new LinkedHashMap<>();
		for (String key : schema.keySet())
			if (key.startsWith(publication + "/"))
				own.put(key.substring(publication.length() + 1), key);
			else if (!key.contains("/"))
				plain.put(key, key);
		return own.isEmpty() ? plain : own;
	}

	/** Takes the uploaded rows and deletes; each stored change gets the next version. True when there were any. */
	boolean store(Element req, long uid, Map<String, String> tables) {
		BackendServer.Store st = server.store;
		long before = st.version;
		Map<String, String[]> headers = new LinkedHashMap<>();
		for (Element h : children(req, "tableheader"))
			headers.put(h.getAttribute("name"), h.getTextContent().trim().split(";"));
		for (Element d : children(req, "tabledeletes")) {
			Map<String, BackendServer.Row> rows = st.tables.computeIfAbsent(tables.getOrDefault(d.getAttribute("name"), d.getAttribute("name")), k -> new LinkedHashMap<>());
			for (String guid : d.getTextContent().trim().split(";")) {
				if (guid.isEmpty())
					continue;
				BackendServer.Row r = rows.computeIfAbsent(guid.toLowerCase(), k -> new BackendServer.Row());
				r.values.put("__mosys_row_guid", guid.toLowerCase());
				r.deleted = true;
				r.version = ++st.version;
				r.fromClient = uid;
			}
		}
		for (Element u : children(req, "tableupdates")) {
			String table = u.getAttribute("name");
			String[] cols = headers.get(table);
			Map<String, BackendServer.Row> rows = st.tables.computeIfAbsent(tables.getOrDefault(table, table), k -> new LinkedHashMap<>());
			for (Element urow : children(u, "urow")) {
				List<Element> vs = children(urow, "v");
				Map<String, String> values = new LinkedHashMap<>();
				for (int i = 0; i < vs.size() && i < cols.length; i++) {
					Element v = vs.get(i);
					values.put(cols[i].trim(), v.hasAttribute("n") ? null : v.hasAttribute("bin") ? BackendServer.text(v, "bin") : v.getTextContent());
				}
				String guid = values.get("__mosys_row_guid").toLowerCase();
				BackendServer.Row r = rows.computeIfAbsent(guid, k -> new BackendServer.Row());
				r.values.putAll(values);
				r.values.put("__mosys_row_guid", guid);
				r.deleted = false;
				r.version = ++st.version;
				r.fromClient = uid;
			}
		}
		return before != st.version;
	}

	/** The tables the device asks to get whole again (tablereinit, columndata). */
	static List<String> reinit(Element req) {
		List<String> l = new ArrayList<>();
		for (String tag : new String[] { "tablereinit", "columndata" })
			for (Element e : children(req, tag))
				for (Element t : children(e, "t"))
					l.add(t.getAttribute("name"));
		return l;
	}

	/**
	 * tables{tableheader*, tabledeletes*, tableupdates*} with what the device does not have yet: the
	 * rows changed since its last completed sync by others, all rows of the tables in reinit.
	 */
	String changes(long uid, List<String> reinit, Map<String, String> tables) {
		BackendServer.Store st = server.store;
		StringBuilder heads = new StringBuilder(), deletes = new StringBuilder(), updates = new StringBuilder();
		for (Map.Entry<String, Map<String, BackendServer.Row>> t : st.tables.entrySet()) {
			Map<String, String> cols = tables.containsValue(t.getKey()) ? schema.get(t.getKey()) : null;
			String name = t.getKey().substring(t.getKey().indexOf('/') + 1);
			if (cols == null)
				continue;
			Long since = reinit.contains(name) ? null : st.syncedVersion.get(uid);
			List<String> deleted = new ArrayList<>();
			StringBuilder rows = new StringBuilder();
			for (BackendServer.Row r : t.getValue().values()) {
				if (since != null && (r.version <= since || r.fromClient == uid))
					continue;
				if (r.deleted) {
					if (since != null)
						deleted.add(r.values.get("__mosys_row_guid"));
					continue;
				}
				rows.append("<urow>");
				for (Map.Entry<String, String> c : cols.entrySet())
					rows.append(value(served(r.values.get(c.getKey())), c.getValue().contains("binary")));
				rows.append(value(r.values.get("__mosys_row_guid"), false)).append("</urow>");
			}
			if (deleted.isEmpty() && rows.length() == 0)
				continue;
			heads.append("<tableheader name=\"").append(name).append("\">").append(String.join(";", cols.keySet()))
					.append(";__mosys_row_guid</tableheader>");
			if (!deleted.isEmpty())
				deletes.append("<tabledeletes name=\"").append(name).append("\">").append(String.join(";", deleted)).append("</tabledeletes>");
			if (rows.length() > 0)
				updates.append("<tableupdates name=\"").append(name).append("\">").append(rows).append("</tableupdates>");
		}
		return "<tables>" + heads + deletes + updates + "</tables>";
	}

	/** A seeded value that names this server's services ("{services}/wfs") as the device reaches them. */
	String served(String v) {
		return v == null ? null : v.replace("{services}", server.getServiceUrl());
	}

	static String value(String v, boolean binary) {
		if (v == null)
			return "<v n=\"\"></v>";
		if (binary)
			return "<v bin=\"" + v.length() + "\"><bin>" + v + "</bin></v>";
		return "<v>" + BackendServer.esc(v) + "</v>";
	}

	static List<Element> children(Node parent, String tag) {
		List<Element> l = new ArrayList<>();
		NodeList nodes = parent instanceof Element ? ((Element) parent).getElementsByTagName(tag) : null;
		for (int i = 0; nodes != null && i < nodes.getLength(); i++)
			l.add((Element) nodes.item(i));
		return l;
	}
}
