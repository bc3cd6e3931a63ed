package lib.net;

import static org.junit.Assert.assertEquals;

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
		for (String line : msg.split("\n")) d.decode(line);
		d.endData();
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
}
