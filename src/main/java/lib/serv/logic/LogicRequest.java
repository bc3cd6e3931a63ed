/*
 * Parses one HTTP/1.x request from the connection stream. The constructor reads the request line
 * and headers, decides keep-alive, and collects query-string and url-encoded form parameters. Any
 * other body stays in the stream, counted by remaining; getInputStream and skipBody both consume
 * that same count, so draining it leaves the stream at the next request. Multipart reading works
 * on the stream handed to startMultiPartRequest, which must be called first. parseNextBoundary
 * then moves to each part in turn, and readBoundaryFile or skipBoundaryFile consumes the current
 * part's body.
 */
package lib.serv.logic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

import lib.io.ExceedLimitException;
import lib.io.IOHandler;
import lib.net.MIMEDecoder;
import lib.net.SocketHandler;
import lib.util.DataSet;
import lib.util.Util;

/**
 * Request read from an HTTP/1.x connection: request line, headers, query string and
 * application/x-www-form-urlencoded body. Any other body stays in the connection stream;
 * getInputStream() reads it up to Content-Length.
 */

class LogicRequest extends Request {

	private Socket socket;
	private InputStream ins;
	private String method;
	private String uri;
	private boolean keepAlive;
	private String encoding;
	private DataSet headers = new DataSet();
	private DataSet parameters = new DataSet();
	/**
	 * Starts at the Content-Length value and drops with every byte read through getInputStream, so
	 * reads stop at the body's end.
	 */
	private long remaining;	// body bytes still in the stream

	// multipart
	private MIMEDecoder decoder;
	private InputStream partIn;
	private ByteArrayOutputStream partData = new ByteArrayOutputStream();
	private boolean partStarted;
	private boolean partEnded;
	private String boundaryName = "";
	private String boundaryValue = "";
	private String boundaryFileName = "";
	private String boundaryType = "";

	LogicRequest(Socket socket, InputStream ins) throws IOException {
		this.socket = socket;
		this.ins = ins;
		String line;
		// Blank lines before the request line are skipped; a null from readLine means the peer
		// closed first, reported as IOException.
		do {
			line = IOHandler.readLine(ins);
			if (line == null) throw new IOException("Remote host closed connection");
		} while (line.length() == 0);
		// "GET /a?x=1 HTTP/1.1" gives method, target and version; with only two tokens the version
		// is "".
		String[] ary = line.split(" ");
		if (ary.length < 2) throw new IOException("invalid request line: " + line);
		method = ary[0];
		String version = (ary.length > 2) ? ary[2] : "";
		while ((line = IOHandler.readLine(ins)) != null && line.length() > 0) {
			int n = line.indexOf(":");
			if (n == -1) continue;
			String name = line.substring(0, n).trim().toLowerCase();
			String value = line.substring(n + 1).trim();
			String old = headers.getString(name);
			// Repeated headers are joined: two Cookie lines "a=1" and "b=2" become "a=1; b=2",
			// other names are joined with ", ".
			headers.setString(name, (old.length() == 0) ? value : old + (name.equals("cookie") ? "; " : ", ") + value);
		}
		String connection = getHeader("Connection").toLowerCase();
		// HTTP/1.1 stays open unless Connection mentions close; any other version only when it
		// mentions keep-alive. Any Transfer-Encoding forces close, since only Content-Length marks
		// the body's end.
		keepAlive = version.equals("HTTP/1.1") ? connection.indexOf("close") == -1 : connection.indexOf("keep-alive") != -1;
		if (getHeader("Transfer-Encoding").length() > 0) keepAlive = false;
		encoding = getField(getHeader("Content-Type"), "charset");
		if (encoding.length() == 0) encoding = Util.DEFAULT_ENCODING;
		remaining = Util.toLong(getHeader("Content-Length"));

		int q = ary[1].indexOf("?");
		uri = (q == -1) ? ary[1] : ary[1].substring(0, q);
		if (q != -1) parseParameters(ary[1].substring(q + 1));
		String type = getHeader("Content-Type");
		if (type.indexOf(";") != -1) type = type.substring(0, type.indexOf(";"));
		// ISO8859_1 maps each byte to one char, so decode can undo the percent escapes and apply
		// the request charset afterwards. The whole body is consumed here, hence remaining becomes
		// 0; a null result adds no parameters.
		if (type.trim().equalsIgnoreCase("application/x-www-form-urlencoded") && remaining > 0) {
			String body = IOHandler.readString(ins, (int) remaining, "ISO8859_1");
			remaining = 0;
			if (body != null) parseParameters(body);
		}
	}

	//--- Request ---------------------------------------------------//

	public String getRequestURI() {
		return uri;
	}

	public void setRequestURI(String s) {
		uri = s;
	}

	public String getRemoteAddr() {
		return SocketHandler.getRemoteAddress(socket);
	}

	public String getHeader(String key) {
		return headers.getString(key.toLowerCase());
	}

	public String getMethod() {
		return method;
	}

	public String getParameter(String key) {
		return parameters.getString(key);
	}

	public void setParameter(String key, String value) {
		parameters.setString(key, value);
	}

	public InputStream getInputStream() throws IOException {
		// Each read is capped by remaining, so a handler cannot read past this body into the next
		// request.
		return new InputStream() {
			public int read() throws IOException {
				if (remaining <= 0) return -1;
				int c = ins.read();
				if (c != -1) remaining--;
				return c;
			}
			public int read(byte[] b, int off, int len) throws IOException {
				if (remaining <= 0) return -1;
				int n = ins.read(b, off, (int) Math.min(len, remaining));
				if (n > 0) remaining -= n;
				return n;
			}
		};
	}

	public String getEncoding() {
		return encoding;
	}

	public void startMultiPartRequest(InputStream is) {
		partIn = is;
		partStarted = false;
		partEnded = false;
		// Level 0 is the whole message and only levels above 0 are parts; parse collects decoded
		// bytes in partData for readBoundaryFile to drain.
		decoder = new MIMEDecoder() {
			public void start(String from, List<String> toList, String subject, long date) {}
			public void startPart(int level, int index, String filename) {
				if (level == 0) return;
				partStarted = true;
				boundaryFileName = (filename != null) ? filename : "";
			}
			public void parse(byte[] data, int level, int index) {
				partData.write(data, 0, data.length);
			}
			public void endPart(int level, int index) {
				if (level > 0) partEnded = true;
			}
		};
		try {
			// The Content-Type header and an empty line are fed first so the decoder knows the
			// boundary; if that fails, decoder becomes null and parseNextBoundary returns false.
			decoder.decode("Content-Type: " + getHeader("Content-Type"));
			decoder.decode("");
		} catch (IOException e) {
			decoder = null;
		}
	}

	public String getBoundaryName() {
		return boundaryName;
	}

	public String getBoundaryValue() {
		return boundaryValue;
	}

	public String getBoundaryFileName() {
		return boundaryFileName;
	}

	public String getBoundaryType() {
		return boundaryType;
	}

	public boolean parseNextBoundary() throws IOException {
		if (decoder == null) return false;
		// A part left unread is consumed first so the decoder reaches the next boundary.
		if (partStarted && !partEnded) skipBoundaryFile();
		partStarted = false;
		partEnded = false;
		boundaryName = boundaryValue = boundaryFileName = boundaryType = "";
		String line;
		while (!partStarted) {
			if ((line = IOHandler.readLine(partIn)) == null) return false;
			decoder.decode(line);
		}
		// Clears whatever was collected while reading up to the part's start, so readBoundaryFile
		// sees only the part body.
		partData.reset();
		boundaryName = getField(decoder.getCurrentHeader("Content-Disposition"), "name");
		boundaryType = decoder.getCurrentHeader("Content-Type");
		boundaryFileName = Util.toUNICODE(boundaryFileName, encoding);
		// A part without a file name is read whole into boundaryValue; a file part is left for
		// readBoundaryFile.
		if (boundaryFileName.length() == 0) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			readBoundaryFile(os, 0);
			boundaryValue = new String(os.toByteArray(), encoding);
		}
		return true;
	}

	/** Copies the current part to os; the line end before the next boundary is not part of it */
	public void readBoundaryFile(OutputStream os, long limit) throws IOException {
		// Each chunk's trailing CRLF is held back and written only when another nonempty chunk
		// follows. Chunks "ab\r\n", "cd\r\n", then the boundary, write "ab\r\ncd". Limit 0 means
		// no bound; otherwise the chunk that pushes the total past the limit throws before it is
		// written.
		long total = 0;
		boolean lineEnd = false;
		String line;
		while (partStarted && !partEnded && (line = IOHandler.readLine(partIn)) != null) {
			decoder.decode(line);
			byte[] b = partData.toByteArray();
			partData.reset();
			if (b.length == 0) continue;
			if (lineEnd) {
				os.write('\r');
				os.write('\n');
				total += 2;
			}
			lineEnd = b.length >= 2 && b[b.length - 2] == '\r' && b[b.length - 1] == '\n';
			int n = lineEnd ? b.length - 2 : b.length;
			total += n;
			if (limit > 0 && total > limit) throw new ExceedLimitException("exceeded the limit: " + limit);
			os.write(b, 0, n);
		}
	}

	public void skipBoundaryFile() throws IOException {
		readBoundaryFile(OutputStream.nullOutputStream(), 0);
	}

	//--- package ---------------------------------------------------//

	boolean isKeepAlive() {
		return keepAlive;
	}

	/** Reads the rest of the body; false when the stream ended first */
	boolean skipBody() throws IOException {
		// Returns false when the stream ends before Content-Length bytes arrive; LogicInvoker then
		// closes the connection.
		InputStream in = getInputStream();
		byte[] b = new byte[4096];
		while (remaining > 0) {
			if (in.read(b, 0, b.length) == -1) return false;
		}
		return true;
	}

	//--- private ---------------------------------------------------//

	private void parseParameters(String s) throws IOException {
		String[] pairs = s.split("&");
		for (int i = 0; i < pairs.length; i++) {
			if (pairs[i].length() == 0) continue;
			int n = pairs[i].indexOf("=");
			String key = decode((n == -1) ? pairs[i] : pairs[i].substring(0, n));
			String value = (n == -1) ? "" : decode(pairs[i].substring(n + 1));
			// The first non-empty value wins: "a=1&a=2" keeps 1, but "a=&a=2" gives 2.
			if (parameters.getString(key).length() == 0) parameters.setString(key, value);
		}
	}

	private String decode(String s) throws IOException {
		// The plus signs become spaces before %XX is decoded, so "a+b%2B" becomes "a b+".
		return Util.toUNICODE(Util.decodeHexEscape(Util.replace("+", " ", s), '%'), encoding);
	}

	/** value of the parameter name in "type; name=value; ..." (quotes removed), "" if absent */
	private static String getField(String s, String name) {
		// Only fields after the first ";" are checked and the field name is matched in lower case,
		// so "text/html; Charset=\"UTF-8\"" gives UTF-8 for "charset".
		String[] ary = s.split(";");
		for (int i = 1; i < ary.length; i++) {
			String field = ary[i].trim();
			if (!field.toLowerCase().startsWith(name + "=")) continue;
			String value = field.substring(name.length() + 1).trim();
			if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) value = value.substring(1, value.length() - 1);
			return value;
		}
		return "";
	}
}
