/*
 * Checks the SessionManager life cycle in a temporary directory. A session created in memory
 * becomes valid and gets a file once saved. A second manager reads it back with restoreSessionAll,
 * and removing the session deletes the file. It also checks the layout of session IDs.
 */
package lib.serv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lib.util.DataSet;

public class SessionManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void createSaveAndRestore() throws Exception {
		String dir = tmp.newFolder("session").getPath();
		Logger logger = new Logger(tmp.getRoot().getPath());
		SessionManager sm = new SessionManager(dir, logger);
		DataSet params = new DataSet();
		params.setString("USER", "alice");
		String sid = sm.createSession(params, 60000);
		assertTrue(sid.matches("\\d{54}"));
		sm.setUpdatedParameter("LANG", sid, "ja");
		sm.setProtectedParameter("ACCOUNT", sid, "a-1");
		assertFalse(sm.isValid(sid)); // not saved yet
		sm.saveSession(sid, "UTF-8");
		assertTrue(sm.isValid(sid));
		assertTrue(new File(dir, sid).isFile());

		SessionManager sm2 = new SessionManager(dir, logger);
		// Before restoring, the second manager returns an empty string for a session it does not
		// know.
		assertEquals("", sm2.getUpdatedParameter("USER", sid));
		sm2.restoreSessionAll("UTF-8", 60000);
		// Initial, updated and protected parameters all survive the round trip through the file.
		assertEquals("alice ja a-1", sm2.getUpdatedParameter("USER", sid) + " " + sm2.getUpdatedParameter("LANG", sid)
			+ " " + sm2.getProtectedParameter("ACCOUNT", sid));
		assertTrue(sm2.checkinSession(sid, 1)); // restored sessions are not busy

		sm2.removeSession(sid);
		assertFalse(new File(dir, sid).exists());
		assertEquals("", sm2.getUpdatedParameter("USER", sid));
		sm.shutdown();
		sm2.shutdown();
		logger.shutdown();
	}

	@Test
	public void sessionIdCarries128RandomBits() throws Exception {
		Logger logger = new Logger(tmp.getRoot().getPath());
		SessionManager sm = new SessionManager(tmp.newFolder("session").getPath(), logger);
		boolean wide = false;
		for (int i = 0; i < 10; i++) {
			String sid = sm.createSession(null, 60000);
			// yyyyMMddHHmmss, 39 random digits, check digit
			assertTrue(sid, sid.matches("\\d{54}"));
			int sum = 0;
			for (int j = 0; j < 53; j++) sum += sid.charAt(j);
			// Digits have codes 48 to 57, so the 53 codes sum to 2544 plus the digit sum; a digit
			// sum of 100 gives 2644 and a check digit of 4.
			assertEquals(sum % 10, sid.charAt(53) - '0');
			// At least one of the ten random parts must exceed 64 bits, which a single long could
			// not supply.
			wide |= new BigInteger(sid.substring(14, 53)).bitLength() > 64;
		}
		assertTrue(wide);
		sm.shutdown();
		logger.shutdown();
	}
}
