/*
 * Stand-in for the licence server (which can't be had here): a small HTTP server on 127.0.0.1 that
 * refuses every registration key and every check with "Fail", and prints each request line.
 * Run: java stubs/licence/LicenceStandIn.java [port]   (default 8475, where PaypalActivity.LICENCE_SERVER
 * points unless the system property licence.server says otherwise)
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Serves one connection at a time, reads only the request line and headers, and always replies 200
 * OK with the body Fail.
 */
public class LicenceStandIn {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8475;
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("licence stand-in listening on 127.0.0.1:" + server.getLocalPort());
			while (true) {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					String requestLine = in.readLine();
					System.out.println(requestLine);
					for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
					}
					byte[] body = "Fail".getBytes(StandardCharsets.ISO_8859_1);
					OutputStream out = s.getOutputStream();
					out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
					out.write(body);
					out.flush();
				} catch (Exception e) {
					System.out.println("request failed: " + e);
				}
			}
		}
	}
}
