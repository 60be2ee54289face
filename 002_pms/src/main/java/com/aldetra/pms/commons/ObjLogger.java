package com.aldetra.pms.commons;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.aldetra.pms.rest.RestResponseLogObj;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.ResponseEntity;

/**
 * Singleton-Class for Logging Objects to defined path.
 * 
 * Unless a file name is given, the files will be named after the class and
 * method of the caller that logged the object.
 * 
 * The paths are defined to help you have all raw data logged to same root path.
 * It will be easy then to delete old data when it's not needed anymore.
 * 
 * The path to log Objects can be set by Method setObjLogPath() or preset
 * by setting Property "com.aldetra.pms.ObjLogPath"
 * 
 */

public class ObjLogger {
	private String mObjLogPath = null;
	private final Log logger = LogFactory.getLog(getClass());
	private final static ObjLogger objLogger = new ObjLogger();

	private ObjLogger() {
		setObjLogPath(System.getProperty("com.aldetra.pms.ObjLogPath"));
	}

	synchronized public void setObjLogPath(String objLogPath) {
		mObjLogPath = objLogPath;
		if (mObjLogPath != null && !mObjLogPath.endsWith(File.separator)) {
			mObjLogPath += File.separator;
		}
	}

	public String getObjLogPath() {
		return mObjLogPath;
	}

	public static ObjLogger getLog() {
		return objLogger;
	}

	public void logObject(Object obj, String subPath) {
		logObject(obj, subPath, 1);
	}

	public void logObject(Object obj, String subPath, int stackDepth) {
		if (mObjLogPath != null) {
			logObject(obj, subPath, getCallerString(stackDepth + 1) + ".ser", stackDepth + 1);
		}
	}

	public void logResponseEntity(ResponseEntity resp, String subPath, int stackDepth) {
		if (mObjLogPath != null) {
			try {
				logObject(new RestResponseLogObj(resp), subPath, getCallerString(stackDepth + 1) + ".ser",
						stackDepth + 1);
			} catch (JsonProcessingException e) {
				// Just log this, non fatal
				logger.debug("Error trying to log Object to " + '"' + mObjLogPath + subPath + '"');
				logger.debug(e);
			}
		}
	}

	public void logObject(Object obj, String subPath, String fName) {
		logObject(obj, subPath, fName, 1);
	}

	private void logObject(Object obj, String subPath, String fName, int stackDepth) {
		if (mObjLogPath != null) {
			try {
				if (subPath == null) {
					subPath = "";
				}
				if (subPath.length() > 0 && !subPath.endsWith(File.separator)) {
					subPath += File.separator;
				}
				if (fName == null) {
					fName = getCallerString(stackDepth + 1) + ".ser";
				}
				File outFile = new File(mObjLogPath + subPath + fName);
				outFile.getParentFile().mkdirs();
				try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(outFile))) {
					out.writeObject(obj);
				}
			} catch (IOException e) {
				// Just log this, non fatal
				logger.debug("Error trying to log Object to " + '"' + mObjLogPath + subPath + '"');
				logger.debug(e);
			}
		}
	}

	private static String getCallerString(int stackDepth) {
		String className = Thread.currentThread().getStackTrace()[stackDepth + 2].getClassName();
		className = className.substring(className.lastIndexOf('.') + 1);
		return className + "_" + Thread.currentThread().getStackTrace()[stackDepth + 2].getMethodName();
	}
}
