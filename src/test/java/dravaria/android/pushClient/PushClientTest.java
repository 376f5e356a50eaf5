package dravaria.android.pushClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.pushClient.protokol.TextMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PushClientTest {

	private ServiceController<Controller> service;

	@After
	public void stopController() {
		if (service != null)
			service.destroy();
	}

	// A frame is the 4 byte little-endian length and the payload.
	private static byte[] readFrame(DataInputStream in) throws Exception {
		byte[] length = new byte[4];
		in.readFully(length);
		byte[] payload = new byte[(length[0] & 0xff) | (length[1] & 0xff) << 8 | (length[2] & 0xff) << 16 | (length[3] & 0xff) << 24];
		in.readFully(payload);
		return payload;
	}

	private static void writeFrame(OutputStream out, byte type, byte[] payload) throws Exception {
		int n = payload.length;
		out.write(new byte[] {type, (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
		out.write(payload);
		out.flush();
	}

	private static byte[] gunzip(byte[] data) throws Exception {
		return new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
	}

	@Test
	public void framesMessagesWithTypeByteLengthAndGzip() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			server.setSoTimeout(20000);
			File config = File.createTempFile("MobisConfig", ".xml");
			Files.write(config.toPath(), ("<MobisConfig><Application><ID>7</ID></Application>"
					+ "<WebService><Url>http://127.0.0.1:9/ws</Url></WebService>"
					+ "<PushService><Server><HostName>127.0.0.1</HostName><Port>" + server.getLocalPort() + "</Port></Server>"
					+ "<ListeningInterval>10</ListeningInterval><UseCompression>True</UseCompression></PushService></MobisConfig>").getBytes(StandardCharsets.UTF_8));
			Controller.ConfigurationFilePath = config.getPath();
			service = Robolectric.buildService(Controller.class).create().startCommand(0, 1);

			try (Socket socket = server.accept()) {
				socket.setSoTimeout(20000);
				DataInputStream in = new DataInputStream(socket.getInputStream());
				OutputStream out = socket.getOutputStream();

				// The connect message announces compression but goes out as plain UTF-16 XML.
				assertEquals(PushClient.Compressed, in.read());
				String connect = new String(readFrame(in), StandardCharsets.UTF_16);
				assertTrue(connect, connect.contains("typename=\"Connect\""));

				// While connecting, the reply is read uncompressed.
				String confirmation = "<PushMessage><MessageType typename=\"ConnectConfirmation\">"
						+ "<Type t=\"Guid\" field=\"_id\"><v>c0ffee00-0000-0000-0000-000000000001</v></Type>"
						+ "<Type t=\"Guid\" field=\"_inReplyTo\"><null/></Type>"
						+ "<Type t=\"Boolean\" field=\"_broadcast\"><v>false</v></Type>"
						+ "<Type t=\"List\" field=\"_receivers\"><empty/></Type>"
						+ "<Type t=\"Address\" field=\"_sender\"><null/></Type>"
						+ "<Type t=\"Enum\" field=\"_result\"><v>Ok</v></Type>"
						+ "<Type t=\"String\" field=\"_additionalInfo\"><null/></Type>"
						+ "<Type t=\"String\" field=\"_extendedInfo\"><null/></Type>"
						+ "<Type t=\"Int32\" field=\"_protocolVersion\"><v>3</v></Type>"
						+ "<Type t=\"ArrayOfByte\" field=\"_encPublicKey\"><null/></Type>"
						+ "<Type t=\"Boolean\" field=\"_useCompression\"><v>true</v></Type>"
						+ "</MessageType></PushMessage>";
				writeFrame(out, PushClient.Blank, confirmation.getBytes(StandardCharsets.UTF_16));

				// A heartbeat is answered with a heartbeat.
				out.write(PushClient.Heartbeat);
				out.flush();
				assertEquals(PushClient.Heartbeat, in.read());
				assertEquals(PushClient.STATE_ONLINE, Controller.get().Push_GetClient().get_ConnectionState());

				// Once online, messages travel gzipped both ways: a text message is confirmed.
				TextMessage text = new TextMessage("subject", "body");
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				try (GZIPOutputStream zip = new GZIPOutputStream(zipped)) {
					text.Serialize(zip);
				}
				writeFrame(out, PushClient.Compressed, zipped.toByteArray());

				assertEquals(PushClient.Compressed, in.read());
				String reply = new String(gunzip(readFrame(in)), StandardCharsets.UTF_16);
				assertTrue(reply, reply.contains("typename=\"Confirmation\""));
				assertTrue(reply, reply.contains(text.get_id()));
			}
		}
	}
}
