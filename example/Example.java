// Logs each command-line argument as an INFO event, then an error with an exception, a MessageObject and
// a Heartbeat, through the appender that log4j.configuration sets up, and shuts log4j down on its way out.

import com.tornetix.log4j.Heartbeat;
import com.tornetix.log4j.MessageObject;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class Example {

	public static void main(String[] args) {
		Logger logger = Logger.getLogger(Example.class);
		for (String arg : args) {
			logger.info(arg);
		}
		logger.error("Example failed", new IllegalStateException("something broke"));
		logger.warn(new MessageObject(42, "Disk", "disk almost full"));
		logger.info(new Heartbeat(1, "Example", "still running"));
		// Closes the appenders, so events still queued are sent and their pool threads end before
		// main returns.
		LogManager.shutdown();
	}
}
