package ralvovan.core.constant;

import lib.serv.AsynchroTaskManager;
import lib.serv.Logger;
import lib.util.DataSet;

/**
 * Shared state of the device.
 */
public class Statics {

	/** device config (socket.conf) */
	public static DataSet conf;
	/** device log */
	public static Logger logger;
	/** print debug output on the console */
	public static boolean stdout = false;
	/** set when the device stops */
	public static volatile boolean shutdown = false;
	/** set while the device runs */
	public static volatile boolean running = false;
	/** lock for config changes */
	public static Object mutex = new Object();

	/** task managers (created in SocketManager) */
	public static AsynchroTaskManager servers;
	public static AsynchroTaskManager sockets;
	public static AsynchroTaskManager transfers;
	public static AsynchroTaskManager relays;
	/** connection tasks of the config HTTP server */
	public static AsynchroTaskManager configs;

	/**
	 * Returns the tag of a notice that Logger.getTaggedMessage shows: {{n:msg}}
	 */
	public static String notice(String msg) {
		return "{{n:" + msg + "}}";
	}

	/**
	 * Returns the tag of an error that Logger.getTaggedMessage shows in red: {{e:msg}}
	 */
	public static String error(String msg) {
		return "{{e:" + msg + "}}";
	}

	/**
	 * Returns the short form of a device id &lt;number&gt;$&lt;suffix&gt;: the part before '$'.
	 * An id without '$' is returned as it is, null as "".
	 */
	public static String idPrefix(String id) {
		if (id == null) return "";
		int n = id.indexOf('$');
		return n == -1 ? id : id.substring(0, n);
	}
}
