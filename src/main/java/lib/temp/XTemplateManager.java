package lib.temp;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import lib.io.IOHandler;

/**
 * Keeps template files in memory (read again when a file's time or length changes)
 * and gives a new XTemplateGenerator over them for each use.
 */
public class XTemplateManager {

	private static Hashtable<String,Object[]> templates = new Hashtable<String,Object[]>();

	private XTemplateManager() {}

	public static XTemplateGenerator getGenerator(String path, OutputStream os) throws IOException {
		File f = new File(path);
		Long lastModified = f.lastModified();
		Long length = f.length();
		byte[] b;
		synchronized (templates) {
			Object[] entry = templates.get(path);
			if (entry == null || !lastModified.equals(entry[0]) || !length.equals(entry[1])) {
				entry = new Object[] { lastModified, length, IOHandler.inputTextFile(path).getBytes("ISO8859_1") };
				templates.put(path, entry);
			}
			b = (byte[]) entry[2];
		}
		return new XTemplateGenerator(b, 0, b.length, os);
	}

}
