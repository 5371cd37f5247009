/*
 * Reads and writes whole text files, reporting failure through the return value instead of
 * throwing.
 */
package midatia.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class Io {

	public static String loadText(String path) {
		String ret = "";
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(path));
			String line = reader.readLine();
			while (line != null) {
				// readLine drops line terminators and none are re-added, so a file with lines "a"
				// and "b" loads as "ab"; an empty file yields an empty string.
				ret += line;
				line = reader.readLine();
			}
		} catch (IOException e) {
			// Any read failure, such as a missing file, makes the result null.
			ret = null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return ret;
	}

	public static boolean saveText(String path, String text) {
		boolean ret = true;
		File file = new File(path);
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			// Opened without append, so existing content is replaced by exactly the given text.
			FileWriter fileWriter = new FileWriter(file.getAbsoluteFile());
			BufferedWriter bufferWriter = new BufferedWriter(fileWriter);
			try {
				bufferWriter.write(text);
			} finally {
				bufferWriter.close();
			}
		} catch (IOException e) {
			ret = false;
		}
		return ret;
	}

}
