/*
 * Stand-in for the company's back end: the Moment client service (MomentWebService). GET or form POST
 * with ?action=...; replies are the XML the client reads with kXMLElement (attributes and children),
 * JSON for annonsments and createproject, raw bytes for downloadblob. Answers come from the stored
 * data (users, Mosys rows, state models, form descriptions, settings); reports are PDFs it writes, form
 * slips PNGs it draws, vector tile sets zips it packs from their seed folder.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class MomentHandler {

	static final String CLIENT_DATE = "M/d/yyyy h:mm:ss aa";
	/** The zone the app's Mosys database writes its dates in (MosysDB, MosysWriter). */
	static final TimeZone CLIENT_ZONE = TimeZone.getTimeZone("CET");

	final BackendServer server;

	MomentHandler(BackendServer server) {
		this.server = server;
	}

	void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = BackendServer.params(ex);
		String action = p.getOrDefault("action", "");
		BackendServer.Store st = server.store;
		String xml;
		synchronized (server) {
			switch (action) {
			case "settings": {
				String sum = Integer.toHexString(st.settings.hashCode());
				xml = sum.equals(p.get("CheckSum")) ? "<MomentConfig Check=\"true\" CheckSum=\"" + sum + "\"/>"
						: st.settings.replaceFirst("<MomentConfig", "<MomentConfig Check=\"false\" CheckSum=\"" + sum + "\"");
				break;
			}
			case "culturestrings": {
				// the company's texts of the asked culture, none when the device's CheckSum is theirs
				StringBuilder strings = new StringBuilder();
				for (Map<String, String> s : st.cultureStrings)
					if (s.get("culture").equals(p.get("culture")))
						strings.append("<String name=\"").append(BackendServer.esc(s.get("name"))).append("\">").append(BackendServer.esc(s.get("text"))).append("</String>");
				String sum = Integer.toHexString(strings.toString().hashCode());
				xml = "<CultureStrings checksum=\"" + sum + "\" culture=\"" + BackendServer.esc(p.get("culture")) + "\">"
						+ (sum.equals(p.get("CheckSum")) ? "" : strings) + "</CultureStrings>";
				break;
			}
			case "allstatemodels":
				xml = "<StateModels>" + missing(st.stateModels, p.get("existing")) + "</StateModels>";
				break;
			case "formdescriptions":
				// all of them: the client marks each form it holds and does not find in the answer inactive
				xml = "<FormDescriptions>" + String.join("", st.formDescriptions.values()) + "</FormDescriptions>";
				break;
			case "syncstateinfo":
				xml = "<SyncStateInfo syncNeeded=\"" + syncNeeded(server.userByResource(p.getOrDefault("user", ""))) + "\"/>";
				break;
			case "report":
				xml = reports(p.getOrDefault("reporttype", "1"), p.get("reportID"), p.get("dateFrom"), p.get("dateTo"));
				break;
			case "formslipreport":
				xml = "<Reports>" + slip(p.getOrDefault("formoid", "")) + "</Reports>";
				break;
			case "changepw": {
				BackendServer.User u = server.userByResource(p.getOrDefault("user", ""));
				boolean ok = u != null && u.password.equals(p.get("oldpw")) && p.get("newpw") != null && !p.get("newpw").isEmpty();
				// a new password that breaks the user's policy is refused with what it lacks
				String breach = ok ? u.policyBreach(p.get("newpw")) : null;
				if (ok && breach == null) {
					u.password = p.get("newpw");
					u.changed = new Date();
				}
				xml = "<Result state=\"" + (ok && breach == null ? 0 : 1) + "\">" + (!ok ? "Old password wrong." : breach == null ? "" : BackendServer.esc(breach)) + "</Result>";
				break;
			}
			case "assignprojects": {
				// a project the back end doesn't hold is not assigned
				boolean unknown = false;
				for (String project : p.getOrDefault("projectIds", "").split("[;,]")) {
					if (project.isEmpty())
						continue;
					if (find("Project", "oid", project) == null) {
						unknown = true;
						continue;
					}
					Map<String, String> row = new LinkedHashMap<>();
					row.put("oid", UUID.randomUUID().toString());
					row.put("projct_oid", project);
					row.put("r_oid", p.get("user"));
					insert("Project2User", row);
				}
				xml = "<Result state=\"" + (unknown ? 1 : 0) + "\"/>";
				break;
			}
			case "openstateinfo":
				xml = "<States>" + openStates(p.getOrDefault("stateuser", "")) + "</States>";
				break;
			case "dayrecordinginfo":
				xml = "<Days>" + dayRecording(p.getOrDefault("stateuser", "")) + "</Days>";
				break;
			case "closestate":
				xml = closeState(p.getOrDefault("state", ""), p.get("endTimeUser"));
				break;
			case "identifier":
				xml = identifier(p.getOrDefault("r_oid", ""), p.getOrDefault("key", ""), p.getOrDefault("type", "0"));
				break;
			case "cloudstorageuploaded": {
				// the device stored the file of an EntityBlob in the cloud: the confirmation is kept on its row
				Map<String, String> blob = find("EntityBlob", "Oid", p.getOrDefault("oid", ""));
				if (blob != null) {
					blob.put("cloudstorage_uploaded", utc(new Date()));
					server.save();
				}
				xml = blob != null ? "<Result result=\"true\" resultText=\"\"/>"
						: "<Result result=\"false\" resultText=\"No file " + BackendServer.esc(p.get("oid")) + " is known.\"/>";
				break;
			}
			case "currentposition":
				xml = "<Positions>" + positions(p.getOrDefault("resIds", "")) + "</Positions>";
				break;
			case "vehicleInfo":
				xml = vehicleInfo(p.getOrDefault("vehicle", ""));
				break;
			case "resourcegroupinfo":
				xml = "<Result>" + groupLinks(p.getOrDefault("resourceGroup", "")) + "</Result>";
				break;
			case "downloadblob": {
				Map<String, String> blob = find("EntityBlobContent", "eb_oid", p.getOrDefault("oid", ""));
				if (blob == null || blob.get("content") == null) {
					BackendServer.reply(ex, 404, "text/plain", new byte[0]);
					return;
				}
				BackendServer.reply(ex, 200, "application/octet-stream", Base64.getMimeDecoder().decode(blob.get("content")));
				return;
			}
			case "annonsments": {
				// the category's pages; news only when dated after the day the device last fetched them
				StringBuilder json = new StringBuilder("[");
				String date = p.get("date");
				for (Map<String, String> a : st.announcements)
					if (a.get("category").equals(p.get("category")) && (date == null || a.getOrDefault("date", "").compareTo(date) > 0))
						json.append(json.length() > 1 ? "," : "").append("{\"Id\":").append(json(a.get("id"))).append(",\"Title\":").append(json(a.get("title")))
								.append(",\"Description\":").append(json(a.get("description"))).append(",\"EntityBlobId\":").append(json(a.get("blob")))
								.append(",\"Color\":").append(json(a.get("color"))).append("}");
				BackendServer.reply(ex, 200, "application/json", json.append("]").toString().getBytes(StandardCharsets.UTF_8));
				return;
			}
			case "createproject": {
				String name = p.getOrDefault("name", "");
				String json;
				if (find("Project", "name", name) != null)
					json = "{\"error\":\"DuplicateName\"}";
				else {
					Map<String, String> row = new LinkedHashMap<>();
					String id = UUID.randomUUID().toString();
					row.put("oid", id);
					row.put("name", name);
					row.put("description", p.get("description"));
					// no project type chosen: the app sends it empty
					row.put("pt_oid", p.getOrDefault("projectType", "").isEmpty() ? null : p.get("projectType"));
					row.put("epsg_code_key", p.get("epsgCode"));
					row.put("body", p.get("config"));
					row.put("active", "true");
					insert("Project", row);
					insert("Project2User", new LinkedHashMap<>(Map.of("oid", UUID.randomUUID().toString(), "projct_oid", id, "r_oid", p.getOrDefault("user", ""))));
					json = "{\"projectId\":\"" + id + "\"}";
				}
				BackendServer.reply(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
				return;
			}
			case "downloadmbtilezip": {
				// the tile set's folder (its tile_file_name) of the seed, zipped
				Map<String, String> tiles = find("Mbtile", "oid", p.getOrDefault("mid", ""));
				File folder = new File(new File(server.seedDir, "vectortiles"), tiles == null ? "" : String.valueOf(tiles.get("tile_file_name")));
				if (tiles == null || !folder.isDirectory()) {
					BackendServer.reply(ex, 404, "text/plain", new byte[0]);
					return;
				}
				BackendServer.reply(ex, 200, "application/zip", zip(folder.toPath()));
				return;
			}
			default:
				// anything else: nothing held
				BackendServer.reply(ex, 404, "text/plain", new byte[0]);
				return;
			}
		}
		BackendServer.reply(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	/** The files under the folder, each by its path inside it. */
	static byte[] zip(Path folder) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out); Stream<Path> files = Files.walk(folder)) {
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
				zip.putNextEntry(new ZipEntry(folder.relativize(f).toString().replace(File.separatorChar, '/')));
				zip.write(Files.readAllBytes(f));
				zip.closeEntry();
			}
		}
		return out.toByteArray();
	}

	static String json(String s) {
		return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** The held documents whose ObjectId is not in existing ("oid;oid;"). */
	static String missing(Map<String, String> held, String existing) {
		List<String> have = Arrays.asList((existing == null ? "" : existing.toLowerCase()).split(";"));
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : held.entrySet())
			if (!have.contains(e.getKey().toLowerCase()))
				sb.append(e.getValue());
		return sb.toString();
	}

	Map<String, String> find(String table, String column, String value) {
		Map<String, BackendServer.Row> rows = server.store.tables.get(table);
		if (rows != null)
			for (BackendServer.Row r : rows.values())
				if (!r.deleted && value.equalsIgnoreCase(r.values.get(column)))
					return r.values;
		return null;
	}

	void insert(String table, Map<String, String> values) {
		server.add(table, values);
		server.save();
	}

	String positions(String resIds) {
		StringBuilder sb = new StringBuilder();
		for (String id : resIds.split("[;,]")) {
			Map<String, String> r = id.isEmpty() ? null : find("Resource", "oid", id);
			if (r != null && r.get("latitude") != null && r.get("longitude") != null)
				sb.append("<Position><Longitude>").append(r.get("longitude")).append("</Longitude><Latitude>").append(r.get("latitude"))
						.append("</Latitude><DateTimeUtc>").append(utc(new Date()))
						.append("</DateTimeUtc><Source>Resource</Source><SourceType>0</SourceType><Address></Address></Position>");
		}
		return sb.toString();
	}

	/** Each resource of the group with the resources linked to it (active position links to it). */
	String groupLinks(String group) {
		StringBuilder sb = new StringBuilder();
		for (BackendServer.Row member : rows("Resource2Group")) {
			String resource = member.values.get("r_oid");
			if (!group.equalsIgnoreCase(member.values.get("rg_oid")) || resource == null)
				continue;
			sb.append("<Resource objectId=\"").append(resource).append("\"><LinkedResources>");
			for (BackendServer.Row r : rows("ResourcePositionLink"))
				if (resource.equalsIgnoreCase(r.values.get("resource_link_oid")) && !"false".equalsIgnoreCase(r.values.get("active")) && !"0".equals(r.values.get("active")))
					sb.append("<LinkedResource rOid=\"").append(r.values.get("r_oid")).append("\" dateTimeUtc=\"").append(utc(clientDate(r.values.get("date_valid")))).append("\"/>");
			sb.append("</LinkedResources></Resource>");
		}
		return sb.toString();
	}

	/**
	 * The vehicle's open driver assignment (its driver and since when) and its linked resources (none held).
	 * The client stores the assignment's dates as epoch seconds, an open one without date_to or with 0.
	 */
	String vehicleInfo(String vehicle) {
		StringBuilder sb = new StringBuilder("<VehicleInfo>");
		for (BackendServer.Row r : rows("DriverAssignment")) {
			Map<String, String> v = r.values;
			if (vehicle.equalsIgnoreCase(v.get("v_oid")) && (v.get("date_to") == null || "0".equals(v.get("date_to")))) {
				BackendServer.User u = server.userByResource(v.getOrDefault("e_oid", ""));
				sb.append("<DriverAssignment userName=\"").append(u == null ? "" : BackendServer.esc(u.login)).append("\" beginTimeUtc=\"")
						.append(utc(new Date(Long.parseLong(v.get("date_from")) * 1000))).append("\">").append(v.get("e_oid")).append("</DriverAssignment>");
			}
		}
		return sb.append("<LinkedResources></LinkedResources></VehicleInfo>").toString();
	}

	/** Whether a device of that user has not yet got every stored change. */
	boolean syncNeeded(BackendServer.User u) {
		BackendServer.Store st = server.store;
		if (u != null)
			for (Map.Entry<Long, String> c : st.clientUsers.entrySet())
				if (c.getValue().equals(u.surename + ", " + u.forename) && st.syncedVersion.getOrDefault(c.getKey(), 0L) < st.version)
					return true;
		return false;
	}

	List<BackendServer.Row> rows(String table) {
		List<BackendServer.Row> l = new ArrayList<>();
		for (BackendServer.Row r : server.store.tables.getOrDefault(table, Map.of()).values())
			if (!r.deleted)
				l.add(r);
		return l;
	}

	/** A changed row goes to the devices with their next sync. */
	void changed(BackendServer.Row r) {
		r.version = ++server.store.version;
		r.fromClient = 0;
		server.save();
	}

	/** The user's states that have no end yet, each with its leader's name (the state's own user where no other leads). */
	String openStates(String user) {
		StringBuilder sb = new StringBuilder();
		for (BackendServer.Row r : rows("State")) {
			Map<String, String> v = r.values;
			if (user.equalsIgnoreCase(v.get("u_oid")) && v.get("endTime") == null && !"true".equals(v.get("deleted"))) {
				Map<String, String> leader = find("Resource", "oid", v.get("team_leader") == null ? v.get("u_oid") : v.get("team_leader"));
				sb.append("<State userId=\"").append(v.get("u_oid")).append("\" oid=\"").append(v.get("oid")).append("\" sdOid=\"")
						.append(BackendServer.esc(v.get("sd_oid"))).append("\" recordingType=\"0\" beginTime=\"").append(utc(clientDate(v.get("beginTime"))))
						.append("\" name=\"").append(BackendServer.esc(stateName(v.get("sd_oid")))).append("\"")
						.append(" teamLeaderName=\"").append(BackendServer.esc(leader == null ? null : leader.get("name"))).append("\"")
						.append(v.get("team_leader") == null ? "" : " teamLeader=\"" + v.get("team_leader") + "\"").append("/>");
			}
		}
		return sb.toString();
	}

	/** Minutes the user's states of today last (open ones until now). */
	String dayRecording(String user) {
		long minutes = 0;
		// the app's day, cut at the app's midnight
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		day.setTimeZone(CLIENT_ZONE);
		String today = day.format(new Date());
		for (BackendServer.Row r : rows("State")) {
			Date begin = clientDate(r.values.get("beginTime"));
			if (!user.equalsIgnoreCase(r.values.get("u_oid")) || begin == null || !today.equals(day.format(begin)))
				continue;
			Date end = clientDate(r.values.get("endTime"));
			minutes += ((end == null ? new Date() : end).getTime() - begin.getTime()) / 60000;
		}
		return "<Day recordingType=\"0\" durationMinutes=\"" + minutes + "\"/>";
	}

	String closeState(String state, String endTimeUser) {
		for (BackendServer.Row r : rows("State")) {
			if (!state.equalsIgnoreCase(r.values.get("oid")))
				continue;
			Date end = new Date();
			if (endTimeUser != null) {
				// as the app sends it (DateHelpers.getUTCString): UTC, day first
				SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
				f.setTimeZone(TimeZone.getTimeZone("UTC"));
				end = f.parse(endTimeUser, new ParsePosition(0));
				r.values.put("endTimeUser", clientText(end));
			}
			r.values.put("endTime", clientText(end));
			changed(r);
			return "<Result result=\"true\" message=\"\"/>";
		}
		return "<Result result=\"false\" message=\"Unknown state.\"/>";
	}

	/** Assigns the identifier (NFC key) to the resource, unless another resource has it. */
	String identifier(String resource, String key, String type) {
		Map<String, String> id = null;
		for (BackendServer.Row r : rows("Identifier"))
			if (key.equalsIgnoreCase(r.values.get("identifier_key")) && type.equals(r.values.get("identifier_type")))
				id = r.values;
		if (id == null) {
			id = new LinkedHashMap<>(Map.of("oid", UUID.randomUUID().toString(), "identifier_key", key, "identifier_type", type));
			insert("Identifier", id);
		}
		for (BackendServer.Row r : rows("IdentifierAssignment"))
			if (id.get("oid").equalsIgnoreCase(r.values.get("i_oid")))
				return resource.equalsIgnoreCase(r.values.get("r_oid")) ? "<Result result=\"true\" message=\"\"/>"
						: "<Result result=\"false\" message=\"The identifier is assigned to another resource.\"/>";
		insert("IdentifierAssignment", new LinkedHashMap<>(Map.of("oid", UUID.randomUUID().toString(), "i_oid", id.get("oid"), "r_oid", resource)));
		return "<Result result=\"true\" message=\"\"/>";
	}

	/** The Name of the state description with that ObjectId in the held state models. */
	String stateName(String sdOid) {
		for (String model : server.store.stateModels.values()) {
			try {
				NodeList all = BackendServer.parse(model.getBytes(StandardCharsets.UTF_8)).getElementsByTagName("*");
				for (int i = 0; i < all.getLength(); i++)
					if (((Element) all.item(i)).getAttribute("ObjectId").equalsIgnoreCase(String.valueOf(sdOid)))
						return ((Element) all.item(i)).getAttribute("Name");
			} catch (IOException e) {
				// not a model
			}
		}
		return "";
	}

	/** Dates as the client uploads them for culture en-US, in the zone its database writes them in. */
	static Date clientDate(String s) {
		return s == null ? null : clientFormat().parse(s, new ParsePosition(0));
	}

	static String clientText(Date d) {
		return clientFormat().format(d);
	}

	static SimpleDateFormat clientFormat() {
		SimpleDateFormat f = new SimpleDateFormat(CLIENT_DATE, Locale.US);
		f.setTimeZone(CLIENT_ZONE);
		return f;
	}

	static String utc(Date d) {
		if (d == null)
			return "";
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	/**
	 * One PDF per requested id, made from the stored row (1 slot, 2 form); for 3 the id is a resource, and
	 * the PDF lists its project time entries from dateFrom to dateTo.
	 */
	String reports(String type, String ids, String from, String to) {
		String table = type.equals("2") ? "FormInstance" : type.equals("3") ? "ProjectTimeEntry" : "Resource2TaskSlot";
		StringBuilder sb = new StringBuilder("<Reports>");
		for (String id : (ids == null ? "" : ids).split("[;,]")) {
			if (id.isEmpty())
				continue;
			Map<String, String> row = type.equals("3") ? projectTime(id, from, to) : find(table, "oid", id);
			if (row == null) {
				sb.append("<Report state=\"1\" ID=\"").append(BackendServer.esc(id)).append("\"></Report>");
				continue;
			}
			StringBuilder text = new StringBuilder();
			for (Map.Entry<String, String> e : row.entrySet())
				if (!e.getKey().startsWith("__"))
					text.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
			sb.append("<Report state=\"0\" ID=\"").append(BackendServer.esc(id)).append("\">")
					.append(Base64.getEncoder().encodeToString(pdf(table + " " + id, text.toString()))).append("</Report>");
		}
		return sb.append("</Reports>").toString();
	}

	/**
	 * The slip of a form, or of a slot (the task manager asks with the slot's id): a PNG drawn from the
	 * values of the form (of the slot's forms) and the slot's articles.
	 */
	String slip(String id) throws IOException {
		Map<String, String> form = find("FormInstance", "oid", id);
		Map<String, String> slot = form == null ? find("Resource2TaskSlot", "oid", id) : null;
		if (form == null && slot == null)
			return "<Report state=\"1\" ID=\"" + BackendServer.esc(id) + "\"></Report>";
		List<String> lines = new ArrayList<>();
		for (BackendServer.Row f : rows("FormInstance"))
			if (id.equalsIgnoreCase(f.values.get("oid")) || id.equalsIgnoreCase(f.values.get("slot_oid")))
				for (BackendServer.Row v : rows("Value"))
					if (f.values.get("oid").equalsIgnoreCase(v.values.get("fi_oid")))
						lines.add(label(v.values.get("vd_oid")) + ": " + v.values.get("value"));
		for (BackendServer.Row a : rows("TaskSlotArticle"))
			if (id.equalsIgnoreCase(a.values.get("slot_oid")))
				lines.add(a.values.get("count_delivered") + " " + a.values.get("unit_name") + " " + a.values.get("article_name") + " at "
						+ a.values.get("price_per_unit"));
		Map<String, String> task = slot == null ? null : find("Task", "oid", slot.getOrDefault("t_oid", ""));
		String title = form != null ? label(form.get("fd_oid")) : "Task " + (task == null ? "" : task.get("foreign_key"));
		return "<Report state=\"0\" ID=\"" + BackendServer.esc(id) + "\">" + Base64.getEncoder().encodeToString(png(title, lines))
				+ "</Report>";
	}

	/** The label (name of a form) of the value or form description with that ObjectId in the held form descriptions. */
	String label(String oid) {
		for (String form : server.store.formDescriptions.values()) {
			try {
				NodeList all = BackendServer.parse(form.getBytes(StandardCharsets.UTF_8)).getElementsByTagName("*");
				for (int i = 0; i < all.getLength(); i++)
					if (((Element) all.item(i)).getAttribute("ObjectId").equalsIgnoreCase(String.valueOf(oid)))
						return BackendServer.text((Element) all.item(i), all.item(i).getNodeName().equals("FormDescription") ? "name" : "label");
			} catch (IOException e) {
				// not a form
			}
		}
		return String.valueOf(oid);
	}

	/** A receipt-wide (384 dots) PNG, black on white, with a title and lines of text. */
	static byte[] png(String title, List<String> lines) throws IOException {
		BufferedImage image = new BufferedImage(384, 40 + 20 * lines.size(), BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 16));
		g.drawString(title, 8, 24);
		g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
		for (int i = 0; i < lines.size(); i++)
			g.drawString(lines.get(i), 8, 48 + 20 * i);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The resource's project time entries whose day lies in the range (UTC "yyyy-MM-dd HH:mm"), by id; null if none. */
	Map<String, String> projectTime(String resource, String from, String to) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date start = f.parse(from, new ParsePosition(0));
		Date end = f.parse(to, new ParsePosition(0));
		Map<String, String> entries = new LinkedHashMap<>();
		for (BackendServer.Row r : rows("ProjectTimeEntry")) {
			Map<String, String> v = r.values;
			// the day as the app's Mosys database writes it
			Date day = clientDate(v.get("day_valid"));
			Map<String, String> project = find("Project", "oid", String.valueOf(v.get("p_oid")));
			if (resource.equalsIgnoreCase(v.get("r_oid")) && day != null && !day.before(start) && !day.after(end))
				entries.put(v.get("oid"), (project == null ? "" : project.get("name")) + ", " + v.get("duration_minutes") + " min");
		}
		return entries.isEmpty() ? null : entries;
	}

	/** A one-page PDF with a title and lines of text. */
	static byte[] pdf(String title, String text) {
		StringBuilder content = new StringBuilder("BT /F1 14 Tf 50 800 Td (").append(pdfText(title)).append(") Tj /F1 10 Tf");
		for (String line : text.split("\n"))
			content.append(" 0 -16 Td (").append(pdfText(line)).append(") Tj");
		content.append(" ET");
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		write(out, "%PDF-1.4\n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", out.size()));
			write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
		}
		int start = out.size();
		write(out, xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
		return out.toByteArray();
	}

	static String pdfText(String s) {
		return s.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
	}

	static void write(ByteArrayOutputStream out, String s) {
		out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
	}
}
