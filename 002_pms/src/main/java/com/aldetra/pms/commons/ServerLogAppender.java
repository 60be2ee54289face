/*
 * Logback appender that sends each event as a JSON object in a synchronous HTTP POST to the
 * configured url. The JSON carries the component, logger, thread, level name, message and a
 * local-time timestamp. I/O failures are printed to stderr and never logged, so the appender does
 * not feed events back into itself. setUrl must run before the first event, because a null url
 * throws NullPointerException in append.
 */
package com.aldetra.pms.commons;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ServerLogAppender extends AppenderBase<ILoggingEvent> {

	private String component;
	private URL url;
	private Gson gson = new GsonBuilder().create();

	public void setUrl(String url) throws MalformedURLException {
		this.url = new URL(url);
	}

	public String getComponent() {
		return component;
	}

	public void setComponent(String component) {
		this.component = component;
	}

	@Override
	protected void append(ILoggingEvent event) {
		final JsonObject jsonEvent = new JsonObject();
		jsonEvent.addProperty("component", component);
		jsonEvent.addProperty("logger", event.getLoggerName());
		jsonEvent.addProperty("thread", event.getThreadName());
		jsonEvent.addProperty("level", logLevelToDelphiLogLevel(event.getLevel()));
		// getMessage is the raw pattern; placeholder arguments are not filled in.
		jsonEvent.addProperty("message", event.getMessage());
		Date timestamp = new Date(event.getTimeStamp());
		// A new SimpleDateFormat for each event avoids sharing a formatter that is not
		// thread-safe. The time uses the JVM's default zone and carries no zone marker.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		jsonEvent.addProperty("timestamp", sdf.format(timestamp));

		HttpURLConnection con;
		try {
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json");
			con.setDoOutput(true);

			try (Writer writer = new OutputStreamWriter(con.getOutputStream(), Charset.forName("UTF-8"))) {
				gson.toJson(jsonEvent, writer);
				writer.flush();
				writer.close();

				// Reading the response code completes the request; any status other than 200 is
				// only reported on stderr.
				if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
					System.err.println("Error response from logging server: " + con.getResponseCode());
					System.err.println("Error message: " + con.getResponseMessage());
				}
			}
		} catch (IOException e) {
			// Don't loop
			e.printStackTrace();
		}
	}

	/**
	 * WARN is renamed to "WARNING"; any other level, such as ALL or OFF, throws
	 * IllegalArgumentException out of append.
	 */
	private static String logLevelToDelphiLogLevel(Level level) {
		// Logback-Levels werden intern als int gespeichert, in dem Sinne hochgezählt wird
		switch (level.toInt()) {
			case Level.ERROR_INT:
				return "ERROR";
			case Level.WARN_INT:
				return "WARNING";
			case Level.INFO_INT:
				return "INFO";
			case Level.DEBUG_INT:
				return "DEBUG";
			case Level.TRACE_INT:
				return "TRACE";
			default:
				throw new IllegalArgumentException("Unknown LogLevel " + level);
		}
	}
}
