/*
 * Stand-in for the company's back end: the push socket. Framing as PushClient writes and reads it: a
 * leading byte (0 heartbeat, 1 blank, 2 compressed), a 4-byte little-endian length, then the payload:
 * UTF-16 XML <PushMessage><MessageType typename=...><Type t=.. field=..><v>..</v></Type>...,
 * gzip when the connection uses compression (the Connect message and its ConnectConfirmation are plain).
 * Handles Connect, Login, Logout, GetConnectionList(WithUpdates), GetUserList and text messages between
 * connected users; sends heartbeats, ConnectionUpdate to subscribers, SyncProjectDB after a Mosys
 * upload from another device and automatic messages (GetClientStatus...) on request, keeping the devices'
 * replies.
 */
package stubs.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class PushServer {

	static final String NULL = "<null></null>";

	final BackendServer server;
	final ServerSocket socket;
	final List<Connection> connections = new CopyOnWriteArrayList<>();
	int nextConnectionId = 1;

	class Connection {
		final Socket socket;
		final OutputStream out;
		final int id = nextConnectionId++;
		boolean compression, updates;
		String deviceId, login;
		long appId = -1, userId = -1;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			out = socket.getOutputStream();
		}

		synchronized void send(String xml, boolean plain) {
			try {
				byte[] payload = xml.getBytes(StandardCharsets.UTF_16);
				if (compression && !plain)
					payload = BackendServer.gzip(payload);
				int n = payload.length;
				out.write(compression && !plain ? 2 : 1);
				out.write(new byte[] { (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24) });
				out.write(payload);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		synchronized void heartbeat() {
			try {
				out.write(0);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// closing anyway
			}
		}

		String address() {
			return PushServer.address(userId, appId, deviceId, login);
		}
	}

	PushServer(BackendServer server, InetSocketAddress address) throws IOException {
		this.server = server;
		socket = new ServerSocket();
		socket.bind(address);
	}

	void start() {
		daemon(() -> {
			while (!socket.isClosed()) {
				try {
					Connection c = new Connection(socket.accept());
					connections.add(c);
					daemon(() -> serve(c));
				} catch (IOException e) {
					return;
				}
			}
		});
		daemon(() -> {
			while (!socket.isClosed()) {
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e) {
					return;
				}
				for (Connection c : connections)
					c.heartbeat();
			}
		});
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r, "push");
		t.setDaemon(true);
		t.start();
	}

	void stop() {
		try {
			socket.close();
		} catch (IOException e) {
			// closing anyway
		}
		for (Connection c : connections)
			c.close();
	}

	void serve(Connection c) {
		try {
			DataInputStream in = new DataInputStream(c.socket.getInputStream());
			while (true) {
				int lead = in.read();
				if (lead < 0)
					break;
				if (lead == 0) // the client's answer to a heartbeat
					continue;
				byte[] len = new byte[4];
				in.readFully(len);
				byte[] payload = new byte[(len[0] & 0xff) | (len[1] & 0xff) << 8 | (len[2] & 0xff) << 16 | (len[3] & 0xff) << 24];
				in.readFully(payload);
				if (payload.length > 1 && (payload[0] & 0xff) == 0x1f && (payload[1] & 0xff) == 0x8b)
					payload = BackendServer.gunzip(payload);
				handle(c, BackendServer.parse(payload).getDocumentElement());
			}
		} catch (IOException e) {
			// client gone
		}
		connections.remove(c);
		c.close();
		connectionUpdate(c, true);
	}

	void handle(Connection c, Element msg) {
		Element type = (Element) msg.getElementsByTagName("MessageType").item(0);
		String name = type.getAttribute("typename");
		String id = field(type, "_id");
		Element sender = fieldElement(type, "_sender");
		switch (name) {
		case "Connect":
			c.compression = "true".equals(field(type, "_useCompression"));
			c.deviceId = sender == null ? null : BackendServer.text(sender, "deviceid");
			c.appId = sender == null ? -1 : Long.parseLong(BackendServer.text(sender, "appid"));
			c.send(message("ConnectConfirmation", id, "", confirmation("Ok") + type("Int32", "_protocolVersion", "1") + "<Type t=\"ArrayOfByte\" field=\"_encPublicKey\">"
					+ NULL + "</Type>" + type("Boolean", "_useCompression", String.valueOf(c.compression))), true);
			connectionUpdate(c, false);
			break;
		case "Login": {
			String login = field(type, "_login");
			String card = field(type, "_cardId");
			BackendServer.User user = null;
			synchronized (server) {
				for (BackendServer.User u : server.store.users.values())
					if (card != null ? card.equals(u.card) : u.login.equalsIgnoreCase(login) && u.password.equals(field(type, "_password")))
						user = u;
			}
			if (user != null) {
				c.login = user.login;
				c.userId = user.id;
			}
			c.send(message("LoginConfirmation", id, c.address(), confirmation(user != null ? "Ok" : "Failed")
					+ type("String", "_foreignKey", user == null ? null : user.resource) + "<Type t=\"ArrayOfString\" field=\"_foreignKeys\" length=\""
					+ (user == null ? 0 : 1) + "\">" + (user == null ? "" : "<v>" + user.resource + "</v>") + "</Type>"), false);
			connectionUpdate(c, false);
			break;
		}
		case "Logout":
			c.login = null;
			c.userId = -1;
			connectionUpdate(c, false);
			break;
		case "GetConnectionList":
		case "GetConnectionListWithUpdates": {
			c.updates = name.endsWith("WithUpdates");
			StringBuilder list = new StringBuilder();
			for (Connection o : connections)
				list.append("<v>").append(connectionInfo(o, "")).append("</v>");
			c.send(message("GetConnectionListConfirmation", id, c.address(), confirmation("Ok")
					+ "<Type t=\"List\" field=\"_connections\">" + list + "</Type>"), false);
			break;
		}
		case "GetUserList": {
			StringBuilder list = new StringBuilder();
			synchronized (server) {
				for (BackendServer.User u : server.store.users.values())
					list.append("<v><Type t=\"Dravaria.Products.MobIS.Protocol.UserDetails\" field=\"\">").append(type("Int64", "_userId", String.valueOf(u.id)))
							.append(type("String", "_forename", u.forename)).append(type("String", "_surename", u.surename)).append(type("String", "_login", u.login))
							.append(type("String", "_phoneNumber", null)).append(type("String", "_email", null)).append(type("Boolean", "_active", "true"))
							.append("</Type></v>");
			}
			c.send(message("GetUserListConfirmation", id, c.address(), confirmation("Ok") + "<Type t=\"List\" field=\"_users\">" + list + "</Type>"), false);
			break;
		}
		case "Confirmation":
			break;
		case "GetClientStatusConfirmation":
		case "GetMemoryStatusConfirmation":
		case "GetSystemInfoConfirmation":
			// a device's reply to an automatic message
			server.report(name, BackendServer.toXml(msg));
			break;
		default: {
			// a message for other users (TextMessage...): passed on to each connected receiver as it is
			String xml = BackendServer.toXml(msg);
			boolean broadcast = "true".equals(field(type, "_broadcast"));
			List<Element> receivers = receivers(type);
			for (Connection o : connections) {
				if (o == c || o.login == null)
					continue;
				boolean to = broadcast;
				for (Element r : receivers)
					to |= String.valueOf(o.userId).equals(BackendServer.text(r, "userid")) || o.login.equalsIgnoreCase(BackendServer.text(r, "login"));
				if (to)
					o.send(xml, false);
			}
			c.send(message("Confirmation", id, c.address(), confirmation("Ok")), false);
		}
		}
	}

	/** An automatic message (GetClientStatus, GetMemoryStatus, GetSystemInfo...) to each connected device. */
	void ask(String typename) {
		for (Connection o : connections)
			if (o.deviceId != null)
				o.send(message(typename, null, o.address(), ""), false);
	}

	/** After a Mosys upload: the logged-in users on other devices are told to sync. */
	void syncProjectDb(String fromDevice) {
		for (Connection o : connections)
			if (o.login != null && !String.valueOf(o.deviceId).equalsIgnoreCase(fromDevice))
				o.send(message("SyncProjectDB", null, o.address(), type("Enum", "_actionType", "SyncProjectDB")), false);
	}

	void connectionUpdate(Connection c, boolean disconnect) {
		for (Connection o : connections)
			if (o.updates && o != c && o.login != null)
				o.send(message("ConnectionUpdate", null, o.address(), connectionInfo(c, "_connection")
						+ type("Boolean", "_disconnect", String.valueOf(disconnect)) + type("Int32", "_connectionId", String.valueOf(c.id))), false);
	}

	String connectionInfo(Connection c, String field) {
		return "<Type t=\"Dravaria.Products.MobIS.Protocol.ConnectionInfo\" field=\"" + field + "\">" + type("Int64", "_applicationId", String.valueOf(c.appId))
				+ type("String", "_clientType", "AD") + type("Int32", "_connectionId", String.valueOf(c.id)) + type("String", "_deviceId", c.deviceId)
				+ type("String", "_login", c.login) + type("String", "_remoteEndpoint", String.valueOf(c.socket.getRemoteSocketAddress()))
				+ type("Int64", "_userId", String.valueOf(c.userId)) + "</Type>";
	}

	static String confirmation(String result) {
		return type("Enum", "_result", result) + type("String", "_additionalInfo", null) + type("String", "_extendedInfo", null);
	}

	/** A message from the server (its sender has no login and no device) to one receiver address (or none). */
	static String message(String typename, String inReplyTo, String receiver, String fields) {
		return "<PushMessage><MessageType typename=\"" + typename + "\">" + type("Guid", "_id", UUID.randomUUID().toString())
				+ type("Guid", "_inReplyTo", inReplyTo) + type("Boolean", "_broadcast", "false") + type("TimeSpan", "_timeToLive", "01:00:00")
				+ "<Type t=\"List\" field=\"_receivers\">" + (receiver.isEmpty() ? "<empty></empty>" : "<v>" + receiver + "</v>") + "</Type>"
				+ "<Type t=\"Address\" field=\"_sender\"><v><userid>-1</userid><appid>-1</appid><time>" + now() + "</time><confirmed>False</confirmed></v></Type>" + fields + "</MessageType></PushMessage>";
	}

	static String address(long userId, long appId, String deviceId, String login) {
		return "<Type t=\"Address\" field=\"\"><v><userid>" + userId + "</userid><appid>" + appId + "</appid><deviceid>"
				+ BackendServer.esc(deviceId == null ? "00000000-0000-0000-0000-000000000000" : deviceId) + "</deviceid><login>" + BackendServer.esc(login)
				+ "</login><time>" + now() + "</time><confirmed>False</confirmed></v></Type>";
	}

	static String now() {
		return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date());
	}

	static String type(String t, String field, String value) {
		return "<Type t=\"" + t + "\" field=\"" + field + "\">" + (value == null ? NULL : "<v>" + BackendServer.esc(value) + "</v>") + "</Type>";
	}

	static Element fieldElement(Element type, String field) {
		NodeList l = type.getElementsByTagName("Type");
		for (int i = 0; i < l.getLength(); i++)
			if (field.equals(((Element) l.item(i)).getAttribute("field")))
				return (Element) l.item(i);
		return null;
	}

	/** The text of the field's v child, or null for a null or missing field. */
	static String field(Element type, String field) {
		Element f = fieldElement(type, field);
		if (f == null)
			return null;
		NodeList v = f.getElementsByTagName("v");
		return v.getLength() == 0 ? null : v.item(0).getTextContent();
	}

	static List<Element> receivers(Element type) {
		List<Element> l = new ArrayList<>();
		Element f = fieldElement(type, "_receivers");
		if (f != null)
			for (Element t : MosysHandler.children(f, "Type"))
				l.add(t);
		return l;
	}
}
