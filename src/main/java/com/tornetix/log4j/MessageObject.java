/*
 * Wraps a log payload with a numeric code and a title. Logging one makes the appender use its
 * code, title and text in place of the defaults drawn from the event.
 */
package com.tornetix.log4j;

import java.io.Serializable;

public class MessageObject implements Serializable {

	private static final long serialVersionUID = -3160890905225225099L;

	protected int code;
	protected String title;
	protected Object message;

	public int getCode() {
		return code;
	}

	public Object getMessage() {
		return message;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Returns an empty string for a null payload, otherwise the payload's string form.
	 */
	public String getMessageInfo() {
		StringBuffer sb = new StringBuffer();
		if (message != null) {
			if (message instanceof String) {
				sb.append((String) message);
			} else {
				sb.append(message.toString());
			}
		}
		return sb.toString();
	}

	@SuppressWarnings("unused")
	private MessageObject() {
	}

	public MessageObject(Object message) {
		// An omitted code defaults to 0 and an omitted title to "", which leaves the appender's
		// default title in place.
		this(0, "", message);
	}

	public MessageObject(String title, Object message) {
		this(0, title, message);
	}

	public MessageObject(int code, Object message) {
		this(code, "", message);
	}

	public MessageObject(int code, String title, Object message) {
		this.code = code;
		this.title = title;
		this.message = message;
	}

	public String toString() {
		return this.getMessageInfo();
	}
}
