/*
 * Static helpers for the appender: signing a LogMessage, rendering it as XML, and collecting local
 * IP addresses. ComputeHash and ConvertMessageToXml format the time with the same pattern, so both
 * see the same value to the second.
 */
package com.tornetix.log4j.util;

import com.tornetix.log4j.LogMessage;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;

import org.apache.log4j.helpers.LogLog;

public class Util {
	
	/**
	 * Joins ID, body, code, server IP, time, title, type and version in this fixed order with no
	 * separators, then appends the key and hashes the result. Reordering the fields changes every
	 * signature, and a null field contributes the text "null".
	 */
	public static String ComputeHash(LogMessage message, String key) {
		StringBuffer sb = new StringBuffer();

		sb.append(String.valueOf(message.getApplicationID()));
		sb.append(message.getBody());
		sb.append(String.valueOf(message.getCode()));
		sb.append(message.getServerIP());

		// Uses the JVM's default time zone. A new formatter on each call avoids sharing
		// SimpleDateFormat, which is not thread-safe, across logging threads.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sb.append(df.format(message.getTime()));

		sb.append(message.getTitle());
		sb.append(message.getType());
		sb.append(message.getVersion());

		// logged before the key is appended so the key stays out of the log
		LogLog.debug(sb.toString());

		sb.append(key);

		return MD5.compute(sb.toString());
	}

	/**
	 * Returns null for a null message. Title and body are Base64-encoded from UTF-8, so markup
	 * characters in them cannot break the XML, while the other fields are inserted as they are.
	 * The result is "" if the encoding fails.
	 */
	public static String ConvertMessageToXml(LogMessage message) {
		
		if(message == null) return null;
		
		String xml = "";

		try {
			xml = new StringBuilder()
					.append("<message><applicationid>")
					.append(String.valueOf(message.getApplicationID()))
					.append("</applicationid>")
					.append("<version>").append(message.getVersion())
					.append("</version>")
					.append("<type>").append(message.getType())
					.append("</type>")
					.append("<code>")
					.append(String.valueOf(message.getCode()))
					.append("</code>")
					.append("<title>")
					.append(new String(Base64.encode(message.getTitle().getBytes("UTF-8"))))
					.append("</title>")
					.append("<body>")
					.append(new String(Base64.encode(message.getBody().getBytes("UTF-8"))))
					.append("</body>")
					.append("<time>")
					.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(message.getTime()))
					.append("</time>")
					.append("<serverip>").append(message.getServerIP())
					.append("</serverip>")
					.append("<sign>").append(message.getSign())
					.append("</sign>").append("</message>").toString();
		} catch (UnsupportedEncodingException e1) {
			LogLog.error(e1.getMessage());
		}

		return xml;
	}

	/**
	 * Returns the address that the local host name resolves to, or "" when it cannot be resolved.
	 */
	public static String catchLocalIP(){
		InetAddress ia = null;
		try {
			ia = InetAddress.getLocalHost();
			return ia.getHostAddress();
		} catch (UnknownHostException e) {
			LogLog.error(e.getMessage());
		}
		return "";
	}
	
	public static String catchLocalIPs() {

		String ips = "";

		try {
			Enumeration<NetworkInterface> netIf = NetworkInterface.getNetworkInterfaces();
			while (netIf.hasMoreElements()) {
				NetworkInterface nwi = netIf.nextElement();
				Enumeration<InetAddress> address = nwi.getInetAddresses();
				while (address.hasMoreElements()) {
					InetAddress in = address.nextElement();
					if (in.isSiteLocalAddress()) {
						if (ips.equals("")) {
							ips = in.getHostAddress();
						} else {
							ips = ips + "," + in.getHostAddress();
						}
					}
				}
			}
		} catch (SocketException e) {
			LogLog.error(e.getMessage());
		}
		return ips;

	}
}
