/*
 * Sends each log4j event as a signed message to an HTTP endpoint. append first checks that
 * applicationID, url and key are set. CreateMessage then fills a LogMessage with defaults drawn
 * from the event and lets a MessageObject or Heartbeat payload override them, and Util.ComputeHash
 * signs the result with key. SendMessage turns the message into XML, then Base64, then URL
 * encoding, and queues a PostData task. The POST runs on a fixed pool of ten threads shared by
 * every instance of the appender, so logging calls do not wait on the network.
 */
package com.tornetix.log4j;

import com.tornetix.log4j.util.Base64;
import com.tornetix.log4j.util.Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

public class HttpWebRequestAppender extends AppenderSkeleton {

	/**
	 * The rendered message is cut at this many characters before the level prefix is added.
	 */
	private final int TITLE_LENGTH = 60;

	private static final int POOL_SIZE = 10;
	/**
	 * The pool is static, so all appender instances share it; close shuts it down for all of them,
	 * and SendMessage builds a new one when needed.
	 */
	private static ExecutorService executorService = Executors.newFixedThreadPool(POOL_SIZE);
	
	private int applicationID;
	private String url;
	private String key;

	public int getApplicationID() {
		return applicationID;
	}

	public void setApplicationID(int applicationID) {
		this.applicationID = applicationID;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	protected void append(LoggingEvent event) {

		// A missing setting only skips the event with a warning; nothing is thrown to the caller.
		if (!isRunabled(event)) {
			return;
		}

		LogMessage message = CreateMessage(event);
		SendMessage(message);
	}

	/**
	 * The checks run in order and only the first failure is reported; for example, an
	 * applicationID of 0 warns about the ID even when url is also empty.
	 */
	private boolean isRunabled(LoggingEvent event) {

		if (applicationID <= 0) {
			LogLog.warn("Runable is false : ApplicationID <= 0");
			return false;
		}

		if (url == null || url.equals("")) {
			LogLog.warn("Runable is false : Url is null");
			return false;
		}

		if (key == null || key.equals("")) {
			LogLog.warn("Runable is false : Key is null");
			return false;
		}

		return true;
	}

	private LogMessage CreateMessage(LoggingEvent event) {
		LogMessage message = new LogMessage();

		message.ApplicationID = applicationID;
		message.Version = "1.0";
		message.Type = "10";
		message.Code = 0;
		message.Title = GetMessageDefaultTitle(event);
		message.Body = GetMessageDefaultBody(event);
		message.Time = new Date();
		message.ServerIP = Util.catchLocalIPs();

		// A MessageObject keeps the default title when its own title is null or empty, but it
		// always replaces the body, so a null payload gives an empty body.
		if (event.getMessage() != null && event.getMessage() instanceof MessageObject) {
			MessageObject mo = (MessageObject) event.getMessage();
			message.Type = "10";
			if (mo.getTitle() != null && !"".equals(mo.getTitle())) {
				message.Title = mo.getTitle();
			}
			message.Code = mo.getCode();
			message.Body = mo.getMessageInfo();
		}

		// A Heartbeat marks the message as type "20" and replaces code, title and body outright,
		// with no fallback for an empty title.
		if (event.getMessage() != null && event.getMessage() instanceof Heartbeat) {
			Heartbeat hb = (Heartbeat) event.getMessage();
			message.Type = "20";
			message.Code = hb.getCode();
			message.Title = hb.getTitle();
			message.Body = hb.getMessage();
		}

		// Signing must come last because the hash covers the final field values; changing any
		// signed field afterwards would leave Sign stale.
		message.Sign = Util.ComputeHash(message, key);

		return message;
	}

	private String GetMessageDefaultTitle(LoggingEvent event) {
		String title = "";
		if (event.getMessage() != null) {
			String msg = event.getRenderedMessage();
			// For example, a 75-character ERROR message becomes "[ERROR]" plus its first 60
			// characters plus "...". A message of exactly 60 characters also gets the ellipsis.
			if (msg.length() >= TITLE_LENGTH) {
				title = msg.substring(0, TITLE_LENGTH) + "...";
			} else {
				title = msg;
			}
		}

		title = "[" + event.getLevel().toString() + "]" + title;

		return title;
	}

	private String GetMessageDefaultBody(LoggingEvent event) {
		StringBuffer sb = new StringBuffer();

		if (layout != null) {
			sb.append(layout.format(event));
			sb.append(Layout.LINE_SEP);
			// When the layout does not print throwables itself, the stack trace lines are appended
			// here with no separators between them.
			if (layout.ignoresThrowable()) {
				String[] s = event.getThrowableStrRep();
				if (s != null) {
					for (int i = 0; i < s.length; i++) {
						sb.append(s[i]);
					}
				}
			}
		} else if (event.getThrowableStrRep() != null) {
			String[] s = event.getThrowableStrRep();
			for (int i = 0; i < s.length; i++) {
				sb.append(s[i]);
			}
		}

		// If neither the layout nor a throwable produced text, the body falls back to the rendered
		// message.
		if (sb.toString().length() <= 0) {
			sb.append(event.getRenderedMessage());
		}

		return sb.toString();
	}

	private void SendMessage(LogMessage message) {
		try {
			String xml = Util.ConvertMessageToXml(message);
			// The UTF-8 bytes of the XML are Base64-encoded and then URL-encoded, so they can
			// travel as the single form value "message".
			String base64string = new String(Base64.encode(xml.getBytes("UTF-8")));
			String data = URLEncoder.encode(base64string, "UTF-8");
			
			// The pool is rebuilt if close has already run, so a later append still sends.
			if(executorService == null){
				executorService = Executors.newFixedThreadPool(POOL_SIZE);
			}
			
			executorService.execute(new PostData(data));
		} catch (Exception ex) {
			LogLog.error(ex.getMessage());
		}
	}

	@Override
	public void close() {
		if (executorService != null) {
			executorService.shutdown();
			executorService = null;
		}
	}

	@Override
	public boolean requiresLayout() {
		// No layout is demanded; GetMessageDefaultBody works without one.
		return false;
	}
	
	/**
	 * The class is inner rather than static, so each task reads the enclosing appender's url at
	 * the moment it runs on a pool thread.
	 */
	class PostData implements Runnable {	
		private String data = "";
		public PostData(String message) {
			this.data = message;
		}
		
		@Override
		public void run() {
			PostMessage(data);
		}
		
		private void PostMessage(String data){
			// An empty payload sends nothing.
			if(data.isEmpty()) return;
			
			URL u = null;
			HttpURLConnection con = null;
			StringBuffer sb = new StringBuffer();
			sb.append("message=");
			sb.append(data);
			
			LogLog.debug(data);
			
			try {
				u = new URL(url);
				con = (HttpURLConnection) u.openConnection();
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setDoInput(true);
				con.setUseCaches(false);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// 参数写入request
				OutputStreamWriter osw = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
				osw.write(sb.toString());
				osw.flush();
				osw.close();
			} catch (Exception e) {
				LogLog.error(e.getMessage());
			}
			
			// The response is read only to log it at debug level; its content affects nothing
			// else.
			StringBuffer response = new StringBuffer();
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
				String temp;
				while (( temp = br.readLine()) != null){
					response.append(temp);
					response.append("\n");
				}
				br.close();
			}catch (Exception e) {
				LogLog.error(e.getMessage());
			}finally{
				if(con != null){
					con.disconnect();
				}
			}
			
			LogLog.debug(response.toString());
		}
	}

}
