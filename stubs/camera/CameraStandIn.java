/*
 * CameraStandIn: stands in for an IP camera, which this machine lacks. A small HTTP server on
 * 127.0.0.1 that answers JPEG snapshots, multipart MJPEG streams and text commands, optionally
 * behind basic or digest auth, and prints each request line it gets (so PTZ and relay commands can
 * be seen). Frames come from the images given with --image, or are drawn with a frame counter.
 *
 * Run: java stubs/camera/CameraStandIn.java [--port 8080] [--auth none|basic|digest]
 *        [--user admin] [--pass secret] [--snapshot /snapshot.jpg]... [--mjpeg /video.mjpg]...
 *        [--image file.jpg]... [--size 320x240] [--interval 100]
 * --port 0 picks a free port. The first line printed is "listening on 127.0.0.1:PORT".
 * Any path that is neither a snapshot nor a stream path answers text ("OK" and the request).
 */

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Serves one request per connection on loopback. Each accepted socket gets its own thread, which
 * reads the request line and headers, skips any body by Content-Length, checks auth, then answers
 * with a JPEG, an endless multipart stream or a plain-text echo. Any method on any unmatched path
 * gets 200 OK rather than an error, and every reply is HTTP/1.0, with the socket closed
 * afterwards, so a client can never reuse a connection. Every digest nonce handed out stays valid
 * for the life of the process.
 */
public class CameraStandIn {
	static final String REALM = "camera";
	static final String BOUNDARY = "frameboundary";

	int port = 8080;
	String auth = "none";
	String user = "admin";
	String pass = "";
	List<String> snapshotPaths = new ArrayList<>();
	List<String> mjpegPaths = new ArrayList<>();
	List<byte[]> images = new ArrayList<>();
	int width = 320, height = 240, interval = 100;
	final AtomicInteger frameCounter = new AtomicInteger();
	final Set<String> nonces = ConcurrentHashMap.newKeySet();
	final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		CameraStandIn c = new CameraStandIn();
		for (int i = 0; i + 1 < args.length; i += 2) {
			String v = args[i + 1];
			switch (args[i]) {
				case "--port": c.port = Integer.parseInt(v); break;
				case "--auth": c.auth = v; break;
				case "--user": c.user = v; break;
				case "--pass": c.pass = v; break;
				case "--snapshot": c.snapshotPaths.add(v); break;
				case "--mjpeg": c.mjpegPaths.add(v); break;
				case "--image": c.images.add(Files.readAllBytes(Paths.get(v))); break;
				case "--size": c.width = Integer.parseInt(v.split("x")[0]); c.height = Integer.parseInt(v.split("x")[1]); break;
				case "--interval": c.interval = Integer.parseInt(v); break;
				default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		if (c.snapshotPaths.isEmpty()) { c.snapshotPaths.add("/snapshot.jpg"); }
		if (c.mjpegPaths.isEmpty()) { c.mjpegPaths.add("/video.mjpg"); }
		ServerSocket server = new ServerSocket(c.port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("listening on 127.0.0.1:" + server.getLocalPort());
		System.out.flush();
		for (;;) {
			Socket s = server.accept();
			new Thread(() -> c.handle(s)).start();
		}
	}

	static String readLine(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		int b;
		while ((b = is.read()) >= 0 && b != '\n') {
			if (b != '\r') { sb.append((char)b); }
		}
		return b < 0 && sb.length() == 0 ? null : sb.toString();
	}

	void handle(Socket s) {
		try (Socket sock = s) {
			InputStream is = sock.getInputStream();
			OutputStream os = sock.getOutputStream();
			String requestLine = readLine(is);
			if (requestLine == null) { return; }
			System.out.println(requestLine);
			System.out.flush();
			Map<String, String> headers = new HashMap<>();
			String line;
			while ((line = readLine(is)) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				if (colon > 0) { headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim()); }
			}
			int contentLength = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
			for (int i = 0; i < contentLength && is.read() >= 0; ++i) { }
			String[] parts = requestLine.split(" ");
			if (parts.length < 3) { return; }
			String method = parts[0], target = parts[1];
			String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;

			if (!authorized(method, target, headers.get("authorization"))) {
				String challenge = auth.equals("basic") ? "Basic realm=\"" + REALM + "\"" : newDigestChallenge();
				byte[] body = "401 Unauthorized\n".getBytes(StandardCharsets.US_ASCII);
				os.write(("HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: " + challenge + "\r\nContent-Type: text/plain\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				os.write(body);
			} else if (snapshotPaths.contains(path)) {
				byte[] jpeg = nextFrame();
				os.write(("HTTP/1.0 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				os.write(jpeg);
			} else if (mjpegPaths.contains(path)) {
				os.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				// Frames are not live video: they cycle through the given images, or draw the
				// counter, every interval ms. All streams and snapshots share one counter, so with
				// two clients open each sees gaps in the numbers.
				for (;;) { // until the client closes the connection
					int n = frameCounter.get();
					byte[] jpeg = nextFrame();
					os.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\nX-Frame-Counter: " + n + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
					os.write(jpeg);
					os.write("\r\n".getBytes(StandardCharsets.US_ASCII));
					os.flush();
					Thread.sleep(interval);
				}
			} else {
				byte[] body = ("OK " + method + " " + target + "\n").getBytes(StandardCharsets.UTF_8);
				os.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				os.write(body);
			}
			os.flush();
		} catch (Exception e) {
			// the client went away
		}
	}

	boolean authorized(String method, String target, String authorization) throws Exception {
		if (auth.equals("none")) { return true; }
		if (authorization == null) { return false; }
		if (auth.equals("basic")) {
			return authorization.equals("Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8)));
		}
		if (!authorization.startsWith("Digest ")) { return false; }
		Map<String, String> p = new HashMap<>();
		for (String kv : authorization.substring(7).split(",")) {
			int eq = kv.indexOf('=');
			if (eq > 0) { p.put(kv.substring(0, eq).trim().toLowerCase(), kv.substring(eq + 1).trim().replaceAll("^\"|\"$", "")); }
		}
		if (!user.equals(p.get("username")) || !nonces.contains(p.get("nonce")) || !target.equals(p.get("uri"))) { return false; }
		String ha1 = md5(user + ":" + REALM + ":" + pass);
		String ha2 = md5(method + ":" + p.get("uri"));
		String expected = p.containsKey("qop")
			? md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2)
			: md5(ha1 + ":" + p.get("nonce") + ":" + ha2);
		return expected.equals(p.get("response"));
	}

	String newDigestChallenge() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		String nonce = Base64.getEncoder().encodeToString(b);
		nonces.add(nonce);
		return "Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", qop=\"auth\"";
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/** the next frame: the given images in turn, or a drawn frame showing the counter */
	byte[] nextFrame() throws IOException {
		int n = frameCounter.getAndIncrement();
		if (!images.isEmpty()) {
			return images.get(n % images.size());
		}
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(30, 60, 90));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.WHITE);
		String digits = Integer.toString(n);
		int h = height / 3, w = h / 2, x = (width - digits.length() * (w + w / 2)) / 2, y = (height - h) / 2;
		for (char ch : digits.toCharArray()) {
			drawDigit(g, ch - '0', x, y, w, h);
			x += w + w / 2;
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/** a seven-segment digit, so no fonts are needed */
	static void drawDigit(Graphics2D g, int d, int x, int y, int w, int h) {
		final int[] SEGMENTS = { 0x77, 0x24, 0x5d, 0x6d, 0x2e, 0x6b, 0x7b, 0x25, 0x7f, 0x6f };
		int t = Math.max(2, w / 5), m = y + h / 2;
		int bits = SEGMENTS[d];
		if ((bits & 0x01) != 0) { g.fillRect(x, y, w, t); }              // top
		if ((bits & 0x02) != 0) { g.fillRect(x, y, t, h / 2); }          // upper left
		if ((bits & 0x04) != 0) { g.fillRect(x + w - t, y, t, h / 2); }  // upper right
		if ((bits & 0x08) != 0) { g.fillRect(x, m - t / 2, w, t); }      // middle
		if ((bits & 0x10) != 0) { g.fillRect(x, m, t, h / 2); }          // lower left
		if ((bits & 0x20) != 0) { g.fillRect(x + w - t, m, t, h / 2); }  // lower right
		if ((bits & 0x40) != 0) { g.fillRect(x, y + h - t, w, t); }      // bottom
	}
}
