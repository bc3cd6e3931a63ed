package lib.temp;

import java.io.IOException;
import java.io.OutputStream;

import lib.io.IOHandler;

/**
 * Reads a template file and gives a new XTemplateGenerator over it.
 */
public class XTemplateManager {

	public static XTemplateGenerator getGenerator(String path, OutputStream os) throws IOException {
		byte[] b = IOHandler.inputTextFile(path).getBytes("ISO8859_1");
		return new XTemplateGenerator(b, 0, b.length, os);
	}

}
