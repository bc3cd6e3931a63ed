/*
 * Writes one line at each level through a Logger into a temporary folder, then checks the day's
 * print log file for the exact lines and their format.
 */
package lib.serv;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lib.util.Util;

public class LoggerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesLinesToTheDaysFile() throws Exception {
		Logger logger = new Logger(tmp.getRoot().getPath(), "app_");
		String day = Util.formatDate2(System.currentTimeMillis()).substring(0, 10);
		logger.printNotice("first");
		logger.printDebug("hidden"); // below the default NOTICE level
		logger.printWarn("second", 5);
		logger.printError("third");
		logger.println("fourth"); // no level, no tag
		File file = new File(tmp.getRoot(), "app_" + day + "_print.log");
		String text = "";
		// Polled for up to about five seconds, because lines may reach the file after the calls
		// return.
		for (int i = 0; i < 100 && !text.contains("fourth"); i++) {
			Thread.sleep(50);
			if (file.exists()) text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		}
		String t = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d: \\[" + Thread.currentThread().getName() + "\\] ";
		// Each line starts with the timestamp and the thread name; printWarn's number comes before
		// the level tag, and lines end in CRLF.
		assertTrue(text, text.matches(t + "\\[NOTICE\\] first\r\n" + t + "\\[5\\] \\[WARN\\] second\r\n" + t + "\\[ERROR\\] third\r\n" + t + "fourth\r\n"));
		logger.shutdown();
	}
}
