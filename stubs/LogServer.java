// A stand-in for the log-collection web service that HttpWebRequestAppender posts to; the real service
// can't be had here. Started as: java stubs/LogServer.java <port> <key>
// It listens on 127.0.0.1. For each POST it reads the form field "message", URL- and Base64-decodes it to
// the XML that Util.ConvertMessageToXml writes, Base64-decodes title and body, recomputes the sign the way
// Util.ComputeHash does with its key, prints one line per message, and answers 200 when the sign holds,
// 403 when it doesn't (400 when there is no message field).

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

public class LogServer {

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		String key = args[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			int status = 400;
			String form = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
			for (String field : form.split("&")) {
				if (field.startsWith("message=")) {
					status = Receive(URLDecoder.decode(field.substring(8), "UTF-8"), key) ? 200 : 403;
				}
			}
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		System.out.println("LogServer listening on http://127.0.0.1:" + port + "/");
	}

	private static boolean Receive(String message, String key) {
		Map<String, String> m = new HashMap<String, String>();
		Matcher matcher = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(Decode(message));
		while (matcher.find()) {
			m.put(matcher.group(1), matcher.group(2));
		}
		String title = Decode(m.get("title"));
		String body = Decode(m.get("body"));
		String signed = m.get("applicationid") + body + m.get("code") + m.get("serverip") + m.get("time") + title
				+ m.get("type") + m.get("version") + key;
		boolean holds = MD5(signed).equals(m.get("sign"));
		System.out.println("applicationid=" + m.get("applicationid") + " type=" + m.get("type") + " code=" + m.get("code")
				+ " time=" + m.get("time") + " serverip=" + m.get("serverip") + " title=" + title
				+ " body=" + body.replace("\r", "\\r").replace("\n", "\\n")
				+ (holds ? " sign holds" : " sign FAILS"));
		return holds;
	}

	private static String Decode(String base64) {
		return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
	}

	private static String MD5(String text) {
		StringBuffer sb = new StringBuffer();
		try {
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
