package com.aldetra.pms.commons;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * General helper functions for file actions
 * 
 */

public class FileHelp {
	/*
	 * Writes a String to a File on the disk
	 * Creates path if necessary.
	 */
	public static void writeStringToFile(String fName, String value, boolean append) throws IOException {
		if (fName == null || fName.isEmpty()) {
			return;
		}
		int idx = fName.lastIndexOf(System.getProperty("file.separator"));
		if (idx > 0) {
			String path = fName.substring(0, idx);
			File pathFile = new File(path);
			pathFile.mkdirs();
		}
		try (FileWriter outFile = new FileWriter(fName, append)) {
			if (value != null) {
				outFile.write(value);
			}
		}
	}
}
