/*
 * Holds a serializable code, title and message, set once through the constructor and read back
 * through getters; the appender tests expect it posted as type 20.
 */
package com.tornetix.log4j;

import java.io.Serializable;

public class Heartbeat implements Serializable {

	private static final long serialVersionUID = 4127064573870182131L;

	protected int code;
	protected String title;
	protected String message;

	public Heartbeat(int code, String title, String message) {
		this.code = code;
		this.title = title;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}
}
