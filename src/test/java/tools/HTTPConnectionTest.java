/*
 * Starts an ApplicationServer running HTTPConnection on a free port, with LOGIC_BASE_PATH set so
 * /test/<method> reaches a method of TestLogic. Tests write raw HTTP to a socket, and exchange
 * splits each reply into status line, lower-cased headers and a body read to Content-Length. The
 * tests cover response headers, decoding of query and form parameters, keep-alive with an unread
 * body skipped, 404 cases, and the allowed-IP file. conf is shared with the running server and
 * changed by allowList, so each allow-list test resets the path to "" in finally.
 */
package tools;

import static org.junit.Assert.assertEquals;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lib.io.IOHandler;
import lib.serv.ApplicationServer;
import lib.serv.Logger;
import lib.serv.logic.Logic;
import lib.util.DataSet;

public class HTTPConnectionTest {

	/** reached as /test/&lt;method&gt; through LOGIC_BASE_PATH "tools.HTTPConnectionTest$" */
	public static class TestLogic extends Logic {
		public String getDefaultMethodName() {
			// The method name is the last path segment, so "/test/hello" calls hello.
			String uri = request.getRequestURI();
			return uri.substring(uri.lastIndexOf("/") + 1);
		}
		public void hello() throws Exception {
			response.setHeader("X-Test", "yes");
			response.setContentType("text/plain; charset=UTF-8");
			response.write("hello " + request.getMethod());
		}
		public void params() throws Exception {
			// Prints parameters a, b, c and one that is never sent, each followed by "|".
			response.write(request.getParameter("a") + "|" + request.getParameter("b") + "|" + request.getParameter("c") + "|" + request.getParameter("missing") + "|");
		}
		public void body() throws Exception {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			request.getInputStream().transferTo(body);
			// Answers 201 with the raw request body copied back as it came.
			response.setStatus(201);
			response.getOutputStream(false).write(body.toByteArray());
		}
	}

	private static ApplicationServer server;
	private static int port;
	private static DataSet conf;

	@BeforeClass
	public static void start() throws Exception {
		// Binds port 0 to learn a free port and releases it for the server.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		conf = new DataSet();
		conf.setInteger("HTTP_CONF", "PORT", port);
		conf.setString("HTTP_CONF", Logic.LOGIC_BASE_PATH, "tools.HTTPConnectionTest$");
		Logger logger = new Logger(Files.createTempDirectory("httptest").toString());
		server = new ApplicationServer(HTTPConnection.class, conf, "HTTP_CONF", logger, null, null, 0, Boolean.valueOf(false), false);
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.shutdown();
	}

	/** sends raw, returns { status line, lower-cased "name: value" headers joined by \n, body } */
	private static String[] exchange(InputStream in, OutputStream out, String raw) throws Exception {
		// Reads header lines up to the empty one and takes the body length from "Content-Length: "
		// in its sent case. A reply without that header yields an empty body. in may be reused for
		// the next request on the same connection.
		IOHandler.write(out, raw);
		String status = IOHandler.readLine(in);
		StringBuilder headers = new StringBuilder();
		int length = 0;
		for (String line; (line = IOHandler.readLine(in)).length() > 0; ) {
			headers.append(line.toLowerCase()).append("\n");
			if (line.startsWith("Content-Length: ")) length = Integer.parseInt(line.substring(16));
		}
		return new String[] { status, headers.toString(), IOHandler.readString(in, length, "UTF-8") };
	}

	private static String[] request(String raw) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return exchange(new BufferedInputStream(socket.getInputStream()), socket.getOutputStream(), raw);
		}
	}

	@Test
	public void requestReachesLogicMethod() throws Exception {
		String[] res = request("GET /test/hello HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n");
		assertEquals("HTTP/1.1 200 OK", res[0]);
		assertEquals(true, res[1].contains("x-test: yes\n"));
		assertEquals(true, res[1].contains("content-type: text/plain; charset=utf-8\n"));
		// "hello GET" is 9 bytes in UTF-8.
		assertEquals(true, res[1].contains("content-length: 9\n"));
		assertEquals(true, res[1].contains("connection: close\n"));
		assertEquals("hello GET", res[2]);
	}

	@Test
	public void queryAndFormParameters() throws Exception {
		String body = "c=%E3%81%82+%21&a=2";
		String[] res = request("POST /test/params?a=1&b=x%20y+z HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded; charset=UTF-8\r\n"
				+ "Content-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body);
		assertEquals("HTTP/1.1 200 OK", res[0]);
		// a=1 from the query wins over a=2 in the body. In b, both %20 and + become spaces. In c,
		// the UTF-8 bytes %E3%81%82 decode to U+3042, and + and %21 give " !". The parameter never
		// sent comes out empty.
		assertEquals("1|x y z|\u3042 !||", res[2]);
	}

	@Test
	public void otherBodyStaysInStreamBoundedByContentLength() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			String json = "{\"host\":\"a\"}";
			// With no Connection header the reply keeps the connection open, and the next requests
			// use the same socket.
			String[] res = exchange(in, out, "POST /test/body HTTP/1.1\r\nContent-Length: " + json.length() + "\r\n\r\n" + json);
			assertEquals("HTTP/1.1 201 Created", res[0]);
			assertEquals(true, res[1].contains("connection: keep-alive\n"));
			assertEquals(json, res[2]);
			// a body the logic does not read is skipped; the next request on the connection is served
			res = exchange(in, out, "POST /test/hello HTTP/1.1\r\nContent-Type: application/json\r\nContent-Length: 5\r\n\r\nabcde");
			assertEquals("hello POST", res[2]);
			res = exchange(in, out, "GET /test/hello HTTP/1.1\r\n\r\n");
			assertEquals("hello GET", res[2]);
		}
	}

	@Test
	public void unknownPathIsNotFound() throws Exception {
		// A path outside /test, an unknown method name and the root all answer 404.
		assertEquals("HTTP/1.1 404 Not Found", request("GET /nothing/hello HTTP/1.1\r\nConnection: close\r\n\r\n")[0]);
		assertEquals("HTTP/1.1 404 Not Found", request("GET /test/missing HTTP/1.1\r\nConnection: close\r\n\r\n")[0]);
		assertEquals("HTTP/1.1 404 Not Found", request("GET / HTTP/1.1\r\nConnection: close\r\n\r\n")[0]);
	}

	/** sets HTTP_CONF ALLOWED_IPS_FILE_PATH and makes the next request read it again */
	private static void allowList(String path) throws Exception {
		conf.setString("HTTP_CONF", "ALLOWED_IPS_FILE_PATH", path);
		Field checktime = HTTPConnection.class.getDeclaredField("checktime");
		checktime.setAccessible(true);
		// checktime is static, so the field is set with a null target.
		checktime.setLong(null, 0L);
	}

	@Test
	public void allowListChecksTheSocketAddressOnly() throws Exception {
		Path list = Files.createTempFile("allowed", ".txt");
		try {
			Files.write(list, "10.9.9.9\n".getBytes("UTF-8"));
			allowList(list.toString());
			assertEquals("HTTP/1.1 403 Forbidden", request("GET /test/hello HTTP/1.1\r\nUser-Agent: 10.9.9.9\r\nConnection: close\r\n\r\n")[0]);
			Files.write(list, "127.0.0.1\n".getBytes("UTF-8"));
			allowList(list.toString());
			assertEquals("hello GET", request("GET /test/hello HTTP/1.1\r\nConnection: close\r\n\r\n")[2]);
		} finally {
			// An empty path is set back so later tests are not filtered.
			allowList("");
			Files.delete(list);
		}
	}

	@Test
	public void missingAllowListFileAllowsNoHost() throws Exception {
		try {
			allowList(Files.createTempDirectory("allowed").resolve("missing.txt").toString());
			assertEquals("HTTP/1.1 403 Forbidden", request("GET /test/hello HTTP/1.1\r\nConnection: close\r\n\r\n")[0]);
		} finally {
			allowList("");
		}
	}
}
