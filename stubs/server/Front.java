// Stand-in for the app's microblog servers, written for this project: the front on 127.0.0.1:80.
// The JDK HttpServer answers 400 to request lines java.net.URI refuses (the static map URL holds
// "%|") and writes header names as "Set-cookie", while Login reads "Set-Cookie" exactly. So this
// front takes each connection, percent-encodes what URI refuses in the request target, hands one
// request to the HttpServer on a loopback port and copies the answer back with canonical header
// names and "Connection: close". The front on the TLS port marks what it hands on with
// "X-Stub-Scheme: https".
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLServerSocket;

final class Front implements Runnable {

	private static final String URI_SAFE = "-._~:/?@!$&'()*+,;=";

	private final ServerSocket socket;
	private final int backendPort;
	private final ExecutorService pool;

	Front(ServerSocket socket, int backendPort, ExecutorService pool) {
		this.socket = socket;
		this.backendPort = backendPort;
		this.pool = pool;
	}

	public void run() {
		while (!socket.isClosed()) {
			try {
				final Socket client = socket.accept();
				pool.execute(new Runnable() {
					public void run() {
						serve(client);
					}
				});
			} catch (IOException e) {
				if (socket.isClosed())
					return;
			}
		}
	}

	private void serve(Socket client) {
		Socket back = null;
		try {
			client.setSoTimeout(300000);
			final InputStream in = new BufferedInputStream(client.getInputStream());
			byte[] head = readHead(in);
			if (head == null)
				return;
			back = new Socket(socket.getInetAddress(), backendPort);
			final OutputStream toBack = back.getOutputStream();
			toBack.write(request(head, socket instanceof SSLServerSocket));
			toBack.flush();
			pool.execute(new Runnable() {
				public void run() {
					copy(in, toBack); // the request body, if any
				}
			});
			InputStream fromBack = new BufferedInputStream(back.getInputStream());
			byte[] answerHead = readHead(fromBack);
			if (answerHead == null)
				return;
			OutputStream out = client.getOutputStream();
			out.write(answer(answerHead));
			copy(fromBack, out);
			out.flush();
		} catch (IOException e) {
			// the client or the server went away: nothing to answer
		} finally {
			close(back);
			close(client);
		}
	}

	/** Bytes up to and including the blank line after the headers, or null at end of stream. */
	private static byte[] readHead(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c, n = 0;
		while ((c = in.read()) >= 0) {
			b.write(c);
			n = c == '\n' ? n + 1 : c == '\r' ? n : 0;
			if (n == 2)
				return b.toByteArray();
			if (b.size() > 65536)
				throw new IOException("header too large");
		}
		return null;
	}

	/** The request with a URI-valid target, "Connection: close" and the scheme it came by. */
	private static byte[] request(byte[] head, boolean secure) {
		String[] lines = new String(head, StandardCharsets.ISO_8859_1).split("\r?\n");
		StringBuilder sb = new StringBuilder();
		int sp1 = lines[0].indexOf(' '), sp2 = lines[0].lastIndexOf(' ');
		if (sp1 > 0 && sp2 > sp1)
			sb.append(lines[0], 0, sp1 + 1).append(repair(lines[0].substring(sp1 + 1, sp2))).append(lines[0], sp2,
					lines[0].length());
		else
			sb.append(lines[0]);
		sb.append("\r\n").append("X-Stub-Scheme: ").append(secure ? "https" : "http").append("\r\n");
		appendHeaders(sb, lines, false);
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/** The answer with canonical header names ("Set-Cookie") and "Connection: close". */
	private static byte[] answer(byte[] head) {
		String[] lines = new String(head, StandardCharsets.ISO_8859_1).split("\r?\n");
		StringBuilder sb = new StringBuilder(lines[0]).append("\r\n");
		appendHeaders(sb, lines, true);
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private static void appendHeaders(StringBuilder sb, String[] lines, boolean canonical) {
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon <= 0)
				continue;
			String name = lines[i].substring(0, colon).trim();
			if (name.equalsIgnoreCase("Connection") || name.equalsIgnoreCase("Keep-Alive") || name.equalsIgnoreCase("X-Stub-Scheme")
					|| name.equalsIgnoreCase("Proxy-Connection"))
				continue;
			sb.append(canonical ? canonical(name) : name).append(':').append(lines[i].substring(colon + 1))
					.append("\r\n");
		}
		sb.append("Connection: close\r\n\r\n");
	}

	/** "set-cookie" -> "Set-Cookie". */
	static String canonical(String name) {
		StringBuilder sb = new StringBuilder();
		boolean up = true;
		for (char c : name.toCharArray()) {
			sb.append(up ? Character.toUpperCase(c) : Character.toLowerCase(c));
			up = c == '-';
		}
		return sb.toString();
	}

	/** Percent-encodes every byte of the target that java.net.URI would refuse ("%|" -> "%25%7C"). */
	static String repair(String target) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < target.length(); i++) {
			char c = target.charAt(i);
			boolean escape = c == '%' && i + 2 < target.length() && hex(target.charAt(i + 1))
					&& hex(target.charAt(i + 2));
			if (escape || c < 0x80 && (Character.isLetterOrDigit(c) || URI_SAFE.indexOf(c) >= 0))
				sb.append(c);
			else
				sb.append(String.format("%%%02X", c & 0xff));
		}
		return sb.toString();
	}

	private static boolean hex(char c) {
		return c >= '0' && c <= '9' || c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F';
	}

	private static void copy(InputStream in, OutputStream out) {
		byte[] buf = new byte[8192];
		try {
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// connection closed
		}
	}

	private static void close(Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
