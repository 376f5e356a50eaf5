/*
 * Stand-in for the company's back end (which can't be had): a small working server on loopback that
 * serves the config file, the aMobis web service, the Moment client service, the Mosys sync and the
 * push socket in the formats the client's own code writes and reads. Plain JDK only.
 *
 * Start: java stubs.server.BackendServer [port] [dataDir] [seedDir]
 *   port     HTTPS port (config download; the client builds https://DOMAIN/config/...); plain HTTP
 *            listens on port+1 and the push socket on port+2. The served MobisConfig.xml points every
 *            service at http://127.0.0.1:port+1 and the push socket at 127.0.0.1:port+2, but the Moment
 *            client service at https://DOMAIN/moment: the app shows its domain as the server's and
 *            offers it again in the config picker.
 *   dataDir  where the server keeps what the app sends (store.ser) and its self-signed key
 *            (server.p12, made with the JDK's keytool on first start); an administrator queues device
 *            commands in DeviceCommands.xml there (see MobisHandler.commands).
 *   seedDir  seed.xml and schema.txt (default stubs/server/resources).
 * The domain to enter in the config picker is 127.0.0.1:port. A client JVM trusts the key after
 * BackendServer.trustServerKey(dataDir), or with -Djavax.net.ssl.trustStore=dataDir/server.p12
 * -Djavax.net.ssl.trustStorePassword=changeit.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BackendServer {

	static final String KEY_PASSWORD = "changeit";

	/** Everything the server holds; written to dataDir/store.ser after each change. */
	static class Store implements Serializable {
		private static final long serialVersionUID = 1L;
		Map<String, User> users = new LinkedHashMap<>();
		Map<String, String> tokens = new HashMap<>();              // token or refresh token -> login
		Map<String, String> tokenDevices = new HashMap<>();        // token or refresh token -> device guid it was given to
		Map<String, Long> devices = new HashMap<>();               // device guid -> MobIS device id
		Map<String, List<String>> reports = new HashMap<>();       // request or push reply type -> what the devices sent, as received
		Map<String, String> commandResults = new HashMap<>();      // queued device command id -> the device's confirmation
		Map<String, Map<String, Row>> tables = new LinkedHashMap<>(); // Mosys table -> row guid -> row
		Map<Long, Long> syncedVersion = new HashMap<>();           // Mosys client uid -> last version it has
		Map<Long, Long> pendingVersion = new HashMap<>();          // Mosys client uid -> version sent by sync.aspx
		Map<Long, String> clientUsers = new HashMap<>();           // Mosys client uid -> user name it syncs for
		Map<String, String> stateModels = new LinkedHashMap<>();   // oid -> model xml
		Map<String, String> formDescriptions = new LinkedHashMap<>(); // oid -> form xml
		String settings = "";
		Map<String, String> release = new HashMap<>();             // the newest release of the app (seed attributes)
		List<Map<String, String>> announcements = new ArrayList<>(); // news and onboarding pages (seed attributes)
		List<Map<String, String>> cultureStrings = new ArrayList<>(); // the company's texts: culture, name (the app's string name), text
		Map<String, String> deviceUsers = new HashMap<>();         // device guid -> login of the last login attempt on it
		long version;
		long nextId = 1;
	}

	static class User implements Serializable {
		private static final long serialVersionUID = 1L;
		long id;
		String login, password, card, forename, surename, resource;
		// the days the device's cached data stays valid for an offline login
		int cacheValidDays;
		// the password policy: valid days (0: no limit), date of the last change, never expires, the rules of a new password
		int validDays, minLength;
		Date changed;
		boolean neverExpires, numberRequired, capitalRequired, smallRequired;

		/** The password is older than its valid days: the login is refused until it is changed. */
		boolean expired() {
			return !neverExpires && validDays > 0 && changed != null && changed.getTime() + validDays * 86400000L < System.currentTimeMillis();
		}

		/** What the new password lacks under the policy, as the refusal says it; null when it keeps the policy. */
		String policyBreach(String newPassword) {
			List<String> lacks = new ArrayList<>();
			if (newPassword.length() < minLength)
				lacks.add("at least " + minLength + " characters");
			if (numberRequired && !newPassword.matches(".*[0-9].*"))
				lacks.add("a number");
			if (capitalRequired && !newPassword.matches(".*[A-Z].*"))
				lacks.add("a capital letter");
			if (smallRequired && !newPassword.matches(".*[a-z].*"))
				lacks.add("a small letter");
			return lacks.isEmpty() ? null : "The new password needs " + String.join(", ", lacks) + ".";
		}
	}

	/** One Mosys row: values by column name in the client's text form; deleted rows stay as tombstones. */
	static class Row implements Serializable {
		private static final long serialVersionUID = 1L;
		Map<String, String> values = new HashMap<>();
		long version;
		long fromClient;
		boolean deleted;
	}

	final File dataDir;
	final File seedDir;
	Store store;
	HttpsServer https;
	HttpServer http;
	PushServer push;
	int port;

	public BackendServer(File dataDir, File seedDir) {
		this.dataDir = dataDir;
		this.seedDir = seedDir;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
		File data = new File(args.length > 1 ? args[1] : "target/backend-data");
		File seed = new File(args.length > 2 ? args[2] : "stubs/server/resources");
		BackendServer server = new BackendServer(data, seed);
		server.start(port);
		System.out.println("Back end stand-in: config domain 127.0.0.1:" + server.port + ", services http://127.0.0.1:" + (server.port + 1) + " (Moment https://127.0.0.1:" + server.port + "/moment)"
				+ ", push 127.0.0.1:" + (server.port + 2) + ", data " + data.getAbsolutePath());
	}

	/** Port 0 picks a free one (three in a row). */
	public synchronized void start(int wantedPort) throws Exception {
		dataDir.mkdirs();
		load();
		InetAddress lo = InetAddress.getLoopbackAddress();
		for (int attempt = 0; ; attempt++) {
			port = wantedPort != 0 ? wantedPort : 20000 + (int) (Math.random() * 30000);
			try {
				https = HttpsServer.create(new InetSocketAddress(lo, port), 0);
				http = HttpServer.create(new InetSocketAddress(lo, port + 1), 0);
				push = new PushServer(this, new InetSocketAddress(lo, port + 2));
				break;
			} catch (IOException e) {
				if (https != null) https.stop(0);
				if (http != null) http.stop(0);
				if (wantedPort != 0 || attempt > 20) throw e;
			}
		}
		https.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
		MobisHandler mobis = new MobisHandler(this);
		MosysHandler mosys = new MosysHandler(this);
		MomentHandler moment = new MomentHandler(this);
		WfsHandler wfs = new WfsHandler(this);
		for (HttpServer s : new HttpServer[] { https, http }) {
			s.createContext("/config/", this::config);
			s.createContext("/mobis", mobis::handle);
			s.createContext("/mobis/components/", mobis::component);
			s.createContext("/mosys/", mosys::handle);
			s.createContext("/moment", moment::handle);
			s.createContext("/wfs", wfs::handle);
			s.start();
		}
		push.start();
	}

	/** Not under the server's lock: stop waits for a request in flight, which needs that lock to finish. */
	public void stop() {
		https.stop(0);
		http.stop(0);
		push.stop();
	}

	public int getPort() {
		return port;
	}

	/** The domain to enter in the config picker. */
	public String getDomain() {
		return "127.0.0.1:" + port;
	}

	public String getServiceUrl() {
		return "http://127.0.0.1:" + (port + 1);
	}

	/** The stored rows of the table, deleted ones left out. */
	public synchronized List<Map<String, String>> rows(String table) {
		List<Map<String, String>> l = new ArrayList<>();
		for (Row r : store.tables.getOrDefault(table, new HashMap<>()).values())
			if (!r.deleted)
				l.add(new HashMap<>(r.values));
		return l;
	}

	/** Where the server keeps its data; an administrator queues device commands in DeviceCommands.xml there. */
	public File getDataDir() {
		return dataDir;
	}

	/** The stored Mosys row of the table whose oid column holds oid (any case), or null. */
	public synchronized Map<String, String> row(String table, String oid) {
		for (Row r : store.tables.getOrDefault(table, new HashMap<>()).values())
			if (!r.deleted && oid.equalsIgnoreCase(r.values.get("oid")))
				return new HashMap<>(r.values);
		return null;
	}

	/** Whether a device logged on (DeviceLogon) with this guid. */
	public synchronized boolean hasDevice(String deviceGuid) {
		return store.devices.containsKey(deviceGuid);
	}

	/**
	 * What the devices sent of one type, as received: an aMobis request (DeviceLogon, StatusInformation,
	 * FileStats, DeviceCommandsConfirmation, DeviceSubmitApplicationLogXML, RefreshToken) or a push reply
	 * to an automatic message (GetClientStatusConfirmation...).
	 */
	public synchronized List<String> reports(String type) {
		return new ArrayList<>(store.reports.getOrDefault(type, new ArrayList<>()));
	}

	/** Stores a new row of the table under a new row guid; it goes to the devices that sync the table. */
	synchronized void add(String table, Map<String, String> values) {
		Row r = new Row();
		r.values.putAll(values);
		r.values.put("__mosys_row_guid", UUID.randomUUID().toString());
		r.version = ++store.version;
		store.tables.computeIfAbsent(table, k -> new LinkedHashMap<>()).put(r.values.get("__mosys_row_guid"), r);
	}

	/**
	 * Sets a culture string (a company text that replaces the app's string of that name) as an
	 * administrator does; the devices get it with their next culture strings request.
	 */
	public synchronized void setCultureString(String culture, String name, String text) {
		store.cultureStrings.removeIf(s -> s.get("culture").equals(culture) && s.get("name").equals(name));
		store.cultureStrings.add(new HashMap<>(Map.of("culture", culture, "name", name, "text", text)));
		save();
	}

	/**
	 * Puts a state model (its StateModel element) under its ObjectId as an administrator does; devices
	 * that do not hold that model get it with their next state models request.
	 */
	public synchronized void setStateModel(String oid, String xml) {
		store.stateModels.put(oid, xml);
		save();
	}

	/**
	 * Books a state of the user's working time model as an administrator does: the user's open states end now and
	 * the new one begins after them, open, with no team leader; the devices get them with their next sync. Its oid.
	 */
	public synchronized String bookState(String user, String stateDescription) {
		MomentHandler moment = new MomentHandler(this);
		String now = MomentHandler.clientText(new Date()), previous = null;
		for (Row r : moment.rows("State"))
			if (user.equalsIgnoreCase(r.values.get("u_oid")) && r.values.get("endTime") == null) {
				r.values.put("endTime", now);
				moment.changed(r);
				previous = r.values.get("oid");
			}
		String oid = UUID.randomUUID().toString();
		Map<String, String> state = new HashMap<>(Map.of("oid", oid, "sd_oid", stateDescription, "sd_model_version", "1", "sm_oid", "1", "u_oid", user, "beginTime", now, "deleted", "false"));
		if (previous != null)
			state.put("previousState", previous);
		moment.insert("State", state);
		return oid;
	}

	synchronized void report(String type, String xml) {
		store.reports.computeIfAbsent(type, k -> new ArrayList<>()).add(xml);
		save();
	}

	/** Sends an automatic push message (GetClientStatus, GetMemoryStatus, GetSystemInfo...) to every connected device. */
	public void askDevices(String automaticMessage) {
		push.ask(automaticMessage);
	}

	// ---------------- config ----------------

	void config(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/config/".length());
		if (!name.equals("MobisConfig.xml") && !name.equals("MobisConfigTest.xml")) {
			reply(ex, 404, "text/plain", new byte[0]);
			return;
		}
		reply(ex, 200, "text/xml; charset=utf-8", mobisConfig().getBytes(StandardCharsets.UTF_8));
	}

	/** Read by Controller.config(): every service points at this server. */
	String mobisConfig() {
		String base = getServiceUrl();
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<MobisConfig>\n"
				+ "  <Application><ID>1</ID><SyncAtLogin>true</SyncAtLogin><SyncAtLogout>false</SyncAtLogout>"
				+ "<Log><Filename>MobisLog.db</Filename><SizeLimitKilobyte>50</SizeLimitKilobyte><UploadTriggerPercent>20</UploadTriggerPercent>"
				+ "<MinimalSyncIntervalSeconds>900</MinimalSyncIntervalSeconds><LogLevel>Warn</LogLevel><LogLevelInternal>Warn</LogLevelInternal></Log><UpdateCheck><Activated>true</Activated></UpdateCheck></Application>\n"
				+ "  <WebService><Url>" + base + "/mobis</Url><Components>" + base + "/mobis/components</Components></WebService>\n"
				+ "  <SyncObjects><SyncObject><SyncObjectName>MosysController</SyncObjectName><SyncObjectType>MOSYS</SyncObjectType>"
				+ "<InternetUrl>" + base + "/mosys</InternetUrl><Publication>Moment</Publication>"
				+ "<DatabaseFilename>Moment_{user}.db</DatabaseFilename><DbGuidAsString>false</DbGuidAsString>"
				+ "<SyncAtLogin>true</SyncAtLogin><SyncInterval>15</SyncInterval></SyncObject>"
				+ "<SyncObject><SyncObjectName>MobisContacts</SyncObjectName><SyncObjectType>CONTACTS</SyncObjectType>"
				+ "<InternetUrl>" + base + "/mosys</InternetUrl><Publication>MobisContacts</Publication>"
				+ "<DatabaseFilename>Contacts_{user}.db</DatabaseFilename><SyncAtLogin>true</SyncAtLogin><SyncInterval>15</SyncInterval></SyncObject>"
				+ "<SyncObject><SyncObjectName>GpsController</SyncObjectName><SyncObjectType>GPS</SyncObjectType>"
				+ "<TrackingInterval>10</TrackingInterval><Distance>0</Distance><OffLineTrack>false</OffLineTrack>"
				+ "<SyncAtLogin>false</SyncAtLogin><SyncInterval>1</SyncInterval></SyncObject></SyncObjects>\n"
				+ "  <PushService><Server><HostName>127.0.0.1</HostName><Port>" + (port + 2) + "</Port></Server>"
				+ "<UseCompression>True</UseCompression><UseEncryption>False</UseEncryption><AutoLogin>True</AutoLogin></PushService>\n"
				+ "  <Device><StatusInformation><Activated>true</Activated><SendCellInfo>false</SendCellInfo><Period>15</Period></StatusInformation>"
				+ "<FileStatistics><Activated>true</Activated><Period>360</Period></FileStatistics></Device>\n"
				+ "  <Properties><Property key=\"MomentClientService\">https://" + getDomain() + "/moment</Property>"
				+ "<Property key=\"MandatoryName\">Stand-in</Property></Properties>\n"
				+ "</MobisConfig>\n";
	}

	// ---------------- key and trust ----------------

	File keyFile() {
		return new File(dataDir, "server.p12");
	}

	SSLContext serverContext() throws Exception {
		if (!keyFile().exists()) {
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
					"-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
					"-keystore", keyFile().getPath(), "-storetype", "PKCS12", "-storepass", KEY_PASSWORD, "-keypass", KEY_PASSWORD)
					.redirectErrorStream(true).start();
			p.getInputStream().readAllBytes();
			if (p.waitFor() != 0)
				throw new IOException("keytool failed");
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(loadKeyStore(keyFile()), KEY_PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	static KeyStore loadKeyStore(File file) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, KEY_PASSWORD.toCharArray());
		}
		return ks;
	}

	/** Makes this JVM (the client's, in tests) trust the server's self-signed key. */
	public static void trustServerKey(File dataDir) throws Exception {
		File key = new File(dataDir, "server.p12");
		System.setProperty("javax.net.ssl.trustStore", key.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", KEY_PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(loadKeyStore(key));
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		SSLContext.setDefault(ctx);
		HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
	}

	// ---------------- store ----------------

	void load() throws Exception {
		File f = new File(dataDir, "store.ser");
		if (f.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
				store = (Store) in.readObject();
			}
			return;
		}
		store = new Store();
		seed(new File(seedDir, "seed.xml"));
		save();
	}

	synchronized void save() {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dataDir, "store.ser")))) {
			out.writeObject(store);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	void seed(File file) throws Exception {
		Document doc = parse(Files.readAllBytes(file.toPath()));
		NodeList nodes = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (!(nodes.item(i) instanceof Element))
				continue;
			Element e = (Element) nodes.item(i);
			switch (e.getTagName()) {
			case "user":
				User u = new User();
				u.id = Long.parseLong(e.getAttribute("id"));
				u.login = e.getAttribute("login");
				u.password = e.getAttribute("password");
				u.card = e.getAttribute("card");
				u.forename = e.getAttribute("forename");
				u.surename = e.getAttribute("surename");
				u.resource = e.getAttribute("resource");
				u.cacheValidDays = e.hasAttribute("cache-valid-days") ? Integer.parseInt(e.getAttribute("cache-valid-days")) : 0;
				u.validDays = e.hasAttribute("password-valid-days") ? Integer.parseInt(e.getAttribute("password-valid-days")) : 0;
				// the day of the last change counts from the seed's loading (the server's first start)
				u.changed = e.hasAttribute("password-changed") ? new Date(System.currentTimeMillis() + Long.parseLong(e.getAttribute("password-changed")) * 86400000L) : null;
				u.neverExpires = Boolean.parseBoolean(e.getAttribute("password-never-expires"));
				u.minLength = e.hasAttribute("password-min-length") ? Integer.parseInt(e.getAttribute("password-min-length")) : 4;
				u.numberRequired = Boolean.parseBoolean(e.getAttribute("password-number-required"));
				u.capitalRequired = Boolean.parseBoolean(e.getAttribute("password-capital-required"));
				u.smallRequired = Boolean.parseBoolean(e.getAttribute("password-small-required"));
				store.users.put(u.login.toLowerCase(), u);
				break;
			case "row":
				Row r = new Row();
				for (int a = 0; a < e.getAttributes().getLength(); a++) {
					String n = e.getAttributes().item(a).getNodeName();
					if (!n.equals("table"))
						r.values.put(n, e.getAttributes().item(a).getNodeValue());
				}
				String table = e.getAttribute("table");
				String guid = UUID.nameUUIDFromBytes((table + r.values.getOrDefault("oid", r.values.getOrDefault("Oid", r.values.get("id")))).getBytes(StandardCharsets.UTF_8)).toString();
				r.values.put("__mosys_row_guid", guid);
				r.version = ++store.version;
				store.tables.computeIfAbsent(table, k -> new LinkedHashMap<>()).put(guid, r);
				break;
			case "statemodel":
				store.stateModels.put(e.getAttribute("ObjectId"), innerXml(e));
				break;
			case "formdescription":
				store.formDescriptions.put(e.getAttribute("ObjectId"), innerXml(e));
				break;
			case "settings":
				store.settings = innerXml(e);
				break;
			case "release":
				for (int a = 0; a < e.getAttributes().getLength(); a++)
					store.release.put(e.getAttributes().item(a).getNodeName(), e.getAttributes().item(a).getNodeValue());
				break;
			case "announcement":
				Map<String, String> page = new HashMap<>();
				for (int a = 0; a < e.getAttributes().getLength(); a++)
					page.put(e.getAttributes().item(a).getNodeName(), e.getAttributes().item(a).getNodeValue());
				store.announcements.add(page);
				break;
			case "culturestring":
				store.cultureStrings.add(new HashMap<>(Map.of("culture", e.getAttribute("culture"), "name", e.getAttribute("name"), "text", e.getAttribute("text"))));
				break;
			}
		}
	}

	User userByResource(String resource) {
		for (User u : store.users.values())
			if (u.resource.equalsIgnoreCase(resource))
				return u;
		return null;
	}

	// ---------------- helpers ----------------

	static Document parse(byte[] xml) throws IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	static String innerXml(Element e) {
		StringBuilder sb = new StringBuilder();
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
			if (nodes.item(i) instanceof Element)
				sb.append(toXml((Element) nodes.item(i)));
		return sb.toString();
	}

	static String toXml(Element e) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(e), new StreamResult(w));
			return w.toString();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/** Text of the first element named tag below e, or null. */
	static String text(Element e, String tag) {
		NodeList l = e.getElementsByTagName(tag);
		return l.getLength() == 0 ? null : l.item(0).getTextContent();
	}

	static String esc(String s) {
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static byte[] body(HttpExchange ex) throws IOException {
		return ex.getRequestBody().readAllBytes();
	}

	static byte[] gunzip(byte[] data) throws IOException {
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
			return in.readAllBytes();
		}
	}

	static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream z = new GZIPOutputStream(out)) {
			z.write(data);
		}
		return out.toByteArray();
	}

	/** Query string and, for a form POST, the form fields (the client does not URL-encode its values). */
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		String q = ex.getRequestURI().getRawQuery();
		String form = "POST".equals(ex.getRequestMethod()) ? new String(body(ex), StandardCharsets.UTF_8) : "";
		for (String s : ((q == null ? "" : q) + "&" + form.replace("+", "%20")).split("&")) {
			int i = s.indexOf('=');
			if (i > 0)
				p.put(s.substring(0, i), decode(s.substring(i + 1)));
		}
		return p;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static void reply(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(data);
			}
		}
		ex.close();
	}
}
