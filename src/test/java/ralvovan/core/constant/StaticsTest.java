/*
 * Checks that a logger keeping only tagged messages writes the text wrapped by Statics.error as a
 * red font tag and drops untagged notices, and that stripping tags as the logs command does leaves
 * an ###ERROR### marker. It also checks that idPrefix returns the part before '$', the whole
 * string when there is no '$', and an empty string for null.
 */
package ralvovan.core.constant;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import lib.io.IOHandler;
import lib.serv.Logger;

public class StaticsTest {

	@Test
	public void errorTagIsRedLineThatLogsStrips() throws Exception {
		File dir = Files.createTempDirectory("statics").toFile();
		Logger logger = new Logger(dir.getPath(), "t_");
		logger.setOnlyTaggedMessage(true);
		logger.printNotice("untagged line");
		logger.printError("SocketManager: startup failed. " + Statics.error("failed boom"));
		logger.shutdown();
		String text = "";
		// Polls the log directory up to 100 times, 50 ms apart (about 5 s), until the first file
		// in it contains "boom". If no file appears, text stays empty and the assertion fails.
		for (int i = 0; i < 100 && text.indexOf("boom") == -1; i++) {
			Thread.sleep(50);
			String[] names = dir.list();
			if (names.length > 0) text = IOHandler.inputTextFile(new File(dir, names[0]).getPath());
		}
		assertTrue(text, text.indexOf("<font color=\"red\">failed boom</font>") != -1);
		assertEquals(-1, text.indexOf("untagged"));
		// as SocketManager's logs command prints it
		String shown = text.replaceAll("<span class=\"log\">", "").replaceAll("</span>", "").replaceAll("<br>", "\r\n")
				.replaceAll("<font color=\"red\">", "###ERROR### ").replaceAll("</font>", "");
		assertTrue(shown, shown.trim().endsWith(": ###ERROR### failed boom"));
		assertEquals("123", Statics.idPrefix("123$abc"));
		assertEquals("123", Statics.idPrefix("123"));
		assertEquals("", Statics.idPrefix(null));
	}
}
