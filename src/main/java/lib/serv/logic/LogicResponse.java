/*
 * Builds a response in memory: status, headers, content type and a body buffer that logic code,
 * templates and error text write into. LogicInvoker calls send once after the logic ran. That call
 * writes the status line, the headers and the buffer, taking Content-Length from the buffer's
 * size. Templates and getResponse read files under HTTP_CONF DOCS_DIRECTORY, and templates write
 * into the same buffer unless given another stream.
 */
package lib.serv.logic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import lib.io.IOHandler;
import lib.net.HTTPHandler;
import lib.util.DataSet;
import lib.util.Util;

/**
 * Response kept in memory until LogicInvoker writes it with its Content-Length.
 * Templates are files of HTTP_CONF DOCS_DIRECTORY.
 */

class LogicResponse extends Response {

	private DataSet conf;
	private int status = 200;
	private DataSet headers = new DataSet();
	private String contentType;
	private long contentLength = -1;
	private boolean minimumHeader;
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	LogicResponse(DataSet conf) {
		this.conf = conf;
		// The default content type carries the same charset that write uses to encode strings.
		contentType = "text/html; charset=" + getEncoding();
	}

	//--- Response ---------------------------------------------------//

	public void setStatus(int s) {
		status = s;
	}

	public int getStatus() {
		return status;
	}

	public void setHeader(String key, String value) {
		headers.setString(key, value);
	}

	public String getHeader(String key) {
		return headers.getString(key);
	}

	public void setContentType(String type) {
		contentType = type;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentLength(long l) {
		contentLength = l;
	}

	public long getContentLength() {
		return contentLength;
	}

	public OutputStream getOutputStream() throws IOException {
		return buffer;
	}

	public OutputStream getOutputStream(boolean reset) throws IOException {
		if (reset) buffer.reset();
		return buffer;
	}

	public boolean isBuffered() {
		return true;
	}

	public void resetBuffer() {
		buffer.reset();
	}

	public void write(String s) throws IOException {
		buffer.write(s.getBytes(getEncoding()));
	}

	public String getEncoding() {
		return Util.DEFAULT_ENCODING;
	}

	public Template getTemplate(String filename) throws IOException {
		return getTemplate(filename, buffer);
	}

	public Template getTemplate(String key, OutputStream os) throws IOException {
		return new Template(getTemplatePath(key), os);
	}

	/** text of the template file key */
	public String getResponse(String key) throws IOException {
		return Util.toUNICODE(IOHandler.inputTextFile(getTemplatePath(key)), getEncoding());
	}

	public void setLastModified(long l) {
		// A time of 0 or less leaves Last-Modified unset.
		if (l > 0) setHeader("Last-Modified", HTTPHandler.formatHTTPDate(l, "GMT"));
	}

	public void setMinimumHeader(boolean f) {
		minimumHeader = f;
	}

	//--- package ---------------------------------------------------//

	/** Writes status line, headers and the buffered body */
	void send(OutputStream outs, boolean keepAlive, boolean head) throws IOException {
		StringBuffer sb = new StringBuffer();
		sb.append("HTTP/1.1 " + status + " " + getReasonPhrase(status) + "\r\n");
		// With minimumHeader, Date and every custom header are left out; Content-Type,
		// Content-Length and Connection are always written.
		if (!minimumHeader) {
			sb.append("Date: " + HTTPHandler.formatHTTPDate(System.currentTimeMillis(), "GMT") + "\r\n");
			for (int i = 0; i < headers.getSize(); i++) {
				String key = headers.getKey(i);
				// A key containing "###" is cut there, so entries such as "Set-Cookie###1" and
				// "Set-Cookie###2" both go out as Set-Cookie.
				if (key.indexOf("###") != -1) key = key.substring(0, key.indexOf("###"));
				sb.append(key + ": " + headers.getString(i) + "\r\n");
			}
		}
		sb.append("Content-Type: " + contentType + "\r\n");
		// The length comes from the buffer, not from setContentLength; for HEAD the same length is
		// sent while the body is omitted.
		sb.append("Content-Length: " + buffer.size() + "\r\n");
		sb.append("Connection: " + (keepAlive ? "keep-alive" : "close") + "\r\n\r\n");
		IOHandler.write(outs, sb.toString());
		if (!head) buffer.writeTo(outs);
		outs.flush();
	}

	//--- private ---------------------------------------------------//

	private String getTemplatePath(String name) {
		// The name is joined to the directory as given, with no further checks.
		return conf.getString("HTTP_CONF", "DOCS_DIRECTORY") + File.separator + name;
	}

	private static String getReasonPhrase(int status) {
		switch (status) {
		case 200: return "OK";
		case 201: return "Created";
		case 301: return "Moved Permanently";
		case 302: return "Found";
		case 304: return "Not Modified";
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 500: return "Internal Server Error";
		case 503: return "Service Unavailable";
		// Unlisted codes get an empty reason phrase, e.g. "HTTP/1.1 418 ".
		default: return "";
		}
	}
}
