package lib.serv;

import java.lang.reflect.Method;
import java.net.Socket;

import lib.net.SocketHandler;
import lib.util.DataSet;

/** The <code>Connection</code> object defines the
 * data structure of a transaction. Each socket has its transaction which is
 * performed as an individual task.
*/

public class Connection extends Task {

	private DataSet conf;
	private Logger logger;
	private Socket socket;
	private Object obj;
	private boolean closeSocket;	// If false the socket is not closed after the transaction.
	public static boolean acceptLog = false;

	/** Construct a connection object */
	public Connection(DataSet conf, Logger logger, Socket socket, Object obj, boolean closeSocket) {
		this.conf = conf;
		this.logger = logger;
		this.socket = socket;
		this.obj = obj;
		this.closeSocket = closeSocket;
	}

	public final void execute() {
        // init
		try {
            Method method = obj.getClass().getMethod("init", new Class[] {DataSet.class, Logger.class});
            Object[] args = new Object[] {conf, logger};
			method.invoke(obj, args);
		} catch (Exception ignore) {}
		// main
		try {
			Method method = obj.getClass().getMethod("accept", new Class[] {Socket.class});
            Object[] args = new Object[] {socket};
            method.invoke(obj, args); // execute the transaction
		} catch (Exception ex) {
			logger.printWarn("Connection.execute: " + ex);
		} finally {
			if (closeSocket) {
				try {
					if (socket != null) socket.close();
				} catch (Exception e) {
				}
				if (acceptLog) logger.printNotice("ACCEPT_LOG: " + SocketHandler.toString(socket) + " CLOSE");
			}
			if (acceptLog) logger.printNotice("ACCEPT_LOG: " + SocketHandler.toString(socket) + " END");
			conf = null;
			logger = null;
			socket = null;
			obj = null;
		}
	}

	/** Returns a string expression containing class name and its contents */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		try {
			buf.append(getClass().getName() + "@" + Integer.toHexString(hashCode()));
			buf.append(" [ ");
			buf.append("transaction=" + obj + "; ");
			buf.append("socket=" + SocketHandler.toString(socket) + "; ");
			buf.append("]");
		} catch (Exception ex) {
		}
		return buf.toString();
	}
}
