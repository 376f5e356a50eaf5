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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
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
				if (u == null) {
					result = "NOK";
					error = "Login or password wrong.";
				} else {
					out.append("<data><User>").append(field("UserId", String.valueOf(u.id))).append(field("Login", u.login))
							.append(field("User1", u.resource)).append(field("User2", "")).append(field("Forename", u.forename)).append(field("Surename", u.surename))
							.append(field("ForeignKey", u.resource)).append(field("CacheValidDays", "30"))
							.append(field("PasswordNeverExpires", "True")).append("</User></data>");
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
				if (u == null || newPassword == null || newPassword.isEmpty()) {
					result = "NOK";
					error = "Password not changed.";
				} else {
					u.password = newPassword;
					server.save();
				}
				break;
			}
			case "GetPasswordPolicy":
				out.append("<data><PasswordPolicy>").append(field("PasswordNeverExpires", "True")).append(field("PasswordMinLength", "4"))
						.append(field("PasswordNumberRequired", "False")).append(field("PasswordCapitalRequired", "False"))
						.append(field("PasswordSmallCharRequired", "False")).append("</PasswordPolicy></data>");
				break;
			case "GetDeviceCommands":
				out.append("<DeviceCommands>").append(commands(BackendServer.text(req, "DeviceID"))).append("</DeviceCommands>");
				break;
			case "GetPersonalUpdateInfo":
			case "GetUpdateInfo": {
				// no newer release: the wanted release is the one the device has
				String current = BackendServer.text(req, "CurrentRelease");
				out.append(field("CurrentRelease", current)).append(field("WantedRelease", current));
				break;
			}
			case "GetReleaseFile":
				result = "NOK";
				error = "No release file.";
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
		String header = "<header>" + field("ResponseType", result) + field("ResponseDetail", "None")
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
			BackendServer.Row r = new BackendServer.Row();
			String[] parts = c.getTextContent().split(";");
			for (int i = 0; i < parts.length && i < names.length; i++)
				r.values.put(names[i], parts[i]);
			r.values.put("oid", UUID.randomUUID().toString());
			r.values.put("login", BackendServer.text(req, "Login"));
			r.values.put("device", BackendServer.text(req, "DeviceID"));
			r.version = ++server.store.version;
			server.store.tables.computeIfAbsent("GpsData", k -> new LinkedHashMap<>()).put(r.values.get("oid"), r);
		}
		server.save();
	}

	/** The user whose card the request carries (card login), or whose Login and Password match. */
	BackendServer.User check(Element req) {
		String card = BackendServer.text(req, "CardId");
		for (BackendServer.User u : server.store.users.values())
			if (card != null ? card.equals(u.card) : u.login.equalsIgnoreCase(BackendServer.text(req, "Login")))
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

	static String date(TimeZone zone) {
		SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		f.setTimeZone(zone);
		return f.format(new Date());
	}

	static String field(String tag, String value) {
		return "<" + tag + ">" + BackendServer.esc(value) + "</" + tag + ">";
	}
}
