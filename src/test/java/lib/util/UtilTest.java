/*
 * Checks that hex escaping round-trips non-ASCII text, and that Util.exec returns within the
 * timeout for a command writing a million bytes.
 */
package lib.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilTest {

	@Test
	public void hexEscapeRoundTripKeepsJapanese() throws Exception {
		String text = "\u65e5\u672c\u8a9e a,b=\u00e9\u0100";
		assertEquals(text, Util.decodeHexEscape(Util.encodeHexEscape(text, '%'), '%'));
	}

	@Test(timeout = 10000)
	public void execWaitsForCommandWithLargeOutput() throws Exception {
		Util.exec("head -c 1000000 /dev/zero", true);
	}

}
