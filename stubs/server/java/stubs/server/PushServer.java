/*
 * Stand-in for the company's back end: the push socket. Framing as PushClient writes it: a leading byte
 * (0 heartbeat, 1 blank, 2 compressed, 3 encrypted, 4 both, 5 empty queue), then a 4-byte little-endian
 * length and the payload (UTF-16 XML <PushMessage><MessageType typename=...>, gzip when compressed).
 * A heartbeat is answered with a heartbeat.
 */
package stubs.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

class PushServer {

	final BackendServer server;
	final ServerSocket socket;

	PushServer(BackendServer server, InetSocketAddress address) throws IOException {
		this.server = server;
		socket = new ServerSocket();
		socket.bind(address);
	}

	void start() {
		Thread t = new Thread(() -> {
			while (!socket.isClosed()) {
				try {
					Socket s = socket.accept();
					new Thread(() -> serve(s), "push-client").start();
				} catch (IOException e) {
					return;
				}
			}
		}, "push-accept");
		t.setDaemon(true);
		t.start();
	}

	void stop() {
		try {
			socket.close();
		} catch (IOException e) {
			// closing anyway
		}
	}

	void serve(Socket s) {
		try (Socket c = s) {
			DataInputStream in = new DataInputStream(c.getInputStream());
			OutputStream out = c.getOutputStream();
			while (true) {
				int lead = in.read();
				if (lead < 0)
					return;
				if (lead == 0) {
					out.write(0);
					out.flush();
					continue;
				}
				byte[] len = new byte[4];
				in.readFully(len);
				int length = (len[0] & 0xff) | (len[1] & 0xff) << 8 | (len[2] & 0xff) << 16 | (len[3] & 0xff) << 24;
				in.readFully(new byte[length]);
			}
		} catch (IOException e) {
			// client gone
		}
	}
}
