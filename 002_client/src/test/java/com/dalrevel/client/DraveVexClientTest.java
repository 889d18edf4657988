/*
 * Runs each DraveVexClient call against the DraveVexStandIn server and repeats every check on two
 * clients: one set by setters to plain HTTP on port 9080 and one built from the client.properties
 * resource beside com.dalrevel.client.test.Test. The server keeps users, reset codes and sessions
 * in memory across tests and across both clients, so tests that change a user restore it or
 * consume what they create within the loop. Values the server only prints, such as reset codes,
 * are read back by capturing System.out.
 */
package com.dalrevel.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import stub.DraveVexStandIn;

/**
 * Each call of the client against the stand-in server, over HTTP with a client configured by
 * setters and over HTTPS (self-signed) with one configured by properties.
 */
public class DraveVexClientTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		DraveVexStandIn.main(new String[0]);
	}

	/** Over HTTP, set up by setters; over HTTPS, by the Test program's client.properties. */
	private static List<DraveVexClient> clients() throws Exception {
		DraveVexClient http = new DraveVexClient();
		http.setServer("localhost");
		http.setPort(9080);
		http.setContext("dravevex");
		http.setSecret("secret");
		Properties properties = new Properties();
		// getResourceAsStream resolves the name relative to the Test class's package, so the file
		// must sit in com/dalrevel/client/test on the classpath; if it is absent the stream is
		// null and load throws.
		InputStream in = com.dalrevel.client.test.Test.class.getResourceAsStream("client.properties");
		properties.load(in);
		in.close();
		return Arrays.asList(http, new DraveVexClient(properties));
	}

	private static void assertJpeg(byte[] bytes) {
		// Checks only the JPEG start-of-image marker; copyOf pads with zeros, so a body shorter
		// than two bytes fails the assertion instead of throwing.
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, Arrays.copyOf(bytes, 2));
	}

	@Test
	public void loginReturnsWarnings() throws Exception {
		for (DraveVexClient client : clients()) {
			assertTrue(client.login("alice", "alice-pass", "1234"));
			assertEquals(Arrays.asList("Your password expires in 5 days", "Your account is due for review"), client.getWarnings());
		}
	}

	@Test
	public void changePINReplacesPasswordAndCode() throws Exception {
		for (DraveVexClient client : clients()) {
			// The second changePIN puts the original password and code back, so the next client in
			// the loop and later tests can log in with them again.
			assertTrue(client.changePIN("carol", "carol-pass", "new-pass", "4321", "8765"));
			assertFalse(client.login("carol", "carol-pass", "4321"));
			assertTrue(client.login("carol", "new-pass", "8765"));
			assertTrue(client.changePIN("carol", "new-pass", "carol-pass", "8765", "4321"));
		}
	}

	@Test
	public void getUserAttributeReadsEmail() throws Exception {
		for (DraveVexClient client : clients())
			assertEquals("alice@example.com", client.getUserAttribute("alice", "email"));
	}

	@Test
	public void resetCodeThenResetOnOneClient() throws Exception {
		for (DraveVexClient client : clients()) {
			PrintStream out = System.out;
			ByteArrayOutputStream log = new ByteArrayOutputStream();
			// The server prints the reset code instead of returning it, so System.out is captured
			// while resetCode runs and the digits are matched from that log.
			System.setOut(new PrintStream(log, true));
			try {
				assertTrue(client.resetCode("alice"));
			} finally {
				System.setOut(out);
			}
			Matcher code = Pattern.compile("Reset code for alice: (\\d+)").matcher(log.toString());
			assertTrue(code.find());
			assertTrue(client.reset("alice", code.group(1)));
			// A reset code works once, since the server drops it after a successful reset, so
			// reusing it must fail.
			assertFalse(client.reset("alice", code.group(1)));
		}
	}

	@Test
	public void sessionSecurityStringAndDualChannelMessage() throws Exception {
		for (DraveVexClient client : clients()) {
			String sessionID = client.startSession("alice");
			String securityString = client.getSecurityString();
			// The server's security string is ten digits, and the same string must come back when
			// looked up by the session's ID.
			assertEquals(10, securityString.length());
			assertEquals(securityString, client.getSecurityString(sessionID));
			assertTrue(client.dualChannelMessage(sessionID));
			assertFalse(client.startSession("alice", "web login").isEmpty());
		}
	}

	@Test
	public void singleChannelImages() throws Exception {
		for (DraveVexClient client : clients()) {
			String sessionID = client.startSession("alice");
			assertJpeg(client.sendImageRequestBySessionId(sessionID));
			assertEquals("image/jpeg", client.getContentType());
			assertJpeg(client.sendImageRequestByUsername("alice"));
			InputStream in = client.singleChannelImage(sessionID);
			assertJpeg(in.readAllBytes());
			in.close();
		}
	}

	@Test
	public void sendRequestOfRawRequest() throws Exception {
		String request = "<?xml version=\"1.0\" ?><SASRequest><Version>3.1</Version><Action>getUserAttribute</Action>"
				+ "<Secret>secret</Secret><Username>alice</Username><AttributeName>email</AttributeName></SASRequest>";
		for (DraveVexClient client : clients()) {
			String response = client.sendRequest(request);
			assertTrue(response.contains("<AttributeValue>alice@example.com</AttributeValue>"));
			assertEquals(request, client.getRequest());
			assertEquals(response, client.getResponse());
			// A context the server does not serve must make sendRequest give an empty string
			// rather than throw; leaving it changed is harmless because clients() builds new
			// clients for each test.
			client.setContext("missing");
			assertEquals("", client.sendRequest(request));
		}
	}

	@Test
	public void failuresReportTheServersError() throws Exception {
		for (DraveVexClient client : clients()) {
			assertFalse(client.login("alice", "alice-pass", "9999"));
			assertEquals("Invalid password or one-time code", client.getError());
			assertNull(client.getUserAttribute("alice", "phone"));
			assertEquals("No such attribute", client.getError());
			assertFalse(client.reset("alice", "00000000"));
			assertEquals("Invalid reset code", client.getError());
			// A failed session start is expected to give an empty ID, and an unknown session ID no
			// image, as null.
			assertEquals("", client.startSession("nobody"));
			assertEquals("Unknown user", client.getError());
			assertNull(client.sendImageRequestBySessionId("unknown"));
		}
	}

	@Test
	public void testProgramWritesTuringJpg() throws Exception {
		// The old image is deleted first so the assertion proves this run of Test.main wrote it;
		// the path is relative to the working directory.
		File image = new File("Turing.jpg");
		image.delete();
		com.dalrevel.client.test.Test.main(new String[0]);
		assertJpeg(Files.readAllBytes(image.toPath()));
	}
}
