/*
 * Holds the fields of one outgoing log message. The appender in this package sets the protected
 * fields directly, and Util.ComputeHash and Util.ConvertMessageToXml read them back through the
 * getters to sign and serialize the message.
 */
package com.tornetix.log4j;

import java.io.Serializable;
import java.util.Date;

public class LogMessage implements Serializable{

	private static final long serialVersionUID = -3741324274125416781L;

	protected String Version;
	/**
	 * The appender sets "10" for ordinary events and "20" for heartbeats.
	 */
	protected String Type;
	/**
	 * Formatted to the second in both the hash and the XML.
	 */
	protected Date Time;
	/**
	 * Not included in the signature or the XML output.
	 */
	private String MessageID;
	protected int Code;
	protected String Title;
	protected String Body;
	protected int ApplicationID;
	protected String ServerIP;
	/**
	 * A hash over the other fields plus the key; it must be recomputed whenever any signed field
	 * changes.
	 */
	protected String Sign;

	public String getMessageID() {
		return MessageID;
	}

	public void setMessageID(String messageID) {
		MessageID = messageID;
	}

	public int getApplicationID() {
		return ApplicationID;
	}

	public void setApplicationID(int applicationID) {
		ApplicationID = applicationID;
	}

	public String getBody() {
		return Body;
	}

	public void setBody(String body) {
		Body = body;
	}

	public int getCode() {
		return Code;
	}

	public void setCode(int code) {
		Code = code;
	}

	public String getServerIP() {
		return ServerIP;
	}

	public void setServerIP(String serverIP) {
		ServerIP = serverIP;
	}

	public String getSign() {
		return Sign;
	}

	public void setSign(String sign) {
		Sign = sign;
	}

	public Date getTime() {
		return Time;
	}

	public void setTime(Date time) {
		Time = time;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getType() {
		return Type;
	}

	public void setType(String type) {
		Type = type;
	}

	public String getVersion() {
		return Version;
	}

	public void setVersion(String version) {
		Version = version;
	}
}
