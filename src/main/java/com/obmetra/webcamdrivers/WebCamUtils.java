/*
 * Carries every camera request the drivers make. URLs are split into host and port, a request is
 * written by hand to a socket, and the status line and headers are read back. doRequest loops on
 * one digest challenge and on redirects before it returns a stream positioned at the body. The
 * text, binary and picture helpers read that body, and the picture helpers decode JPEG bytes into
 * Bitmaps and reshape them. Each thread has its own last-response record, redirect switch, HTTP
 * version and in-flight socket, while a shared weak set holds every in-flight socket so all of
 * them can be closed at once.
 */
package com.obmetra.webcamdrivers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * The HTTP, socket and picture layer the camera drivers talk through. Requests go over plain
 * sockets ("Manual" members) with basic or digest auth (DigestAuthUtils); the library variants use
 * HttpURLConnection unless g_bAvoidUrlConnection is set. Each thread keeps its own last response
 * record, redirect setting and HTTP version.
 */
public class WebCamUtils {
	static final String TAG = WebCamUtils.class.getSimpleName();

	/** connect timeout in ms, set from the settings */
	public static int CONN_TIMEOUT = 15 * 1000;
	/** read timeout in ms, set by NetworkUtils.hasNetwork from the link speed */
	public static int READ_TIMEOUT = 20 * 1000;

	/** User-Agent choices of the settings (app default, Firefox, Internet Explorer, Android); index 0 is the default. */
	public static final String[] BROWSER_USERAGENTS = {
		"Mozilla/5.0 (compatible)",
		"Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:109.0) Gecko/20100101 Firefox/115.0",
		"Mozilla/5.0 (Windows NT 10.0; Win64; x64; Trident/7.0; rv:11.0) like Gecko",
		"Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36",
	};
	/**
	 * Written into every hand-built request whose headers lack a User-Agent, and set on every
	 * HttpURLConnection. It is non-final, so assigning another entry changes what all later
	 * requests send.
	 */
	public static String BROWSER_USERAGENT_DEFAULT = BROWSER_USERAGENTS[0];

	/** true where HttpURLConnection misbehaves: the library variants then go over sockets too */
	public static boolean g_bAvoidUrlConnection = false;

	/**
	 * Caps the redirects doRequest follows in one call. After five hops, a sixth 3xx response is
	 * returned to the caller as it is, with its 3xx status.
	 */
	static final int MAX_REDIRECTS = 5;

	//
	// NESTED TYPES
	//

	/**
	 * The result of the last HTTP request of a thread. Drivers overwrite it to tell the UI why a
	 * test failed (401 bad credentials, -9300 redirect failed, -9301 connections maxed).
	 */
	public static class UrlResponse {
		String _strUrl;
		/**
		 * Holds -2 in a thread's first record, before any request. It holds -1 after a request
		 * that threw or had an unparsable status line, and otherwise the server's code or a value
		 * a driver sets.
		 */
		int _iStatusCode;
		int _iContentLength;
		String _strContentType;

		public UrlResponse(String strUrl, int iStatusCode, int iContentLength, String strContentType) {
			set(strUrl, iStatusCode, iContentLength, strContentType);
		}
		public void set(String strUrl, int iStatusCode, int iContentLength, String strContentType) {
			_strUrl = strUrl;
			_iStatusCode = iStatusCode;
			_iContentLength = iContentLength;
			_strContentType = strContentType;
		}
		public int getStatusCode() { return _iStatusCode; }
	}

	/**
	 * A live HTTP response: the stream sits at the body, after the status line and headers.
	 */
	public static class CreateSocketResponse {
		Socket _socket;
		InputStream _is;
		OutputStream _os;
		/**
		 * Stays -1 until sendRequest parses the status line, and also when the code there is not a
		 * number.
		 */
		int _iStatusCode = -1;
		String _strHeaderBlock;
		/**
		 * Starts as an empty list rather than null, so getHeaderValue and callers of
		 * getResponseHeadersMap can iterate without a check even when no headers were parsed.
		 */
		List<Header> _responseHeaders = new ArrayList<Header>();

		public InputStream getInputStream() { return _is; }
		public OutputStream getOutputStream() { return _os; }
		public int getStatusCode() { return _iStatusCode; }
		/** the response headers, never null */
		public List<Header> getResponseHeadersMap() { return _responseHeaders; }
		public String getContentType() {
			String output = getHeaderValue(_responseHeaders, "Content-Type");
			if (output != null) {
				// Drops the parameters after ';', so "image/jpeg; charset=x" gives "image/jpeg".
				// Without the header the result is null.
				int iEnd = output.indexOf(';');
				if (iEnd >= 0) {
					output = output.substring(0, iEnd);
				}
				output = output.trim();
			}
			return output;
		}
		public int getContentLength() {
			// Gives -1 when the header is missing or not a number. readBody treats -1 as reading
			// to the end, and 0 as an empty body.
			return StringUtils.toint(getHeaderValue(_responseHeaders, "Content-Length"), -1);
		}
		boolean isChunked() {
			String strEncoding = getHeaderValue(_responseHeaders, "Transfer-Encoding");
			// A lower-case substring test, so "gzip, chunked" also counts as chunked.
			return strEncoding != null && strEncoding.toLowerCase().contains("chunked");
		}
	}

	/** how a connection test reaches a camera: connect only, or also expect an HTTP reply */
	public enum TEST_CAMERA_TYPE {
		/**
		 * With this type, canConnectToHostPort sends a junk GET, and any numbered HTTP status line
		 * counts as success, even 404.
		 */
		SEND_JUNK_URL_REQUEST,
		/**
		 * With this type, success comes as soon as the TCP connect completes, and nothing is
		 * written to the socket.
		 */
		SEND_NO_REQUEST
	}

	/**
	 * Lets a driver read multipart parts itself (e.g. audio parts) and filter JPEG bytes before
	 * they are decoded.
	 */
	public interface BitmapPreDecoder {
		/**
		 * readBitmapFromInputStream passes every buffer it read through this before decoding, and
		 * the array returned is what gets decoded.
		 */
		byte[] preDecode(byte[] src);
		/** null means "not mine": the part is decoded as usual */
		Bitmap customReadBitmapFromInputStream(String strPartHeaders, int iPartLength, InputStream is, boolean bCloseOnRead, int iSubSample, byte[] endMarker) throws IOException;
	}

	/** rotates by 90 degree steps, then mirrors left to right */
	public static class RotateMirror {
		final int _iRotate;
		final boolean _bMirror;

		public RotateMirror(int iRotate, boolean bMirror) {
			_iRotate = iRotate;
			_bMirror = bMirror;
		}
		public Bitmap rotateAndMirror(Bitmap bitmap, boolean bRecycle) {
			// Rotation counts are taken mod 4, so 4 or 8 mean no turn. With no turn and no mirror
			// the same Bitmap comes back and is not recycled.
			if (bitmap == null || (_iRotate % 4 == 0 && !_bMirror)) {
				return bitmap;
			}
			Matrix m = new Matrix();
			// Example: _iRotate 5 gives 5 % 4 = 1, a 90 degree turn. The mirror acts after the
			// turn because postScale is applied after postRotate.
			m.postRotate(90 * (_iRotate % 4));
			if (_bMirror) {
				m.postScale(-1, 1);
			}
			// The identity check below keeps the result from being recycled in case createBitmap
			// returned its source.
			Bitmap output = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
			if (bRecycle && output != bitmap) {
				bitmap.recycle();
			}
			return output;
		}
	}

	/** the picture size to ask for on a screen, landscape, and a smaller one for slow links */
	public static class PictureSize {
		public int _pictureWidth;
		public int _pictureHeight;
		public int _pictureWidthCappedForSpeed;
		public int _pictureHeightCappedForSpeed;

		public PictureSize(int iScreenWidth, int iScreenHeight) {
			// The wider side becomes the width, so the size is always landscape: a 1080 x 2340
			// portrait screen gives 2340 x 1080, and its capped size is 640 x 480. Each cap
			// applies to one side alone, so 800 x 400 becomes 640 x 400 and the ratio can change.
			_pictureWidth = Math.max(iScreenWidth, iScreenHeight);
			_pictureHeight = Math.min(iScreenWidth, iScreenHeight);
			_pictureWidthCappedForSpeed = Math.min(_pictureWidth, 640);
			_pictureHeightCappedForSpeed = Math.min(_pictureHeight, 480);
		}
	}

	//
	// THREAD LOCAL STATE
	//

	static final ThreadLocal<UrlResponse> g_tlLastUrlResponse = new ThreadLocal<UrlResponse>() {
		protected UrlResponse initialValue() {
			// -2 marks a thread that has made no request yet, as distinct from the -1 written
			// after a failure.
			return new UrlResponse(null, -2, -1, null);
		}
	};
	static final ThreadLocal<Boolean> g_tlAllowRedirect = new ThreadLocal<Boolean>() {
		protected Boolean initialValue() {
			// Redirects are followed by default. A thread that turns them off keeps them off for
			// every later request it makes until it sets them again.
			return Boolean.TRUE;
		}
	};
	static final ThreadLocal<String> g_tlHttpVersion = new ThreadLocal<String>() {
		protected String initialValue() {
			// Goes into the request line that createSocketManual writes, as "HTTP/1.0" unless the
			// thread sets another version. openUrlConnection does not read it.
			return "1.0";
		}
	};
	/** the socket of the request a thread has in flight, so it can be aborted */
	static final ThreadLocal<Socket> g_tlSocket = new ThreadLocal<Socket>();
	/** every socket of a request in flight, closed by shutdownHttpClients */
	static final Set<Socket> g_setSockets = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Socket, Boolean>()));

	/** the calling thread's last response; requests update it in place */
	public static UrlResponse getLastUrlResponse() {
		return g_tlLastUrlResponse.get();
	}
	/** installs a fresh record as the calling thread's last response and returns it */
	public static UrlResponse getUrlResponse(String strUrl, int iStatusCode, int iContentLength, String strContentType) {
		UrlResponse output = new UrlResponse(strUrl, iStatusCode, iContentLength, strContentType);
		// Replaces the record rather than updating it. A UrlResponse that a caller took earlier
		// from getLastUrlResponse therefore stops tracking this thread's later requests.
		g_tlLastUrlResponse.set(output);
		return output;
	}
	public static boolean getAllowRedirect() {
		return g_tlAllowRedirect.get();
	}
	public static void setAllowRedirect(boolean bAllowRedirect) {
		g_tlAllowRedirect.set(bAllowRedirect);
	}
	public static String getThreadLocalHttpVersion() {
		return g_tlHttpVersion.get();
	}
	public static void setThreadLocalHttpVersion(String strHttpVersion) {
		g_tlHttpVersion.set(strHttpVersion);
	}

	/** closes the connection of the calling thread's request in flight, if any */
	public static void shutdownThreadLocalHttpClient() {
		Socket s = g_tlSocket.get();
		// The slot is cleared before the close, so a second call finds nothing. Removing the
		// socket from the shared set keeps shutdownHttpClients from closing it again.
		g_tlSocket.set(null);
		if (s != null) {
			g_setSockets.remove(s);
			CloseUtils.close(s);
		}
	}
	public static void abortThreadLocalHttpClient() {
		shutdownThreadLocalHttpClient();
	}
	/** closes the connections of all requests in flight (bFinal: the app is finishing) */
	public static void shutdownHttpClients(boolean bFinal) {
		Socket[] sockets;
		synchronized (g_setSockets) {
			// The set is copied and emptied under its own lock, and the sockets are closed outside
			// that lock, so a slow close does not hold up threads adding or removing sockets. A
			// thread's g_tlSocket may still point at a socket closed here, and a later close of it
			// has no effect.
			sockets = g_setSockets.toArray(new Socket[0]);
			g_setSockets.clear();
		}
		for (Socket s : sockets) {
			CloseUtils.close(s);
		}
	}

	//
	// URLS, HEADERS AND AUTH
	//

	/**
	 * Parses host, port and https from a URL. A URL without a port gives iDefaultPort, or the
	 * scheme's port (80/443) when iDefaultPort is -1. Any Ptr may be null.
	 */
	public static void getHostAndPortFromUrl(String strUrl, int iDefaultPort, Ptr<String> pHost, Ptr<Integer> pPort, Ptr<Boolean> pSsl) {
		boolean bSsl = strUrl.regionMatches(true, 0, "https:", 0, 6);
		int iStart = strUrl.indexOf("://");
		iStart = iStart < 0 ? 0 : iStart + 3;
		int iEnd = iStart;
		// The authority ends at the first '/', '?' or '#', or at the end of the string. A URL
		// without "://" is read from its first character.
		while (iEnd < strUrl.length() && "/?#".indexOf(strUrl.charAt(iEnd)) < 0) {
			++iEnd;
		}
		String strHostPort = strUrl.substring(iStart, iEnd);
		// The last '@' is used, so user info such as "user:pw@" is skipped even when the password
		// itself contains '@'.
		int iAt = strHostPort.lastIndexOf('@');
		if (iAt >= 0) {
			strHostPort = strHostPort.substring(iAt + 1);
		}
		String strHost = strHostPort;
		int iPort = iDefaultPort != -1 ? iDefaultPort : (bSsl ? 443 : 80);
		int iColon = strHostPort.lastIndexOf(':');
		if (iColon >= 0 && iColon > strHostPort.lastIndexOf(']')) {
			strHost = strHostPort.substring(0, iColon);
			iPort = StringUtils.toint(strHostPort.substring(iColon + 1), iPort);
		}
		if (pHost != null) { pHost.set(strHost); }
		if (pPort != null) { pPort.set(iPort); }
		if (pSsl != null) { pSsl.set(bSsl); }
	}
	/** the URL with its port replaced */
	public static String changePort(String strUrl, int iPort) {
		int iStart = strUrl.indexOf("://");
		iStart = iStart < 0 ? 0 : iStart + 3;
		int iEnd = iStart;
		while (iEnd < strUrl.length() && "/?#".indexOf(strUrl.charAt(iEnd)) < 0) {
			++iEnd;
		}
		String strHostPort = strUrl.substring(iStart, iEnd);
		int iColon = strHostPort.lastIndexOf(':');
		if (iColon >= 0 && iColon > strHostPort.lastIndexOf(']')) {
			strHostPort = strHostPort.substring(0, iColon);
		}
		return strUrl.substring(0, iStart) + strHostPort + ":" + iPort + strUrl.substring(iEnd);
	}
	/** the URL with its port written out: its own, else iDefaultPort (-1: the scheme's port) */
	public static String replaceDefaultPort(String strUrl, int iDefaultPort) {
		Ptr<Integer> pPort = new Ptr<Integer>();
		getHostAndPortFromUrl(strUrl, iDefaultPort, null, pPort, null);
		return changePort(strUrl, pPort.get());
	}

	/** base64("user:pass") without the "Basic " prefix, or null without a user name */
	public static String getBasicAuthString(String strUsername, String strPassword) {
		if (strUsername == null || strUsername.length() == 0) {
			return null;
		}
		// A null password is sent as empty. getBytes uses the platform charset, which is UTF-8 on
		// Android.
		if (strPassword == null) { strPassword = ""; }
		return EncodingUtils.base64Encode((strUsername + ":" + strPassword).getBytes());
	}
	/** the Authorization value: the cached digest for this request, else basic */
	static String getAuthorization(String strUrl, String strUsername, String strPassword, String strPost) {
		if (strUsername == null) {
			return null;
		}
		// A digest from DigestAuthUtils is used whenever there is one. Otherwise basic auth is
		// sent, and an empty user name yields no Authorization header at all.
		String strDigest = DigestAuthUtils.getDigestHeader(strUrl, strUsername, strPassword, strPost);
		if (strDigest != null) {
			return "Digest " + strDigest;
		}
		String strBasic = getBasicAuthString(strUsername, strPassword);
		return strBasic == null ? null : "Basic " + strBasic;
	}

	/** request headers a desktop browser sends */
	public static List<Header> getFirefoxRequestHeader() {
		List<Header> output = new ArrayList<Header>();
		output.add(new BasicHeader("User-Agent", BROWSER_USERAGENTS[1]));
		output.add(new BasicHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"));
		output.add(new BasicHeader("Accept-Language", "en-us,en;q=0.5"));
		return output;
	}

	/** the first value of the named header (any case), or null */
	public static String getHeaderValue(List<Header> headers, String strName) {
		if (headers != null) {
			for (Header h : headers) {
				// Only the first match is returned. Repeated headers such as Set-Cookie need
				// getCookie or getHeaderValueFromHeaderBlock with a prefix.
				if (h.getName().equalsIgnoreCase(strName)) {
					return h.getValue();
				}
			}
		}
		return null;
	}
	/**
	 * The value of the named header in a header block; among several of that name the first one
	 * starting with strValuePrefix (null: the first).
	 */
	public static String getHeaderValueFromHeaderBlock(String strHeaderBlock, String strName, String strValuePrefix) {
		for (Header h : getHeaders(strHeaderBlock)) {
			if (h.getName().equalsIgnoreCase(strName) && (strValuePrefix == null || h.getValue().startsWith(strValuePrefix))) {
				return h.getValue();
			}
		}
		return null;
	}
	/** parses "Name: value" lines; other lines (the status line) are skipped */
	public static List<Header> getHeaders(String strHeaderBlock) {
		List<Header> output = new ArrayList<Header>();
		if (strHeaderBlock != null) {
			// Splitting on "\r?\n" accepts both CRLF and bare LF blocks. Lines with no colon, or
			// with the colon first, are dropped, and the "HTTP/" test also drops a status line
			// that contains a colon.
			for (String strLine : strHeaderBlock.split("\r?\n")) {
				int iColon = strLine.indexOf(':');
				if (iColon > 0 && !strLine.startsWith("HTTP/")) {
					output.add(new BasicHeader(strLine.substring(0, iColon).trim(), strLine.substring(iColon + 1).trim()));
				}
			}
		}
		return output;
	}
	/** the cookies of the Set-Cookie headers ("a=1; b=2"), or null */
	public static String getCookie(List<Header> headers) {
		StringBuilder sb = new StringBuilder();
		if (headers != null) {
			for (Header h : headers) {
				if (h.getName().equalsIgnoreCase("Set-Cookie")) {
					String strCookie = h.getValue();
					// Keeps only the name=value pair before the first ';' and drops attributes
					// such as Path. Example: headers "a=1; Path=/" and "b=2" give "a=1; b=2".
					int iEnd = strCookie.indexOf(';');
					if (iEnd >= 0) {
						strCookie = strCookie.substring(0, iEnd);
					}
					if (sb.length() > 0) {
						sb.append("; ");
					}
					sb.append(strCookie.trim());
				}
			}
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	/** reads one line (without CR LF), or null at the end of the stream */
	static String readLine(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		int b;
		// Reads byte by byte and takes each byte as one char, so non-ASCII header bytes are not
		// decoded as text. A '\r' is dropped wherever it appears in the line.
		while ((b = is.read()) >= 0) {
			if (b == '\n') {
				break;
			}
			if (b != '\r') {
				sb.append((char)b);
			}
		}
		// A last line without '\n' is still returned. Null comes back only when the stream ended
		// before any byte of the line, so an empty "\r\n" line gives "".
		if (b < 0 && sb.length() == 0) {
			return null;
		}
		return sb.toString();
	}
	/** the code of an "HTTP/1.x NNN" status line, or -1 */
	public static int readStatusCode(InputStream is) throws IOException {
		String strLine = readLine(is);
		if (strLine == null || !strLine.startsWith("HTTP/")) {
			return -1;
		}
		String[] parts = strLine.split(" ");
		// Example: "HTTP/1.1 401 Unauthorized" splits into three parts and gives 401. A double
		// space after the version leaves an empty second part, which gives -1.
		return parts.length > 1 ? StringUtils.toint(parts[1], -1) : -1;
	}
	/**
	 * Reads header lines up to the blank line and returns them, each ending with "\n". Blank lines
	 * before the first header are skipped. Null at the end of the stream.
	 */
	public static String readResponseHeaders(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		String strLine;
		while ((strLine = readLine(is)) != null) {
			// Blank lines before the first header are skipped, so a stream that still holds the
			// CRLF ending a previous multipart part reads cleanly. The status line, when there is
			// one, stays in the block as its first line.
			if (strLine.length() == 0) {
				if (sb.length() > 0) {
					break;
				}
			} else {
				sb.append(strLine).append("\n");
			}
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	//
	// SOCKETS
	//

	/**
	 * Connects a TCP (or SSL) socket, bound to iLocalPort unless it is -1, and sets the read
	 * timeout.
	 */
	public static Socket createSocketAndConnect(int iLocalPort, String strHost, int iPort, boolean bSsl, int iConnTimeout, int iReadTimeout, boolean bReuseAddress) throws IOException {
		// The SSL socket starts unconnected. The TLS handshake runs when getSession is first
		// called, after connect.
		Socket s = bSsl ? SSLSocketFactory.getDefault().createSocket() : new Socket();
		try {
			s.setReuseAddress(bReuseAddress);
			if (iLocalPort != -1) {
				// setReuseAddress has to come before bind to take effect. Binding before connect
				// is what makes the connection leave from iLocalPort.
				s.bind(new InetSocketAddress(iLocalPort));
			}
			s.connect(new InetSocketAddress(strHost, iPort), iConnTimeout);
			s.setSoTimeout(iReadTimeout);
			// getSession completes the handshake, and then the host name is checked against the
			// certificate with the platform default verifier, because a raw SSLSocket does not
			// check names itself.
			if (bSsl && !HttpsURLConnection.getDefaultHostnameVerifier().verify(strHost, ((SSLSocket)s).getSession())) {
				throw new SSLPeerUnverifiedException("certificate does not match " + strHost);
			}
		} catch (IOException e) {
			// Any failure closes the half-made socket before rethrowing, so a caller only ever
			// receives a socket that connected.
			CloseUtils.close(s);
			throw e;
		}
		return s;
	}
	public static Socket createSocketAndConnect(String strHost, int iPort, boolean bSsl, int iConnTimeout, int iReadTimeout) throws IOException {
		return createSocketAndConnect(-1, strHost, iPort, bSsl, iConnTimeout, iReadTimeout, false);
	}
	/** connects to the host and port of a URL (iDefaultPort when it has none) */
	public static Socket createSocketAndConnect(int iLocalPort, String strUrlRoot, int iDefaultPort, int iConnTimeout, int iReadTimeout, boolean bReuseAddress) throws IOException {
		Ptr<String> pHost = new Ptr<String>();
		Ptr<Integer> pPort = new Ptr<Integer>();
		Ptr<Boolean> pSsl = new Ptr<Boolean>();
		getHostAndPortFromUrl(strUrlRoot, iDefaultPort, pHost, pPort, pSsl);
		return createSocketAndConnect(iLocalPort, pHost.get(), pPort.get(), pSsl.get(), iConnTimeout, iReadTimeout, bReuseAddress);
	}
	public static Socket createSocketAndConnect(String strUrlRoot, int iDefaultPort, int iConnTimeout, int iReadTimeout) throws IOException {
		return createSocketAndConnect(-1, strUrlRoot, iDefaultPort, iConnTimeout, iReadTimeout, false);
	}

	/** connects and, unless SEND_NO_REQUEST, checks that a junk request gets an HTTP reply */
	public static boolean canConnectToHostPort(String strHost, int iPort, TEST_CAMERA_TYPE type) {
		Socket s = null;
		try {
			s = createSocketAndConnect(strHost, iPort, false, CONN_TIMEOUT, READ_TIMEOUT);
			if (type == TEST_CAMERA_TYPE.SEND_NO_REQUEST) {
				return true;
			}
			s.getOutputStream().write(("GET /junk HTTP/1.0\r\nHost: " + strHost + "\r\n\r\n").getBytes());
			// Any reply whose first line starts with "HTTP/" and carries a number counts as
			// success, even a 404 for the junk path. A timeout, a non-HTTP reply or a closed
			// stream gives false.
			return readStatusCode(s.getInputStream()) > 0;
		} catch (IOException e) {
			return false;
		} finally {
			CloseUtils.close(s);
		}
	}
	public static boolean canConnectToUrl(String strUrl, int iPort, TEST_CAMERA_TYPE type) {
		Ptr<String> pHost = new Ptr<String>();
		// Only the host comes from the URL. The connection always uses iPort, even when the URL
		// names another port.
		getHostAndPortFromUrl(strUrl, iPort, pHost, null, null);
		return canConnectToHostPort(pHost.get(), iPort, type);
	}

	/**
	 * Connects to the URL's host and sends the request (GET, or POST with strPost) with auth and
	 * the given headers; the response is left unread.
	 */
	public static Socket createSocketManual(String strUrl, String strUsername, String strPassword, List<Header> reqHeaders, int iReadTimeout, String strPost) throws IOException {
		Ptr<String> pHost = new Ptr<String>();
		Ptr<Integer> pPort = new Ptr<Integer>();
		Ptr<Boolean> pSsl = new Ptr<Boolean>();
		getHostAndPortFromUrl(strUrl, -1, pHost, pPort, pSsl);
		Socket s = createSocketAndConnect(pHost.get(), pPort.get(), pSsl.get(), CONN_TIMEOUT, iReadTimeout);
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(strPost != null ? "POST " : "GET ").append(DigestAuthUtils.getUrlPathAndBeyond(strUrl));
			sb.append(" HTTP/").append(getThreadLocalHttpVersion()).append("\r\n");
			int iDefaultPort = pSsl.get() ? 443 : 80;
			sb.append("Host: ").append(pHost.get());
			if (pPort.get() != iDefaultPort) {
				sb.append(':').append(pPort.get());
			}
			sb.append("\r\n");
			// The default User-Agent, Content-Type and Connection headers are added only when the
			// caller's headers lack them. Host and Authorization are always written here.
			if (getHeaderValue(reqHeaders, "User-Agent") == null) {
				sb.append("User-Agent: ").append(BROWSER_USERAGENT_DEFAULT).append("\r\n");
			}
			String strAuth = getAuthorization(strUrl, strUsername, strPassword, strPost);
			if (strAuth != null) {
				sb.append("Authorization: ").append(strAuth).append("\r\n");
			}
			if (reqHeaders != null) {
				for (Header h : reqHeaders) {
					sb.append(h.getName()).append(": ").append(h.getValue()).append("\r\n");
				}
			}
			byte[] post = null;
			if (strPost != null) {
				// Content-Length counts the bytes of the encoded body, not its chars, so it
				// matches what is written after the headers.
				post = strPost.getBytes();
				if (getHeaderValue(reqHeaders, "Content-Type") == null) {
					sb.append("Content-Type: application/x-www-form-urlencoded\r\n");
				}
				sb.append("Content-Length: ").append(post.length).append("\r\n");
			}
			if (getHeaderValue(reqHeaders, "Connection") == null) {
				// Asks for Connection: close unless the caller says otherwise. The server then
				// ends the stream after the body, which lets readBody read to the end when there
				// is no length.
				sb.append("Connection: close\r\n");
			}
			sb.append("\r\n");
			OutputStream os = s.getOutputStream();
			os.write(sb.toString().getBytes());
			if (post != null) {
				os.write(post);
			}
			os.flush();
		} catch (IOException e) {
			// The socket is closed here on failure because the caller never received it.
			CloseUtils.close(s);
			throw e;
		}
		return s;
	}

	/**
	 * Sends one request and reads the status line and headers; auth and redirects are not
	 * handled here.
	 */
	static CreateSocketResponse sendRequest(String strUrl, String strUsername, String strPassword, List<Header> reqHeaders, int iReadTimeout, String strPost, boolean bVideo) throws IOException {
		CreateSocketResponse output = new CreateSocketResponse();
		output._socket = createSocketManual(strUrl, strUsername, strPassword, reqHeaders, iReadTimeout, strPost);
		// The socket is registered in the thread slot and the shared set before any read. An abort
		// or a shutdown can therefore close it while this thread is blocked reading the headers.
		g_tlSocket.set(output._socket);
		g_setSockets.add(output._socket);
		try {
			output._os = output._socket.getOutputStream();
			// mark/reset is needed by the JPEG and multipart readers; video gets a larger buffer
			output._is = new BufferedInputStream(output._socket.getInputStream(), bVideo ? 16384 : 4096);
			output._strHeaderBlock = readResponseHeaders(output._is);
			// The first kept line has to be a status line. A server that answers with anything
			// else, or closes without sending a byte, makes the request fail with IOException.
			if (output._strHeaderBlock == null || !output._strHeaderBlock.startsWith("HTTP/")) {
				throw new IOException("no HTTP response from " + strUrl);
			}
			// The status line runs up to the first '\n' of the block: "HTTP/1.0 200 OK" gives 200.
			// getHeaders later skips this line because it starts with "HTTP/".
			String[] parts = output._strHeaderBlock.substring(0, output._strHeaderBlock.indexOf('\n')).split(" ");
			output._iStatusCode = parts.length > 1 ? StringUtils.toint(parts[1], -1) : -1;
			output._responseHeaders = getHeaders(output._strHeaderBlock);
		} catch (IOException e) {
			// close() also removes the socket from the thread slot and the shared set it was just
			// added to, so a failed parse leaves no entry behind.
			close(output);
			throw e;
		}
		return output;
	}

	/**
	 * Sends the request with auth (one digest retry on a 401 challenge) and follows redirects when
	 * bFollowRedirects and getAllowRedirect() say so. Records the status as the thread's last
	 * response.
	 */
	static CreateSocketResponse doRequest(String strUrl, String strUsername, String strPassword, List<Header> reqHeaders, int iReadTimeout, String strPost, boolean bVideo, boolean bFollowRedirects) throws IOException {
		boolean bAuthRetried = false;
		// Each pass sends a fresh request on a new socket, and the loop ends only by returning a
		// response or by sendRequest throwing. A camera that keeps answering 401 gets two
		// requests, and then its second 401 is returned.
		for (int iRedirects = 0; ; ) {
			CreateSocketResponse s = sendRequest(strUrl, strUsername, strPassword, reqHeaders, iReadTimeout, strPost, bVideo);
			int iStatus = s.getStatusCode();
			// The thread's record is updated on every hop, so after a redirect it holds the last
			// URL and status.
			getLastUrlResponse().set(strUrl, iStatus, s.getContentLength(), s.getContentType());
			if (iStatus == 401 && strUsername != null && !bAuthRetried
				&& DigestAuthUtils.storeDigestCacheForResponse(strUrl, strUsername, strPassword, strPost, s._strHeaderBlock) != null) {
				// bAuthRetried is not reset after a redirect, so one digest retry is allowed per
				// call in total. The retry needs a 401 whose challenge DigestAuthUtils could
				// store; otherwise the 401 itself is returned.
				bAuthRetried = true;
				close(s);
				continue;
			}
			if (bFollowRedirects && getAllowRedirect() && iRedirects < MAX_REDIRECTS
				&& (iStatus == 301 || iStatus == 302 || iStatus == 303 || iStatus == 307 || iStatus == 308)) {
				String strLocation = getHeaderValue(s.getResponseHeadersMap(), "Location");
				if (strLocation != null) {
					++iRedirects;
					close(s);
					// The same credentials, headers and POST body go to the new URL for every
					// redirect status, 303 included. A 3xx without Location is returned as it is.
					strUrl = DigestAuthUtils.replaceUrlPath(strUrl, strLocation);
					continue;
				}
			}
			return s;
		}
	}

	/**
	 * Opens an HTTP request (POST when strPost != null) and returns the live response with the
	 * stream at the body. bVideo: the response is a video stream. Throws when it can't connect.
	 */
	public static CreateSocketResponse createSocketResponse(String strUrl, String strUsername, String strPassword, List<Header> reqHeaders, int iReadTimeout, String strPost, boolean bVideo) throws IOException {
		return doRequest(strUrl, strUsername, strPassword, reqHeaders, iReadTimeout, strPost, bVideo, true);
	}
	/** does the request without following redirects and closes it after the headers */
	public static CreateSocketResponse getClosedSocketResponse(String strUrl, String strUsername, String strPassword, List<Header> reqHeaders, String strPost) {
		CreateSocketResponse output = null;
		try {
			output = doRequest(strUrl, strUsername, strPassword, reqHeaders, READ_TIMEOUT, strPost, false, false);
		} catch (IOException e) {
			Log.d(TAG, "request failed: " + e);
		} finally {
			// Closing in finally means the returned response is already closed, so only its status
			// and headers are usable. It is null when the request threw.
			close(output);
		}
		return output;
	}
	/** closes the response's socket, and with it its streams; null-safe */
	public static void close(CreateSocketResponse s) {
		if (s != null) {
			g_setSockets.remove(s._socket);
			// The slot is cleared only when it holds this same socket, so closing an older
			// response does not lose track of the thread's current request.
			if (g_tlSocket.get() == s._socket) {
				g_tlSocket.set(null);
			}
			CloseUtils.close(s._socket);
		}
	}

	static boolean isSuccess(int iStatus) {
		// Only 2xx counts. An unfollowed 3xx, a 401 or a 404 all make the text, binary and picture
		// helpers return null.
		return iStatus >= 200 && iStatus < 300;
	}

	/** reads the body as bytes into this thread's buffer (by length, chunked, or to the end) */
	static byte[] readBody(CreateSocketResponse s, Ptr<Integer> pLength) throws Exception {
		byte[] output;
		int iLength = s.getContentLength();
		// Chunked encoding takes precedence over Content-Length. Without either, the body is read
		// to the end of the stream, and MAX_DATA_IN_MEMORY is the size passed.
		if (s.isChunked()) {
			output = ResourceUtils.readFromInputStreamChunked(s.getInputStream(), ResourceUtils.MAX_DATA_IN_MEMORY, null);
		} else if (iLength == 0) {
			output = new byte[0];
		} else {
			output = ResourceUtils.readFromInputStream(s.getInputStream(), iLength > 0 ? iLength : ResourceUtils.MAX_DATA_IN_MEMORY);
		}
		if (pLength != null) {
			// pLength gets 0 when the reader returned null.
			pLength.set(output == null ? 0 : output.length);
		}
		return output;
	}

	/** the request's body text on a 2xx status, else null */
	static String requestText(String strUrl, String strUsername, String strPassword, List<Header> reqHeaders, int iTimeout, String strPost, List<Header> responseHeaders) {
		String output = null;
		CreateSocketResponse s = null;
		try {
			s = doRequest(strUrl, strUsername, strPassword, reqHeaders, iTimeout, strPost, false, true);
			if (responseHeaders != null) {
				// Headers are copied even for a non-2xx status, so a caller can read a Set-Cookie
				// or a Location from an error response.
				responseHeaders.addAll(s.getResponseHeadersMap());
			}
			if (isSuccess(s.getStatusCode())) {
				byte[] buf = readBody(s, null);
				// A null body on success becomes "", so null from this method always means
				// failure. The bytes are decoded with the platform charset.
				output = buf == null ? "" : new String(buf);
			}
		} catch (Exception e) {
			Log.d(TAG, "request failed: " + strUrl + " " + e);
			// An exception overwrites the record with -1 even if a status had already arrived, for
			// example a 200 whose body read failed.
			getLastUrlResponse().set(strUrl, -1, -1, null);
		} finally {
			close(s);
		}
		return output;
	}

	//
	// TEXT
	//

	/** GETs the URL with auth and returns the body, or null on failure */
	public static String loadWebCamTextManual(String strUrl, String strUsername, String strPassword, List<Header> reqHeaders, int iTimeout, List<Header> responseHeaders) {
		return requestText(strUrl, strUsername, strPassword, reqHeaders, iTimeout, null, responseHeaders);
	}
	public static String loadWebCamTextManual(String strUrl, String strUsername, String strPassword, List<Header> reqHeaders, int iTimeout) {
		return requestText(strUrl, strUsername, strPassword, reqHeaders, iTimeout, null, null);
	}
	public static String loadWebCamTextManual(String strUrl, String strUsername, String strPassword, int iTimeout) {
		return requestText(strUrl, strUsername, strPassword, null, iTimeout, null, null);
	}

	/** POSTs strPost with auth and returns the response text, or null on failure */
	public static String postWebCamTextManual(String strUrl, String strUsername, String strPassword, List<Header> reqHeaders, int iTimeout, String strPost, List<Header> responseHeaders) {
		return requestText(strUrl, strUsername, strPassword, reqHeaders, iTimeout, strPost, responseHeaders);
	}
	public static String postWebCamTextManual(String strUrl, String strUsername, String strPassword, List<Header> reqHeaders, int iTimeout, String strPost) {
		return requestText(strUrl, strUsername, strPassword, reqHeaders, iTimeout, strPost, null);
	}
	public static String postWebCamTextManual(String strUrl, String strUsername, String strPassword, int iTimeout, String strPost) {
		return requestText(strUrl, strUsername, strPassword, null, iTimeout, strPost, null);
	}
	/** POSTs the fields as multipart/form-data */
	public static String postWebCamTextManualMultipartFormData(String strUrl, String strUsername, String strPassword, HashMap<String, String> fields, List<Header> reqHeaders, int iTimeout) {
		// The boundary is the current time in hex. Fields are written in the HashMap's iteration
		// order, each with no Content-Type of its own.
		String strBoundary = "----FormBoundary" + Long.toHexString(System.currentTimeMillis());
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : fields.entrySet()) {
			sb.append("--").append(strBoundary).append("\r\n");
			sb.append("Content-Disposition: form-data; name=\"").append(e.getKey()).append("\"\r\n\r\n");
			sb.append(e.getValue()).append("\r\n");
		}
		sb.append("--").append(strBoundary).append("--\r\n");
		List<Header> headers = new ArrayList<Header>();
		if (reqHeaders != null) {
			headers.addAll(reqHeaders);
		}
		// The caller's list is copied, so it is left unchanged. This Content-Type also stops
		// createSocketManual from adding its urlencoded default.
		headers.add(new BasicHeader("Content-Type", "multipart/form-data; boundary=" + strBoundary));
		return requestText(strUrl, strUsername, strPassword, headers, iTimeout, sb.toString(), null);
	}

	/** the library variant of loadWebCamTextManual: HttpURLConnection unless g_bAvoidUrlConnection */
	public static String loadWebCamText(String strUrl, String strUsername, String strPassword, List<Header> reqHeaders, int iTimeout) {
		if (g_bAvoidUrlConnection) {
			// The socket route takes the same arguments and gives the same results: "" for an
			// empty 2xx body and null otherwise.
			return loadWebCamTextManual(strUrl, strUsername, strPassword, reqHeaders, iTimeout);
		}
		String output = null;
		HttpURLConnection conn = null;
		try {
			conn = openUrlConnection(strUrl, strUsername, strPassword, reqHeaders, iTimeout);
			// A non-2xx status gives null. getContentLength is -1 when the length is unknown and
			// is passed on as the expected size.
			if (isSuccess(conn.getResponseCode())) {
				output = ResourceUtils.readAsStringFromInputStream(conn.getInputStream(), conn.getContentLength(), ResourceUtils.MAX_DATA_IN_MEMORY);
				if (output == null) {
					output = "";
				}
			}
		} catch (IOException e) {
			Log.d(TAG, "request failed: " + strUrl + " " + e);
			getLastUrlResponse().set(strUrl, -1, -1, null);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return output;
	}
	/** opens a GET with HttpURLConnection, with auth and one digest retry; records the status */
	static HttpURLConnection openUrlConnection(String strUrl, String strUsername, String strPassword, List<Header> reqHeaders, int iTimeout) throws IOException {
		for (int iTry = 0; ; ++iTry) {
			HttpURLConnection conn = (HttpURLConnection)new URL(strUrl).openConnection();
			conn.setConnectTimeout(CONN_TIMEOUT);
			conn.setReadTimeout(iTimeout);
			// With redirects on, HttpURLConnection follows them itself, so the status recorded
			// below is that of the last response it reached.
			conn.setInstanceFollowRedirects(getAllowRedirect());
			conn.setRequestProperty("User-Agent", BROWSER_USERAGENT_DEFAULT);
			String strAuth = getAuthorization(strUrl, strUsername, strPassword, null);
			if (strAuth != null) {
				conn.setRequestProperty("Authorization", strAuth);
			}
			if (reqHeaders != null) {
				for (Header h : reqHeaders) {
					conn.setRequestProperty(h.getName(), h.getValue());
				}
			}
			int iStatus = conn.getResponseCode();
			getLastUrlResponse().set(strUrl, iStatus, conn.getContentLength(), conn.getContentType());
			// The retry happens on iTry 0 only, so a second 401 is returned like any other status.
			if (iStatus == 401 && strUsername != null && iTry == 0) {
				StringBuilder sb = new StringBuilder();
				// The challenges are rebuilt into a "Name: value\n" block of the kind sendRequest
				// produces, so the same DigestAuthUtils call serves both request paths.
				List<String> challenges = conn.getHeaderFields().get("WWW-Authenticate");
				if (challenges != null) {
					for (String strChallenge : challenges) {
						sb.append("WWW-Authenticate: ").append(strChallenge).append("\n");
					}
				}
				if (DigestAuthUtils.storeDigestCacheForResponse(strUrl, strUsername, strPassword, null, sb.toString()) != null) {
					conn.disconnect();
					continue;
				}
			}
			return conn;
		}
	}

	/** the response headers of a request that follows no redirect, or null */
	public static List<Header> getHeaders(String strUrl, String strUsername, String strPassword, List<Header> reqHeaders, String strPost) {
		CreateSocketResponse s = getClosedSocketResponse(strUrl, strUsername, strPassword, reqHeaders, strPost);
		// getClosedSocketResponse returns null only when the request threw, so an error status
		// still yields its headers.
		return s == null ? null : s.getResponseHeadersMap();
	}
	/** does the request and returns its cookies, or null */
	public static String getCookieManual(String strUrl, String strUsername, String strPassword, String strPost) {
		List<Header> responseHeaders = new ArrayList<Header>();
		requestText(strUrl, strUsername, strPassword, null, READ_TIMEOUT, strPost, responseHeaders);
		// Cookies are collected whatever the status, because requestText copies the headers before
		// it checks for 2xx. The result is null when none were set or the request failed.
		return getCookie(responseHeaders);
	}
	/** does the request and returns the HTTP status, or -1 */
	public static int getStatusCode(String strUrl, String strUsername, String strPassword) {
		CreateSocketResponse s = null;
		try {
			s = doRequest(strUrl, strUsername, strPassword, null, READ_TIMEOUT, null, false, true);
			// The status is read before finally closes the response. A 3xx comes back only after
			// MAX_REDIRECTS hops, or when it has no Location.
			return s.getStatusCode();
		} catch (IOException e) {
			return -1;
		} finally {
			close(s);
		}
	}

	/** GETs the body bytes (this thread's buffer holds them too), with their length in pLength */
	public static byte[] loadWebCamBinary(String strUrl, String strUsername, String strPassword, List<Header> reqHeaders, Ptr<Integer> pLength) {
		byte[] output = null;
		CreateSocketResponse s = null;
		try {
			s = doRequest(strUrl, strUsername, strPassword, reqHeaders, READ_TIMEOUT, null, false, true);
			// Only a 2xx body is read. Otherwise null is returned and pLength is left untouched.
			if (isSuccess(s.getStatusCode())) {
				output = readBody(s, pLength);
			}
		} catch (Exception e) {
			Log.d(TAG, "request failed: " + strUrl + " " + e);
			getLastUrlResponse().set(strUrl, -1, -1, null);
		} finally {
			close(s);
		}
		return output;
	}

	//
	// PICTURES
	//

	/**
	 * GETs a JPEG with auth and decodes it at 1/iScaleDown. The JPEG is bounded by the content
	 * length, else by endMarker, else by the end of the stream. Null on failure.
	 */
	public static Bitmap loadWebCamBitmapManual(String strUrl, String strUsername, String strPassword, int iScaleDown, byte[] endMarker, List<Header> reqHeaders, List<Header> responseHeaders) {
		Bitmap output = null;
		CreateSocketResponse s = null;
		try {
			s = doRequest(strUrl, strUsername, strPassword, reqHeaders, READ_TIMEOUT, null, false, true);
			if (responseHeaders != null) {
				responseHeaders.addAll(s.getResponseHeadersMap());
			}
			if (isSuccess(s.getStatusCode())) {
				// Passes false because the finally block closes the socket on every outcome. The
				// server's Content-Length, or -1, is the size limit.
				output = readBitmapFromInputStream(s.getInputStream(), false, iScaleDown, endMarker, null, s.getContentLength());
			}
		} catch (Exception e) {
			Log.d(TAG, "request failed: " + strUrl + " " + e);
			getLastUrlResponse().set(strUrl, -1, -1, null);
		} finally {
			close(s);
		}
		return output;
	}
	public static Bitmap loadWebCamBitmapManual(String strUrl, String strUsername, String strPassword, int iScaleDown, byte[] endMarker, List<Header> reqHeaders) {
		return loadWebCamBitmapManual(strUrl, strUsername, strPassword, iScaleDown, endMarker, reqHeaders, null);
	}
	public static Bitmap loadWebCamBitmapManual(String strUrl, String strUsername, String strPassword, int iScaleDown) {
		return loadWebCamBitmapManual(strUrl, strUsername, strPassword, iScaleDown, null, null, null);
	}
	/** the library variant of loadWebCamBitmapManual: HttpURLConnection unless g_bAvoidUrlConnection */
	public static Bitmap loadWebCamBitmapApache(String strUrl, String strUsername, String strPassword, int iScaleDown) {
		if (g_bAvoidUrlConnection) {
			return loadWebCamBitmapManual(strUrl, strUsername, strPassword, iScaleDown);
		}
		Bitmap output = null;
		HttpURLConnection conn = null;
		try {
			conn = openUrlConnection(strUrl, strUsername, strPassword, null, READ_TIMEOUT);
			if (isSuccess(conn.getResponseCode())) {
				// The stream is wrapped in a BufferedInputStream to give the readers mark/reset,
				// as sendRequest does for sockets.
				output = readBitmapFromInputStream(new BufferedInputStream(conn.getInputStream()), false, iScaleDown, null, null, conn.getContentLength());
			}
		} catch (IOException e) {
			Log.d(TAG, "request failed: " + strUrl + " " + e);
			getLastUrlResponse().set(strUrl, -1, -1, null);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return output;
	}

	/**
	 * Reads one JPEG from a stream, by iLength when there is no end marker, else from FF D8 FF up
	 * to endMarker (iLength then caps it), and decodes it at 1/iScaleDown.
	 */
	public static Bitmap readBitmapFromInputStream(InputStream is, boolean bCloseOnRead, int iScaleDown, byte[] endMarker, BitmapPreDecoder preDecoder, int iLength) throws IOException {
		byte[] buf;
		try {
			// Example: iLength 5000 reads at most 5000 bytes, while an iLength of -1 or 0 uses
			// MAX_DATA_IN_MEMORY instead.
			int iMaxSize = iLength > 0 ? iLength : ResourceUtils.MAX_DATA_IN_MEMORY;
			if (endMarker != null) {
				buf = ResourceUtils.readFirstJpegFromInputStream(is, iMaxSize, endMarker);
			} else {
				buf = ResourceUtils.readFromInputStream(is, iMaxSize);
			}
		} catch (IOException e) {
			// IOExceptions pass through unchanged and any other exception is wrapped, so callers
			// only need to catch IOException. The finally block still closes the stream on failure
			// when bCloseOnRead is set.
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			if (bCloseOnRead) {
				CloseUtils.close(is);
			}
		}
		if (buf == null) {
			return null;
		}
		if (preDecoder != null) {
			// Whatever the pre-decoder returns is decoded as it is, and a null result gives a null
			// Bitmap.
			buf = preDecoder.preDecode(buf);
		}
		return decodeBitmapFromBuf(buf, iScaleDown);
	}
	/**
	 * Reads the next part of a multipart (MJPEG) stream, its headers then Content-Length bytes or
	 * the JPEG up to endMarker, and decodes it. A BitmapPreDecoder gets the part first. iMaxSize 0
	 * means the in-memory limit.
	 */
	public static Bitmap readBitmapFromInputStreamMjpeg(InputStream is, boolean bCloseOnRead, int iScaleDown, byte[] endMarker, BitmapPreDecoder preDecoder, int iMaxSize) throws IOException {
		String strPartHeaders = readResponseHeaders(is);
		if (strPartHeaders == null) {
			return null;
		}
		int iLength = -1;
		// Matching "ength: " finds both "Content-Length: " and "Content-length: ", and the value
		// runs to the end of that line.
		String strLength = StringUtils.getValueBetween(strPartHeaders, "ength: ", "\n");
		if (strLength != null) {
			iLength = StringUtils.toint(strLength.trim(), -1);
		}
		if (preDecoder != null) {
			// The pre-decoder sees the part headers and the stream before any body byte is read
			// here, so it can consume a part that is not a JPEG itself.
			Bitmap output = preDecoder.customReadBitmapFromInputStream(strPartHeaders, iLength, is, bCloseOnRead, iScaleDown, endMarker);
			if (output != null) {
				return output;
			}
		}
		// A known length reads exactly that part, and the end marker is ignored. With neither a
		// length nor a marker nothing bounds the part, so null is returned and the body is left
		// unread.
		if (iLength > 0) {
			return readBitmapFromInputStream(is, bCloseOnRead, iScaleDown, null, preDecoder, iLength);
		}
		if (endMarker == null) {
			return null;
		}
		return readBitmapFromInputStream(is, bCloseOnRead, iScaleDown, endMarker, preDecoder, iMaxSize > 0 ? iMaxSize : ResourceUtils.MAX_DATA_IN_MEMORY);
	}

	/** Options that decode at 1/iScaleDown */
	public static BitmapFactory.Options getScaleDownOptions(int iScaleDown) {
		BitmapFactory.Options output = new BitmapFactory.Options();
		// An inSampleSize below 2 means full size, so 0 and negative values become 1.
		// BitmapFactory rounds other values down to a power of two, so 3 decodes at 1/2.
		output.inSampleSize = iScaleDown > 1 ? iScaleDown : 1;
		return output;
	}
	public static Bitmap decodeBitmapFromBuf(byte[] buf, int iOffset, int iScaleDown) {
		// An empty buffer, or an offset at or past its end, returns null without calling the
		// decoder. decodeByteArray itself returns null for bytes it cannot decode.
		if (buf == null || buf.length <= iOffset) {
			return null;
		}
		return BitmapFactory.decodeByteArray(buf, iOffset, buf.length - iOffset, getScaleDownOptions(iScaleDown));
	}
	public static Bitmap decodeBitmapFromBuf(byte[] buf, int iScaleDown) {
		return decodeBitmapFromBuf(buf, 0, iScaleDown);
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, float fScale, boolean bRecycle) {
		// Each side is rounded and kept at least 1 pixel. Example: 0.01 on a 50 x 30 frame gives 1
		// x 1 instead of failing on a zero size.
		int iWidth = Math.max(1, Math.round(bitmap.getWidth() * fScale));
		int iHeight = Math.max(1, Math.round(bitmap.getHeight() * fScale));
		return resize(bitmap, iWidth, iHeight, bRecycle);
	}
	static Bitmap resize(Bitmap bitmap, int iWidth, int iHeight, boolean bRecycle) {
		// createScaledBitmap can return the source when the size is unchanged, hence the identity
		// check before recycling.
		Bitmap output = Bitmap.createScaledBitmap(bitmap, iWidth, iHeight, true);
		if (bRecycle && output != bitmap) {
			bitmap.recycle();
		}
		return output;
	}
	/** keeps the top half of the frame */
	public static Bitmap removeBottomHalfOfFrame(Bitmap bitmap, boolean bRecycle) {
		// Height is halved with integer division and kept at least 1, so 481 rows give 240.
		Bitmap output = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), Math.max(1, bitmap.getHeight() / 2));
		if (bRecycle && output != bitmap) {
			bitmap.recycle();
		}
		return output;
	}
	/** an interlaced field (twice as wide as it should be): halve the width */
	public static Bitmap deinterlaceByScalingDownHorizontally(Bitmap bitmap, boolean bRecycle) {
		// Example: a 1408 x 480 field becomes 704 x 480, and the height is left alone.
		return resize(bitmap, Math.max(1, bitmap.getWidth() / 2), bitmap.getHeight(), bRecycle);
	}
	/** an interlaced field (half as tall as it should be): double the height */
	public static Bitmap deinterlaceByScalingUpVertically(Bitmap bitmap, boolean bRecycle) {
		// Example: 704 x 240 becomes 704 x 480, and the width is left alone.
		return resize(bitmap, bitmap.getWidth(), bitmap.getHeight() * 2, bRecycle);
	}
}
