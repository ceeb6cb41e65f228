/*
 * Stand-in for the Microsoft Translator Speak service, which the real client library
 * (com.memetix:microsoft-translator-java-api) calls and which can't be reached here.
 *
 * One loopback port that the client JVM takes as its HTTP and HTTPS proxy (http.proxyHost,
 * https.proxyHost and their ports). It answers the library's token request (a CONNECT tunnel to the
 * token host, then TLS as that host with the key in stubs/speech.jks, which the JVM also trusts
 * through javax.net.ssl.trustStore), then its Speak request, which must carry the bearer token that
 * was issued. The speech is made from the request's text and language by Debian's espeak-ng and
 * served from this port, straight to the client (requests to 127.0.0.1 bypass the proxy).
 */
package translator;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class SpeechService implements AutoCloseable {
	/** One Speak request as the service got it. */
	public static final class Request {
		public final String text;
		public final String language;

		Request(String text, String language) {
			this.text = text;
			this.language = language;
		}
	}

	private final ServerSocket server;
	private final SSLContext tls;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Map<String, byte[]> speeches = new ConcurrentHashMap<>();
	private final List<Request> requests = new CopyOnWriteArrayList<>();

	private SpeechService() throws Exception {
		KeyStore keys = KeyStore.getInstance("JKS");
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, password);
		tls = SSLContext.getInstance("TLS");
		tls.init(managers.getKeyManagers(), null, null);
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(this::accept, "speech-service");
		accept.setDaemon(true);
		accept.start();
	}

	/** Starts the service on a free loopback port. */
	public static SpeechService start() throws Exception {
		return new SpeechService();
	}

	public int port() {
		return server.getLocalPort();
	}

	/** The Speak requests answered so far, oldest first. */
	public List<Request> requests() {
		return requests;
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Thread worker = new Thread(() -> serve(socket), "speech-service-connection");
				worker.setDaemon(true);
				worker.start();
			} catch (IOException closed) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket plain = socket) {
			InputStream in = plain.getInputStream();
			String[] line = readLine(in).split(" ");
			Map<String, String> headers = readHeaders(in);
			if (line[0].equals("CONNECT")) {
				plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
						.getBytes(StandardCharsets.ISO_8859_1));
				String host = line[1].substring(0, line[1].indexOf(':'));
				try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, host, 443, false)) {
					secure.setUseClientMode(false);
					InputStream tunnel = secure.getInputStream();
					String[] inner = readLine(tunnel).split(" ");
					answer(inner[0], URI.create("https://" + host + inner[1]), readHeaders(tunnel), tunnel,
							secure.getOutputStream());
				}
			} else {
				answer(line[0], URI.create(line[1]), headers, in, plain.getOutputStream());
			}
		} catch (Exception e) {
			System.err.println("speech service: " + e);
		}
	}

	private void answer(String method, URI uri, Map<String, String> headers, InputStream in, OutputStream out)
			throws Exception {
		String path = uri.getPath();
		if (method.equals("POST") && path.equals("/v2/OAuth2-13")) {
			Map<String, String> form = parse(new String(in.readNBytes(Integer.parseInt(headers.get("content-length"))),
					StandardCharsets.UTF_8));
			// Here any client_id is accepted and client_secret is never read, unlike the real
			// token service, which issues a token only for valid credentials.
			if (!"client_credentials".equals(form.get("grant_type")) || form.get("client_id") == null) {
				respond(out, "400 Bad Request", "application/json", "{\"error\":\"invalid_request\"}");
				return;
			}
			String token = UUID.randomUUID().toString();
			// Here issued tokens stay valid for the life of the service even though the reply says
			// 600 seconds; the real service refuses a token once it has expired.
			tokens.add(token);
			respond(out, "200 OK", "application/json", "{\"token_type\":\"bearer\",\"access_token\":\"" + token
					+ "\",\"expires_in\":\"600\",\"scope\":\"" + form.get("scope") + "\"}");
		} else if (method.equals("GET") && path.equals("/V2/Ajax.svc/Speak")) {
			String bearer = headers.getOrDefault("authorization", "");
			if (!bearer.startsWith("Bearer ") || !tokens.contains(bearer.substring(7))) {
				respond(out, "401 Unauthorized", "text/plain", "invalid token");
				return;
			}
			Map<String, String> query = parse(uri.getRawQuery());
			String text = query.get("text");
			String language = query.get("language");
			byte[] speech = speak(text, language);
			String id = UUID.randomUUID() + ".wav";
			speeches.put(id, speech);
			requests.add(new Request(text, language));
			respond(out, "200 OK", "application/json",
					"\"http://127.0.0.1:" + port() + "/speech/" + id + "\"");
		} else if (method.equals("GET") && path.startsWith("/speech/") && speeches.containsKey(path.substring(8))) {
			byte[] speech = speeches.get(path.substring(8));
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: " + speech.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(speech);
			out.flush();
		} else {
			respond(out, "404 Not Found", "text/plain", "no such resource");
		}
	}

	/** espeak-ng in the dialect's voice (en-us), or else its language's (en). */
	private static byte[] speak(String text, String language) throws Exception {
		for (String voice : new String[] {language, language.split("-")[0]}) {
			Process espeak = new ProcessBuilder("espeak-ng", "-v", voice, "--stdout", text).start();
			byte[] wav = espeak.getInputStream().readAllBytes();
			if (espeak.waitFor() == 0 && wav.length > 0) {
				return wav;
			}
		}
		throw new IOException("espeak-ng has no voice for " + language);
	}

	private static void respond(OutputStream out, String status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "; charset=utf-8\r\nContent-Length: "
				+ bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(bytes);
		out.flush();
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> values = new HashMap<>();
		for (String pair : form == null ? new String[0] : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static Map<String, String> readHeaders(InputStream in) throws IOException {
		Map<String, String> headers = new HashMap<>();
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
			int colon = line.indexOf(':');
			headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		return headers;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0) {
				throw new IOException("connection closed");
			}
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}
}
