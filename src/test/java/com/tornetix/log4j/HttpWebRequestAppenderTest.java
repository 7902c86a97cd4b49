/*
 * Tests HttpWebRequestAppender end to end against an in-process HTTP server on a free loopback
 * port. Each test configures appenders on the root logger through properties and logs an event. It
 * then takes the posted form body from a queue and decodes it. Next unwraps the message field,
 * URL-decoding and then Base64-decoding it to XML, and reads its flat elements. The server starts
 * before each test, and log4j is shut down and the server stopped after it, so one test's
 * appenders don't post into the next.
 */
package com.tornetix.log4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Layout;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class HttpWebRequestAppenderTest {

	private static final String KEY = "secret";

	private HttpServer server;
	/**
	 * The server's handler thread fills this queue and Next drains it, so a blocking queue hands
	 * request bodies across the two threads.
	 */
	private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	private final Logger logger = Logger.getLogger(HttpWebRequestAppenderTest.class);

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the OS pick a free port, which Url reads back from the server address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/log", exchange -> {
			// The \A delimiter makes next() return the whole request body as one token.
			received.add(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
			// A length of -1 sends the 200 with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		// Shutting log4j down first closes the appenders before the server they post to goes away.
		LogManager.shutdown();
		// Waits at most one second for open exchanges to finish.
		server.stop(1);
	}

	private String Url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/log";
	}

	// each appender as { name, applicationID, url, key }, all on the root logger, as log4j.properties writes them
	private void Configure(String[]... appenders) {
		Properties p = new Properties();
		// With three appenders this becomes e.g. "INFO, noApplicationID, noUrl, noKey".
		StringBuffer root = new StringBuffer("INFO");
		for (String[] a : appenders) {
			root.append(", ").append(a[0]);
			String prefix = "log4j.appender." + a[0];
			p.setProperty(prefix, HttpWebRequestAppender.class.getName());
			p.setProperty(prefix + ".applicationID", a[1]);
			p.setProperty(prefix + ".url", a[2]);
			p.setProperty(prefix + ".key", a[3]);
		}
		p.setProperty("log4j.rootLogger", root.toString());
		PropertyConfigurator.configure(p);
	}

	private void Configure() {
		// The single default appender is named http, uses applicationID 7, and posts to this
		// server's URL with the test key.
		Configure(new String[] { "http", "7", Url(), KEY });
	}

	// form field "message" -> URL-decoded -> Base64-decoded XML -> its fields, title and body decoded
	private Map<String, String> Next() throws Exception {
		String form = received.poll(10, TimeUnit.SECONDS);
		assertNotNull("no message arrived", form);
		// The body must hold only this field, and substring(8) drops the 8-character "message="
		// prefix.
		assertTrue(form, form.startsWith("message="));
		String xml = Decode(URLDecoder.decode(form.substring(8), "UTF-8"));
		Map<String, String> m = new HashMap<String, String>();
		// Matches only leaf elements without nested tags, keyed by tag name; a repeated tag keeps
		// its last value.
		Matcher matcher = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(xml);
		while (matcher.find()) {
			m.put(matcher.group(1), matcher.group(2));
		}
		// A missing title or body gives null here, and decoding null throws, failing the test.
		m.put("title", Decode(m.get("title")));
		m.put("body", Decode(m.get("body")));
		return m;
	}

	private static String Decode(String base64) {
		return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
	}

	@Test
	public void plainEventWithExceptionIsSignedAndPosted() throws Exception {
		Configure();
		logger.error("failed", new IllegalStateException("boom"));

		Map<String, String> m = Next();
		// A plain message with a Throwable is expected as type 10, code 0, with the level in
		// brackets before the title and the exception's toString at the start of the body.
		assertEquals("7", m.get("applicationid"));
		assertEquals("10", m.get("type"));
		assertEquals("0", m.get("code"));
		assertEquals("[ERROR]failed", m.get("title"));
		assertTrue(m.get("body"), m.get("body").startsWith("java.lang.IllegalStateException: boom"));
		// The sign covers the field values in alphabetical order of their tag names, followed by
		// the key.
		String signed = m.get("applicationid") + m.get("body") + m.get("code") + m.get("serverip") + m.get("time")
				+ m.get("title") + m.get("type") + m.get("version") + KEY;
		StringBuffer md5 = new StringBuffer();
		for (byte b : MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8))) {
			// For a Byte argument, %02x prints the unsigned value, so -1 still prints as ff.
			md5.append(String.format("%02x", b));
		}
		assertEquals(md5.toString(), m.get("sign"));
	}

	@Test
	public void eventIsPostedOnTheConnectionItOpens() throws Exception {
		// A bare socket with backlog 1, instead of the HttpServer, lets the test read the raw
		// request line.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// accept throws after 10 seconds, failing the test if nothing connects.
			socket.setSoTimeout(10000);
			Configure(new String[] { "http", "7", "http://127.0.0.1:" + socket.getLocalPort() + "/log", KEY });
			logger.info("one connection");
			try (Socket s = socket.accept()) {
				assertEquals("POST /log HTTP/1.1", new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine());
			}
		}
	}

	@Test
	public void messageObjectCarriesItsCodeTitleAndBody() throws Exception {
		Configure();
		// A MessageObject supplies code, title and body itself; type stays 10 and the title gets
		// no level prefix.
		logger.warn(new MessageObject(42, "disk", "disk almost full"));

		Map<String, String> m = Next();
		assertEquals("10", m.get("type"));
		assertEquals("42", m.get("code"));
		assertEquals("disk", m.get("title"));
		assertEquals("disk almost full", m.get("body"));
	}

	@Test
	public void heartbeatIsSentAsType20() throws Exception {
		Configure();
		// A Heartbeat switches the type to 20 and maps its message to the body.
		logger.info(new Heartbeat(3, "alive", "still running"));

		Map<String, String> m = Next();
		assertEquals("20", m.get("type"));
		assertEquals("3", m.get("code"));
		assertEquals("alive", m.get("title"));
		assertEquals("still running", m.get("body"));
	}

	@Test
	public void incompleteSettingsSendNothing() throws Exception {
		// Each appender lacks one setting: applicationID 0, an empty URL, or an empty key.
		Configure(new String[] { "noApplicationID", "0", Url(), KEY },
				new String[] { "noUrl", "7", "", KEY },
				new String[] { "noKey", "7", Url(), "" });
		logger.error("not sent");

		// Waits a full second; any body arriving means an incomplete appender still posted.
		assertNull(received.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void longMessageTitleIsCutAndLayoutWritesBody() throws Exception {
		Configure();
		Logger.getRootLogger().getAppender("http").setLayout(new PatternLayout("%p: %m"));
		// Seventy characters, longer than the sixty the title keeps.
		String text = "0123456789012345678901234567890123456789012345678901234567890123456789";
		logger.info(text);

		Map<String, String> m = Next();
		// The title keeps the first 60 characters and appends "...", and the layout shapes only
		// the body, including its line separator.
		assertEquals("[INFO]" + text.substring(0, 60) + "...", m.get("title"));
		assertEquals("INFO: " + text + Layout.LINE_SEP, m.get("body"));
	}

	@Test
	public void shutdownSendsWhatIsQueuedEndsThePoolAndANewAppenderSendsAgain() throws Exception {
		Configure();
		logger.info("before shutdown");
		// Shutdown comes straight after logging, yet the queued event must still be posted.
		LogManager.shutdown();
		assertEquals("[INFO]before shutdown", Next().get("title"));
		// Default executor threads are named pool-N-thread-M; every such thread must end within 5
		// seconds of shutdown.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("pool-")) {
				t.join(5000);
				assertFalse(t.getName(), t.isAlive());
			}
		}

		// Configuring again after shutdown must give an appender that posts normally.
		Configure();
		logger.info("after shutdown");
		assertEquals("[INFO]after shutdown", Next().get("title"));
	}
}
