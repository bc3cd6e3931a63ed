/*
 * Feeds MIMEDecoder a message one line at a time and records each callback as a text line, so the
 * whole sequence of header, part-start, body and part-end events is compared at once. The cases
 * cover address clean-up, encoded-word subjects, transfer encodings, parameter parsing, and part
 * numbering by nesting level and sibling index.
 */
package lib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class MIMEDecoderTest {

	@Test
	public void decodesMultipartIntoParts() throws Exception {
		final StringBuffer sb = new StringBuffer();
		MIMEDecoder d = new MIMEDecoder() {
			public void start(String from, List<String> toList, String subject, long date) {
				sb.append("start " + from + " " + toList + " " + subject + " " + date + "\n");
			}
			public void startPart(int level, int index, String filename) {
				// getCurrentHeader gives the header of the part being started; a part with no
				// filename prints an empty one, hence the double space.
				sb.append("startPart " + level + " " + index + " " + filename + " " + getCurrentHeader("Content-Type") + "\n");
			}
			public void parse(byte[] data, int level, int index) {
				try {
					sb.append("parse " + level + " " + index + " |" + new String(data, "ISO8859_1") + "|\n");
				} catch (Exception e) { throw new RuntimeException(e); }
			}
			public void endPart(int level, int index) {
				sb.append("endPart " + level + " " + index + "\n");
			}
		};
		String msg =
			"From: <Alice@Example.com>\n" +
			"To: bob@example.com, carol@example.com\n" +
			"Subject: =?utf-8?B?SGVsbG8gd29ybGQ=?=\n" +
			"Date: Mon, 1 Jan 2024 00:00:00 GMT\n" +
			"Content-Type: multipart/mixed;\n" +
			" boundary=\"XB\"\n" +
			"\n" +
			"preamble\n" +
			"--XB\n" +
			"Content-Type: text/plain; charset=us-ascii\n" +
			"\n" +
			"plain line\n" +
			"--XB\n" +
			"Content-Type: text/plain\n" +
			"Content-Transfer-Encoding: quoted-printable\n" +
			"\n" +
			"a=3Db=\n" +
			"c\n" +
			"--XB\n" +
			"Content-Type: application/octet-stream\n" +
			"Content-Disposition: attachment; filename=\"f.bin\"\n" +
			"Content-Transfer-Encoding: base64\n" +
			"\n" +
			"QUJDREVG\n" +
			"R0g=\n" +
			"--XB--\n";
		// Lines go in without their newlines, and plain-text body lines come back from parse
		// ending in CRLF.
		for (String line : msg.split("\n")) d.decode(line);
		d.endData();
		// From is lower-cased and loses its brackets, the base64 subject becomes Hello world, and
		// the date is 1704067200000 ms. The outer multipart is part 0 0, and its preamble never
		// reaches parse. Quoted-printable a=3Db= gives a=b with no line end because of the soft
		// break, then c with CRLF. Each base64 line decodes on its own, to ABCDEF and GH.
		assertEquals(
			"start alice@example.com [bob@example.com, carol@example.com] Hello world 1704067200000\n" +
			"startPart 0 0  multipart/mixed; boundary=\"XB\"\n" +
			"startPart 1 0  text/plain; charset=us-ascii\n" +
			"parse 1 0 |plain line\r\n|\n" +
			"endPart 1 0\n" +
			"startPart 1 1  text/plain\n" +
			"parse 1 1 |a=b|\n" +
			"parse 1 1 |c\r\n|\n" +
			"endPart 1 1\n" +
			"startPart 1 2 f.bin application/octet-stream\n" +
			"parse 1 2 |ABCDEF|\n" +
			"parse 1 2 |GH|\n" +
			"endPart 1 2\n" +
			"endPart 0 0\n",
			sb.toString());
	}

	/** Decodes msg line by line (and ends it) with a decoder whose subject is preset when subject isn't null; returns the calls */
	private static String trace(String msg, String subject) throws Exception {
		final StringBuffer sb = new StringBuffer();
		MIMEDecoder d = new MIMEDecoder() {
			public void start(String from, List<String> toList, String subject, long date) {
				sb.append("start " + from + " " + toList + " " + subject + " " + date + "\n");
			}
			public void startPart(int level, int index, String filename) {
				sb.append("startPart " + level + " " + index + "\n");
			}
			public void parse(byte[] data, int level, int index) {
				try {
					sb.append("parse " + level + " " + index + " |" + new String(data, "ISO8859_1") + "|\n");
				} catch (Exception e) { throw new RuntimeException(e); }
			}
			public void endPart(int level, int index) {
				sb.append("endPart " + level + " " + index + "\n");
			}
		};
		// A preset subject replaces the Subject header, as the last test shows.
		if (subject != null) d.setSubject(subject);
		for (String line : msg.split("\n")) d.decode(line);
		d.endData();
		return sb.toString();
	}

	@Test
	public void addressesInDisplayNameFormAreBare() throws Exception {
		String t = trace("From: Alice <Alice@Example.com>\nTo: <bob@example.com>, Carol <carol@example.com>\n\nbody\n", null);
		// Only the start line is compared; display names are dropped and the sender is
		// lower-cased.
		assertEquals("start alice@example.com [bob@example.com, carol@example.com] ", t.substring(0, t.indexOf("] ") + 2));
	}

	@Test
	public void plainAddressBeforeBracketedOneIsKept() throws Exception {
		String t = trace("From: a@example.com\nTo: bob@example.com, <carol@example.com>, \"Doe, John\" <john@example.com>\n\nbody\n", null);
		// The comma inside the quoted name does not split the list.
		assertEquals("start a@example.com [bob@example.com, carol@example.com, john@example.com] ", t.substring(0, t.indexOf("] ") + 2));
	}

	@Test
	public void qEncodedWordStartingWithAnEscapedByte() throws Exception {
		String t = trace("Subject: =?utf-8?Q?=E3=81=82=E3=81=84?=\n\nbody\n", null);
		// With no From, To or Date header, the sender is empty, the list is empty and the date is
		// 0; the Q-encoded UTF-8 bytes give the two asserted characters.
		assertTrue(t, t.startsWith("start  [] \u3042\u3044 0\n"));
	}

	@Test
	public void qEncodedWordUnderscoreIsASpace() throws Exception {
		String t = trace("Subject: =?us-ascii?Q?Hello_world?=\n\nbody\n", null);
		// In Q encoding an underscore stands for a space.
		assertTrue(t, t.startsWith("start  [] Hello world 0\n"));
	}

	@Test
	public void transferEncodingInUpperCase() throws Exception {
		String t = trace("Content-Transfer-Encoding: BASE64\n\nQUJD\n", null);
		// With no Content-Type the body is the single part 0 0, and the encoding name matches in
		// any case.
		assertTrue(t, t.contains("\nparse 0 0 |ABC|\n"));
	}

	@Test
	public void parameterRightAfterTheSemicolon() throws Exception {
		// No space follows either semicolon; the regex drops the start line so that only part
		// events are compared.
		assertEquals("startPart 0 0\nstartPart 1 0\nparse 1 0 |a\r\n|\nendPart 1 0\nendPart 0 0\n",
			trace("Content-Type: multipart/mixed;boundary=\"XB\"\n\n--XB\nContent-Type: text/plain;charset=us-ascii\n\na\n--XB--\n", "s")
				.replaceFirst("start [^\n]*\n", ""));
	}

	@Test
	public void closingDelimiterAfterANestedMultipart() throws Exception {
		String msg =
			"Content-Type: multipart/mixed; boundary=\"OB\"\n" +
			"\n" +
			"--OB\n" +
			"Content-Type: text/plain\n" +
			"\n" +
			"a\n" +
			"--OB\n" +
			"Content-Type: multipart/alternative; boundary=\"IB\"\n" +
			"\n" +
			"--IB\n" +
			"Content-Type: text/plain\n" +
			"\n" +
			"b\n" +
			"--IB--\n" +
			"--OB--\n";
		// The inner multipart is part 1 1 with its children at level 2, and parts end innermost
		// first.
		assertEquals(
			"startPart 0 0\n" +
			"startPart 1 0\n" +
			"parse 1 0 |a\r\n|\n" +
			"endPart 1 0\n" +
			"startPart 1 1\n" +
			"startPart 2 0\n" +
			"parse 2 0 |b\r\n|\n" +
			"endPart 2 0\n" +
			"endPart 1 1\n" +
			"endPart 0 0\n",
			trace(msg, "s").replaceFirst("start [^\n]*\n", ""));
	}

	@Test
	public void presetSubjectStillStartsWithTheHeaders() throws Exception {
		String t = trace("From: <a@example.com>\nTo: b@example.com\nDate: Mon, 1 Jan 2024 00:00:00 GMT\nSubject: header subject\n\nbody\n", "given");
		// Sender, recipients and date still come from the headers.
		assertTrue(t, t.startsWith("start a@example.com [b@example.com] given 1704067200000\n"));
	}
}
