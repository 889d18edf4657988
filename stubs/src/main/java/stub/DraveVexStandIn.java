/*
 * Stand-in for the DraveVex authentication server, for this machine only: it is not the real
 * server. It serves the calls of com.dalrevel.client.DraveVexClient over HTTP and over HTTPS
 * with a self-signed certificate (standin.p12), with users read from users.txt.
 * Arguments: HTTP port (default 9080), HTTPS port (default 9443).
 */
package stub;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class DraveVexStandIn {

	private static final String SECRET = "secret";
	private static final String CONTEXT = "/dravevex/";
	private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

	/** username to { password, otc, email, warnings } */
	private static final Map<String, String[]> users = new HashMap<String, String[]>();
	/** username to the reset code last issued */
	private static final Map<String, String> resetCodes = new HashMap<String, String>();
	/** session id to { username, security string } */
	private static final Map<String, String[]> sessions = new HashMap<String, String[]>();
	private static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 9080;
		int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 9443;
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				DraveVexStandIn.class.getResourceAsStream("/users.txt"), StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			if (!line.startsWith("#") && line.contains(":"))
				users.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1).split(":", 4));
		}
		reader.close();

		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
		http.createContext(CONTEXT, DraveVexStandIn::handle);
		http.start();

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(DraveVexStandIn.class.getResourceAsStream("/standin.p12"), KEYSTORE_PASSWORD);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, KEYSTORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext(CONTEXT, DraveVexStandIn::handle);
		https.start();
		System.out.println("DraveVex stand-in on http://localhost:" + httpPort + CONTEXT + " and https://localhost:" + httpsPort + CONTEXT);
	}

	private static synchronized void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(CONTEXT.length());
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		try {
			String[] session = sessions.get(query.get("sessionid"));
			if (name.equals("AgentXML")) {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				reply(exchange, 200, "text/xml", agentXML(URLDecoder.decode(body, "UTF-8")).getBytes(StandardCharsets.UTF_8));
			} else if (name.equals("SCImage") && session == null && users.containsKey(query.get("username"))) {
				reply(exchange, 200, "image/jpeg", image(sessions.get(startSession(query.get("username")))[1]));
			} else if (session == null) {
				reply(exchange, 404, "text/plain", "Unknown user or session".getBytes(StandardCharsets.UTF_8));
			} else if (name.equals("SCImage")) {
				reply(exchange, 200, "image/jpeg", image(session[1]));
			} else if (name.equals("SCText")) {
				reply(exchange, 200, "text/plain", (query.get("sessionid") + "\n" + session[1]).getBytes(StandardCharsets.UTF_8));
			} else if (name.equals("DCMessage")) {
				System.out.println("Dual-channel message to " + session[0] + ": " + session[1]);
				reply(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
			} else {
				reply(exchange, 404, "text/plain", "Unknown request".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			reply(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String agentXML(String request) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)));
		String action = text(document, "Action");
		String username = text(document, "Username");
		String[] user = users.get(username);
		if (!SECRET.equals(text(document, "Secret")))
			return fail("Invalid secret");
		if (user == null)
			return fail("Unknown user");
		if ("login".equals(action)) {
			if (!user[0].equals(text(document, "Password")) || !user[1].equals(text(document, "OTC")))
				return fail("Invalid password or one-time code");
			StringBuilder warnings = new StringBuilder();
			for (String warning : user[3].split(";"))
				if (!warning.isEmpty())
					warnings.append("<Warning>").append(warning).append("</Warning>");
			return pass(warnings.toString());
		} else if ("changepin".equals(action)) {
			if (!user[0].equals(text(document, "Password")) || !user[1].equals(text(document, "OTC")))
				return fail("Invalid password or one-time code");
			user[0] = text(document, "NewPassword");
			user[1] = text(document, "NewOTC");
			return pass("");
		} else if ("getUserAttribute".equals(action)) {
			if (!"email".equals(text(document, "AttributeName")) || user[2].isEmpty())
				return fail("No such attribute");
			return pass("<AttributeValue>" + user[2] + "</AttributeValue>");
		} else if ("resetcode".equals(action)) {
			String code = String.valueOf(10000000 + random.nextInt(90000000));
			resetCodes.put(username, code);
			System.out.println("Reset code for " + username + ": " + code);
			return pass("");
		} else if ("reset".equals(action)) {
			String code = resetCodes.get(username);
			if (code == null || !code.equals(text(document, "ResetCode")))
				return fail("Invalid reset code");
			resetCodes.remove(username);
			return pass("");
		} else if ("sessionstart".equals(action)) {
			String sessionID = startSession(username);
			return pass("<SessionID>" + sessionID + "</SessionID><SecurityString>" + sessions.get(sessionID)[1] + "</SecurityString>");
		}
		return fail("Unknown action");
	}

	private static String startSession(String username) {
		String sessionID = UUID.randomUUID().toString().replace("-", "");
		String securityString = String.valueOf(1000000000L + (long) (random.nextDouble() * 9000000000L));
		sessions.put(sessionID, new String[] { username, securityString });
		return sessionID;
	}

	private static byte[] image(String securityString) throws IOException {
		BufferedImage image = new BufferedImage(220, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, 220, 50);
		graphics.setColor(Color.BLACK);
		graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
		graphics.drawString(securityString, 20, 34);
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	private static String text(Document document, String element) {
		NodeList nodes = document.getElementsByTagName(element);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	private static String pass(String content) {
		return "<?xml version=\"1.0\" ?><SASResponse><Version>3.1</Version><Result>PASS</Result>" + content + "</SASResponse>";
	}

	private static String fail(String error) {
		return "<?xml version=\"1.0\" ?><SASResponse><Version>3.1</Version><Result>FAIL</Result><Error>" + error + "</Error></SASResponse>";
	}
}
