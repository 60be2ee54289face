/*
 * Static helpers that log a Throwable on a commons-logging Log at warn, error or fatal level as
 * one multi-line entry: the caller's text, then the throwable's message, class, cause and full
 * stack trace.
 */
package com.aldetra.pms.commons;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.logging.Log;

public class LogHelp {

	public static void log_warn(Log logger, Throwable t, String out) {
		logger.warn(getMessage(t, out));
	}

	public static void log_error(Log logger, Throwable t, String out) {
		logger.error(getMessage(t, out));
	}

	public static void log_fatal(Log logger, Throwable t, String out) {
		logger.fatal(getMessage(t, out));
	}

	private static String getMessage(Throwable t, String out) {
		StringBuffer sb = new StringBuffer();
		sb.append(out + "\n");
		sb.append("message: " + t.getMessage() + "\n");
		sb.append("class:   " + t.getClass() + "\n");
		sb.append("cause:   " + t.getCause() + "\n");
		sb.append("message: " + getStackTrace(t) + "\n");

		return sb.toString();
	}

	/**
	 * The trace is printed into a StringWriter so it becomes part of the single log string instead
	 * of going to stderr.
	 */
	private static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		t.printStackTrace(pw);
		return sw.getBuffer().toString();
	}

}
