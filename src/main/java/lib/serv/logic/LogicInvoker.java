package lib.serv.logic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.Socket;

import lib.serv.Logger;
import lib.serv.SessionManager;
import lib.util.DataSet;
import lib.util.Util;

/**
 * Serves one HTTP request of a connection. The constructor reads the request;
 * invoke() runs the logic and writes the response.
 * <pre>
 * /&lt;segment&gt;/... → class HTTP_CONF LOGIC_BASE_PATH + Segment + "Logic" (a new instance),
 *                   method = logic.getDefaultMethodName() (public, not static, no arguments)
 * </pre>
 */

public class LogicInvoker {

	private DataSet conf;
	private Logger logger;
	private OutputStream outs;
	private LogicRequest request;
	private LogicResponse response;
	private Session session;

	/**
	 * Reads the request line, the headers and a form body from ins.
	 * @param toLower handed to the Session (every caller passes false)
	 * @throws IOException at the end of the stream before a request
	 */
	public LogicInvoker(DataSet conf, Logger logger, SessionManager sessionManager, Socket socket,
			InputStream ins, OutputStream outs, boolean toLower) throws IOException {
		this.conf = conf;
		this.logger = logger;
		this.outs = outs;
		request = new LogicRequest(socket, ins);
		response = new LogicResponse(conf);
		session = new Session(sessionManager, "", response.getEncoding(), toLower);
	}

	/** path of the request, without the query string */
	public String getRequestURI() {
		return request.getRequestURI();
	}

	/** header value, "" if absent */
	public String getRequestHeader(String key) {
		return request.getHeader(key);
	}

	/** query or form parameter, "" if absent */
	public String getRequestParameter(String key) {
		return request.getParameter(key);
	}

	/** Sets a response header; with a regexp only when it matches the request URI */
	public void setHeader(String key, String value, String regexp) {
		if (regexp == null || Util.match(regexp, request.getRequestURI())) response.setHeader(key, value);
	}

	/**
	 * Runs the logic method and writes the response.
	 * @param timeout true to close the connection after this response
	 * @return true when the connection can serve another request
	 */
	public boolean invoke(boolean timeout) throws IOException {
		boolean keepAlive = request.isKeepAlive() && !timeout;
		try {
			Logic logic = newLogic();
			Method method = null;
			if (logic != null) {
				logic.setInformation(conf, logger, request, response, session);
				method = getMethod(logic.getClass(), logic.getDefaultMethodName());
			}
			if (method == null) {
				writeError(404, "Not Found");
			} else {
				method.invoke(logic);
			}
		} catch (Exception e) {
			if (e instanceof InvocationTargetException && e.getCause() instanceof Exception) e = (Exception) e.getCause();
			if (logger != null) logger.printError(e);
			writeError(500, "Internal Server Error");
		}
		if (!request.skipBody()) keepAlive = false;
		response.send(outs, keepAlive, request.getMethod().equals("HEAD"));
		return keepAlive;
	}

	//--- private ---------------------------------------------------//

	private Logic newLogic() throws Exception {
		String base = conf.getString("HTTP_CONF", Logic.LOGIC_BASE_PATH);
		String uri = request.getRequestURI();
		int n = uri.indexOf("/", 1);
		String segment = (n == -1) ? uri.substring(1) : uri.substring(1, n);
		if (base.length() == 0 || segment.length() == 0) return null;
		try {
			return (Logic) Class.forName(base + segment.substring(0, 1).toUpperCase() + segment.substring(1) + "Logic").getDeclaredConstructor().newInstance();
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private static Method getMethod(Class c, String name) {
		try {
			Method method = c.getMethod(name);
			if (!Modifier.isStatic(method.getModifiers())) return method;
		} catch (NoSuchMethodException e) {
		}
		return null;
	}

	private void writeError(int status, String message) throws IOException {
		response.setStatus(status);
		response.resetBuffer();
		response.setContentType("text/plain; charset=" + response.getEncoding());
		response.write(message);
	}
}
