/*
 * Stand-in for the company's back end: the aMobis web service. POST of gzip XML as RequestWriter
 * writes it (root "request", header{RequestType, Culture, ClientType}, then one element per field);
 * the reply is gzip of UTF-16 XML as kXMLResponseReader reads it (root children header{ResponseType,
 * ResponseDetail, ErrorType, ErrorMessage}, then the fields of the operation).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.w3c.dom.Element;

class MobisHandler {

	final BackendServer server;

	MobisHandler(BackendServer server) {
		this.server = server;
	}

	void handle(HttpExchange ex) throws IOException {
		Element req = BackendServer.parse(BackendServer.gunzip(BackendServer.body(ex))).getDocumentElement();
		String type = BackendServer.text(req, "RequestType");
		StringBuilder out = new StringBuilder();
		String result = "OK";
		String detail = "None";
		String error = null;
		BackendServer.Store st = server.store;
		synchronized (server) {
			switch (type == null ? "" : type) {
			case "GetUtcTime":
				out.append(field("UTCDateTime", date(TimeZone.getTimeZone("UTC"))));
				break;
			case "GetLocalTime":
				out.append(field("LocalDateTime", date(TimeZone.getDefault())));
				break;
			case "DeviceLogon": {
				String device = BackendServer.text(req, "DeviceID");
				Long id = st.devices.get(device);
				if (id == null) {
					id = st.nextId++;
					st.devices.put(device, id);
					server.save();
				}
				out.append(field("MobISDeviceID", String.valueOf(id))).append(field("FriendlyDeviceName", "Device " + id));
				server.report(type, BackendServer.toXml(req));
				break;
			}
			case "UserLoginMobile":
			case "UserLoginCard": {
				BackendServer.User u = check(req);
				if (u != null) {
					// GetPasswordPolicy names only the device
					st.deviceUsers.put(BackendServer.text(req, "DeviceID"), u.login.toLowerCase());
					server.save();
				}
				if (u == null) {
					result = "NOK";
					error = "Login or password wrong.";
				} else if (u.expired()) {
					result = "NOK";
					detail = "PasswordExpired";
					error = "Password expired.";
				} else {
					out.append("<data><User>").append(field("UserId", String.valueOf(u.id))).append(field("Login", u.login))
							.append(field("User1", u.resource)).append(field("User2", "")).append(field("Forename", u.forename)).append(field("Surename", u.surename))
							.append(field("ForeignKey", u.resource)).append(field("CacheValidDays", String.valueOf(u.cacheValidDays))).append(field("LastUpdate", invariant(new Date())))
							.append(policy(u)).append("</User></data>");
					out.append(tokens(u, BackendServer.text(req, "DeviceID")));
				}
				break;
			}
			case "RefreshToken": {
				String login = st.tokens.remove(BackendServer.text(req, "RefreshToken"));
				if (login == null) {
					result = "NOK";
					error = "Unknown refresh token.";
				} else {
					out.append(tokens(st.users.get(login), BackendServer.text(req, "DeviceID")));
					server.report(type, BackendServer.toXml(req));
				}
				break;
			}
			case "UserChangePassword": {
				BackendServer.User u = check(req);
				String newPassword = BackendServer.text(req, "NewPassword");
				String breach = u == null || newPassword == null ? null : u.policyBreach(newPassword);
				if (u == null || newPassword == null || newPassword.isEmpty()) {
					result = "NOK";
					error = "Password not changed.";
				} else if (breach != null) {
					result = "NOK";
					error = breach;
				} else {
					u.password = newPassword;
					u.changed = new Date();
					server.save();
				}
				break;
			}
			case "GetPasswordPolicy": {
				// the policy of the user who last tried to log in on the device
				BackendServer.User u = st.users.get(String.valueOf(st.deviceUsers.get(BackendServer.text(req, "DeviceID"))));
				if (u == null) {
					result = "NOK";
					error = "No user has logged in on the device.";
				} else
					out.append("<data><PasswordPolicy>").append(policy(u)).append("</PasswordPolicy></data>");
				break;
			}
			case "GetDeviceCommands":
				out.append("<DeviceCommands>").append(commands(BackendServer.text(req, "DeviceID"))).append("</DeviceCommands>");
				break;
			case "GetPersonalUpdateInfo":
			case "GetUpdateInfo": {
				// the seeded release is the wanted one; without one, the release the device has
				String current = BackendServer.text(req, "CurrentRelease");
				Map<String, String> rel = st.release;
				out.append(field("CurrentRelease", current)).append(field("WantedRelease", rel.isEmpty() ? current : rel.get("id")));
				if (!rel.isEmpty()) {
					byte[] apk = releaseFile();
					out.append("<WantedReleaseInfo><ReleaseInfo>").append(field("ApplicationID", rel.get("application"))).append(field("ReleaseID", rel.get("id")))
							.append("<FileInfos><FileInfo>").append(field("Id", "1")).append(field("ReleaseId", rel.get("id"))).append(field("FilePath", rel.get("file")))
							.append(field("SizeByte", String.valueOf(apk.length))).append(field("PackageName", rel.get("package")))
							.append(field("Version", rel.get("version"))).append(field("Md5Hash", md5(apk))).append("</FileInfo></FileInfos></ReleaseInfo></WantedReleaseInfo>")
							.append("<data><ReleaseInfo>").append(field("Version", rel.get("name"))).append("</ReleaseInfo></data>");
				}
				break;
			}
			case "GetReleaseFile":
				// the file of the seeded release is ready at <Components>/<md5>.bin
				if (!String.valueOf(st.release.get("id")).equals(BackendServer.text(req, "ReleaseID")) || !"1".equals(BackendServer.text(req, "FileID"))) {
					result = "NOK";
					error = "No release file.";
				}
				break;
			case "UserLogoffMobile": {
				// the tokens given to the device are no longer valid
				String device = BackendServer.text(req, "DeviceID");
				st.tokens.keySet().removeIf(t -> device.equals(st.tokenDevices.get(t)));
				st.tokenDevices.values().removeIf(device::equals);
				server.save();
				break;
			}
			case "DeviceCommandsConfirmation":
				for (Element r : MosysHandler.children((Element) req.getElementsByTagName("CommandResults").item(0), "CommandResult"))
					st.commandResults.put(BackendServer.text(r, "Id"), BackendServer.text(r, "Success") + ": " + BackendServer.text(r, "Message"));
				server.report(type, BackendServer.toXml(req));
				break;
			case "StatusInformation":
			case "FileStats":
			case "DeviceSubmitApplicationLogXML":
				server.report(type, BackendServer.toXml(req));
				break;
			case "ConfirmInstallation":
				break;
			case "GpsData":
				positions(req);
				break;
			default:
				result = "Error";
				error = "Unknown request type " + type;
			}
		}
		String header = "<header>" + field("ResponseType", result) + field("ResponseDetail", detail)
				+ (result.equals("Error") ? field("ErrorType", "InvalidRequestType") : "")
				+ (error != null ? field("ErrorMessage", error) : "") + "</header>";
		byte[] xml = ("<response>" + header + out + "</response>").getBytes(StandardCharsets.UTF_16);
		BackendServer.reply(ex, 200, "application/mobis-gzip", BackendServer.gzip(xml));
	}

	/**
	 * Keeps each received position ("time;latitude;longitude;altitude;speed;accuracy;vertical
	 * accuracy", as GpsDB writes them) as a row of the table GpsData, not served to the devices.
	 */
	void positions(Element req) {
		String[] names = { "time", "latitude", "longitude", "altitude", "speed", "accuracy", "vertical_accuracy" };
		for (Element c : MosysHandler.children(req, "Coordinate")) {
			Map<String, String> values = new LinkedHashMap<>();
			String[] parts = c.getTextContent().split(";");
			for (int i = 0; i < parts.length && i < names.length; i++)
				values.put(names[i], parts[i]);
			values.put("oid", UUID.randomUUID().toString());
			values.put("login", BackendServer.text(req, "Login"));
			values.put("device", BackendServer.text(req, "DeviceID"));
			server.add("GpsData", values);
		}
		server.save();
	}

	/** GET <Components>/<md5>.bin: the seeded release's file, gzipped, under its md5. */
	void component(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/mobis/components/".length());
		byte[] apk = server.store.release.isEmpty() ? null : releaseFile();
		if (apk == null || !name.equalsIgnoreCase(md5(apk) + ".bin")) {
			BackendServer.reply(ex, 404, "text/plain", new byte[0]);
			return;
		}
		BackendServer.reply(ex, 200, "application/octet-stream", BackendServer.gzip(apk));
	}

	byte[] releaseFile() throws IOException {
		return Files.readAllBytes(new File(server.seedDir, server.store.release.get("file")).toPath());
	}

	/** The md5 of the data as the client writes it: a GUID whose first three groups are byte-reversed. */
	static String md5(byte[] data) {
		byte[] b;
		try {
			b = MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		StringBuilder sb = new StringBuilder();
		for (int k : new int[] { 3, 2, 1, 0, -1, 5, 4, -1, 7, 6, -1, 8, 9, -1, 10, 11, 12, 13, 14, 15 })
			sb.append(k < 0 ? "-" : String.format("%02x", b[k] & 0xff));
		return sb.toString();
	}

	/** The user whose card the request carries (card login), or whose Login and Password match. */
	BackendServer.User check(Element req) {
		String card = BackendServer.text(req, "CardId");
		for (BackendServer.User u : server.store.users.values())
			if (card != null ? card.equalsIgnoreCase(u.card) : u.login.equalsIgnoreCase(BackendServer.text(req, "Login")))
				return card != null || u.password.equals(BackendServer.text(req, "Password")) ? u : null;
		return null;
	}

	/**
	 * The commands an administrator queued for the device in dataDir/DeviceCommands.xml that it has not
	 * confirmed yet: each a DeviceCommand element {Id, Type, Params{Param*}}, with a device attribute
	 * (the device guid) for one device or none for every device.
	 */
	String commands(String device) throws IOException {
		File file = new File(server.dataDir, "DeviceCommands.xml");
		StringBuilder out = new StringBuilder();
		if (file.exists())
			for (Element c : MosysHandler.children(BackendServer.parse(Files.readAllBytes(file.toPath())).getDocumentElement(), "DeviceCommand"))
				if ((c.getAttribute("device").isEmpty() || c.getAttribute("device").equalsIgnoreCase(device))
						&& !server.store.commandResults.containsKey(BackendServer.text(c, "Id")))
					out.append(BackendServer.toXml(c));
		return out.toString();
	}

	String tokens(BackendServer.User u, String device) {
		String token = UUID.randomUUID().toString();
		String refresh = UUID.randomUUID().toString();
		server.store.tokens.put(token, u.login.toLowerCase());
		server.store.tokens.put(refresh, u.login.toLowerCase());
		server.store.tokenDevices.put(token, device);
		server.store.tokenDevices.put(refresh, device);
		server.save();
		return field("Token", token) + field("RefreshToken", refresh) + field("TokenExpiresInSeconds", "3600");
	}

	/** The user's password policy under the names the client reads (UserData, PasswordInfo). */
	static String policy(BackendServer.User u) {
		return field("PasswordValidDays", String.valueOf(u.validDays)) + (u.changed == null ? "" : field("PasswordChangedDate", invariant(u.changed)))
				+ field("PasswordNeverExpires", String.valueOf(u.neverExpires)) + field("PasswordMinLength", String.valueOf(u.minLength))
				+ field("PasswordNumberRequired", String.valueOf(u.numberRequired)) + field("PasswordCapitalRequired", String.valueOf(u.capitalRequired))
				+ field("PasswordSmallCharRequired", String.valueOf(u.smallRequired));
	}

	/** A date as the client reads LastUpdate and PasswordChangedDate (invariant culture, local time). */
	static String invariant(Date d) {
		return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).format(d);
	}

	static String date(TimeZone zone) {
		SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		f.setTimeZone(zone);
		return f.format(new Date());
	}

	static String field(String tag, String value) {
		return "<" + tag + ">" + BackendServer.esc(value) + "</" + tag + ">";
	}
}
